package app.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * The objects as the stage data places them. Each stage's list starts with a free slot, the player
 * and the guardian, and ends with the link; the stage's own objects come between, from slot 3.
 */
public class ItemTest extends MidletHarness {
    @Before
    public void newGame() {
        // Each test starts from a reset save, so the pickups and their first-time messages behave
        // as in a new game.
        mainMenu();
        game.resetSaveData();
        game.flushSaveData();
    }

    /** Waits for the in-stage message of index text and closes it. */
    private static void message(int text) {
        menu(10);
        assertEquals(text, game.menuOptionId);
        tap(FIRE);
        // Messages can follow one another, so the close is awaited as either play resuming or a
        // different text replacing this one.
        await("the message closed", () -> game.menuState == 0 || game.menuOptionId != text);
    }

    @Test
    public void pickupsAreCountedSavedAndTheirMessagesShowOnce() {
        enterStage(0);
        // the four pickups on the start ledge: block, spring, bomb, shield
        game.keyPressed(RIGHT);
        // The first step right shows message 14 before the four pickup messages 10 to 13, in that
        // order.
        message(14);
        int[] texts = {10, 11, 12, 13};
        for (int t : texts) {
            // RIGHT is pressed again on each pass and released only after the last pickup, so the
            // walk never stops between messages.
            game.keyPressed(RIGHT);
            message(t);
        }
        game.keyReleased(RIGHT);
        message(35);
        assertEquals(1, game.blockCount);
        assertEquals(1, game.shieldCount);
        // Save bytes 177 to 180 hold the block, spring, bomb and shield counts, in the order
        // giveItems writes them.
        for (int i = 177; i <= 180; i++) {
            assertEquals(1, game.getSaveByte(i));
        }
        quitStage();
        mainMenu();
        // stage 2's pickup is a block: counted, with no message this time
        enterStage(1);
        place(player(), 130, 300);
        holdUntil(LEFT, "the pickup", () -> game.blockCount == 2);
        // A message would set menuState within this wait, so a state still 0 shows the block's
        // message is not repeated.
        sleep(1500);
        assertEquals(0, game.menuState);
        assertEquals(2, game.getSaveByte(177));
    }

    /**
     * Writes the item counts straight into the save; call it before enterStage, which flushes the
     * save.
     */
    private static void giveItems(int block, int spring, int bomb, int shield) {
        game.setSaveByte(177, block);
        game.setSaveByte(178, spring);
        game.setSaveByte(179, bomb);
        game.setSaveByte(180, shield);
    }

    /** Opens the item menu with key 9 and picks the item of icon string index with fire. */
    private static void takeItem(int icon) {
        tap('9');
        await("the item menu", () -> game.menuObjIndex != -1 && game.menuIconId != -1);
        // Icons 5 to 8 are block, spring, bomb and shield. At most four steps right are allowed,
        // so an item not held fails the test instead of looping.
        for (int i = 0; game.menuIconId != icon; i++) {
            assertTrue(i < 4);
            tap(RIGHT);
        }
        tap(FIRE);
        // objState 1 on the menu object means its marker is being placed.
        await("placing", () -> game.objState[game.menuObjIndex] == 1);
    }

    @Test
    public void itemMenuOpensWithItemsChoosesTakesMovesPlacesWhereAllowedAndCloses() {
        // stage 2 (level 1): the floor at y 300, a spike at x 175
        enterStage(1);
        place(player(), 130, 300);
        tap('9');
        sleep(200);
        // With no items held, 9 opens no menu.
        assertEquals(-1, game.menuObjIndex);
        quitStage();
        mainMenu();
        giveItems(0, 1, 2, 0);
        enterStage(1);
        place(player(), 130, 300);
        tap('9');
        await("the item menu", () -> game.menuObjIndex != -1 && game.menuIconId != -1);
        // Only held kinds are listed, starting with the spring, and right from the bomb wraps back
        // to it.
        assertEquals(6, game.menuIconId);
        tap(RIGHT);
        assertEquals(7, game.menuIconId);
        assertEquals(2, game.menuItemCount);
        tap(RIGHT);
        assertEquals(6, game.menuIconId);
        tap(LEFT);
        assertEquals(7, game.menuIconId);
        tap(FIRE);
        // Kept in a local because menuObjIndex returns to -1 once the item is placed.
        int menu = game.menuObjIndex;
        await("placing", () -> game.objState[menu] == 1);
        // into the floor: not allowed, shown by action 21; fire leaves it there
        int y = game.objY[menu];
        holdUntil(DOWN, "a spot in the floor", () -> game.objAction[menu] == 21);
        assertTrue(game.objY[menu] > y);
        tap(FIRE);
        // A refused placing keeps the marker and spends no bomb.
        assertEquals(menu, game.menuObjIndex);
        assertEquals(2, game.bombCount);
        holdUntil(UP, "a spot above the floor", () -> game.objAction[menu] == 20);
        tap(FIRE);
        await("placed", () -> game.menuObjIndex == -1);
        assertEquals(1, game.bombCount);
        // cursorIndex is the slot of the object just placed, and a placed bomb has type 22.
        assertEquals(22, game.objType[game.cursorIndex]);
        // 9 opens and closes the menu
        tap('9');
        await("the item menu", () -> game.menuObjIndex != -1);
        tap('9');
        await("the menu closed", () -> game.menuObjIndex == -1);
        // Closing the menu without placing spends nothing.
        assertEquals(1, game.bombCount);
        assertEquals(1, game.springCount);
    }

    @Test
    public void placedBlockSpringBombAndShieldWork() {
        giveItems(1, 1, 1, 1);
        // stage 2 (level 1): a pickup at x 70, a spike at x 175, the link at x 544, a trap at x 600
        enterStage(1);
        int p = player();
        // the bomb, 40 pixels right of the player: its countdown, then the spike within 32 is knocked
        place(p, 100, 300);
        takeItem(7);
        holdUntil(RIGHT, "the spot", () -> game.objX[game.menuObjIndex] >= 140);
        tap(FIRE);
        int bomb = game.cursorIndex;
        // Slot 0, the free slot, shows the countdown as type 99, running from frame 73 down to 71.
        await("the countdown", () -> game.objType[0] == 99 && game.objFrame[0] == 73);
        await("the last digit", () -> game.objFrame[0] == 71);
        await("the blast", () -> game.objType[bomb] == 28);
        // Slot 3 holds the spike here; the knocked spike and the burst bomb both take type 28.
        assertEquals(28, game.objType[3]);
        assertEquals(0, game.deathState);
        // the spring bounces the player high
        takeItem(6);
        holdUntil(RIGHT, "the spot", () -> game.objX[game.menuObjIndex] >= 140);
        tap(FIRE);
        int spring = game.cursorIndex;
        await("the spring down", () -> game.objState[spring] == 2);
        // Action 32 is the bounce, and a y below 230 is over 70 pixels above the floor.
        holdUntil(RIGHT, "the bounce", () -> game.objAction[p] == 32);
        await("high", () -> game.objY[p] < 230);
        // the block, set on the floor in front of the player, is stepped on
        place(p, 200, 300);
        takeItem(5);
        holdUntil(RIGHT, "the spot", () -> game.objX[game.menuObjIndex] >= 224);
        // the block's marker stops at the lowest spot allowed
        holdUntil(DOWN, "the floor", () -> game.objY[game.menuObjIndex] >= 296);
        sleep(200);
        // The marker passed 296 but rests at 299, the lowest spot a block is allowed on this
        // floor.
        assertEquals(299, game.objY[game.menuObjIndex]);
        tap(FIRE);
        int block = game.cursorIndex;
        // Standing on the block puts the player 13 pixels above the block's y.
        holdUntil(RIGHT, "on the block", () -> game.objY[p] == game.objY[block] - 13);
        // the shield floats above the player and takes the trap's hit, then fades
        place(p, 560, 300);
        takeItem(8);
        holdUntil(DOWN, "the player", () -> game.objAction[game.menuObjIndex] == 20);
        tap(FIRE);
        int shield = game.cursorIndex;
        await("the shield", () -> game.floatingIndex == shield);
        sleep(100);
        assertEquals(game.objY[p] - 18, game.objY[shield]);
        // The trap in slot 4 takes type 28 when it hits the shield, and the player stays alive.
        holdUntil(RIGHT, "the trap", () -> game.objType[4] == 28);
        assertEquals(0, game.deathState);
        await("the shield faded", () -> game.floatingIndex == -1);
    }

    @Test
    public void magicChargeShowsItsMarkerAndTurnsAHitIntoAStun() {
        // stage 5 (level 4): the magic charge at x 155, a turner patrolling x 155-190
        enterStage(4);
        int p = player();
        place(p, 120, 300);
        // State 10 is the in-stage message, and the charge's text is 18.
        holdUntil(RIGHT, "the magic charge", () -> game.menuState == 10);
        message(18);
        assertEquals(1, game.magicCharges);
        holdUntil(RIGHT, "the turner", () -> game.stunTimer > 0);
        // With a charge held, the turner in slot 4 is stunned (type 28) instead of hurting. The
        // player then blinks (flag bit 2) and the charge is used up.
        assertEquals(28, game.objType[4]);
        await("blinking", () -> (game.objFlags[p] & 2) != 0);
        await("the charge spent", () -> game.magicCharges == 0);
        assertEquals(0, game.deathState);
    }

    /** In stage level, puts the player at (x, y), holds key (0: none) and waits for the death. */
    private static void hurtBy(int level, int x, int y, int key) {
        // Each call starts from the main menu and ends by quitting, so the calls can run one after
        // another.
        mainMenu();
        enterStage(level);
        place(player(), x, y);
        if (key != 0) {
            holdUntil(key, "the hit", () -> game.deathState > 0);
        } else {
            await("the hit", () -> game.deathState > 0);
        }
        quitStage();
    }

    @Test
    public void hazardsHurtTheBlockSettlesAndTheSwitchHurtsOnlyWhenOut() {
        hurtBy(1, 150, 300, RIGHT);   // spike (2)
        hurtBy(1, 575, 300, RIGHT);   // trap (10)
        hurtBy(3, 240, 240, 0);       // slider (7), rising from the pit
        hurtBy(2, 400, 300, 0);       // shooter (9), falling from above
        hurtBy(3, 150, 300, RIGHT);   // bounce (11)
        hurtBy(4, 210, 300, LEFT);    // turner (12)
        // the switch (13), stood in: harmless in actions 13 and 16, hurts in 17
        mainMenu();
        enterStage(4);
        place(player(), 224, 300);
        // Standing in the switch is harmless while it comes out (action 16); only action 17 hurts.
        await("the switch coming out", () -> game.objAction[5] == 16);
        assertEquals(0, game.deathState);
        await("the switch out", () -> game.objAction[5] == 17);
        await("the hit", () -> game.deathState > 0);
        quitStage();
        // the settling block (4) of stage 13 (level 12) comes down to the floor and is stood on
        mainMenu();
        enterStage(12);
        int p = player();
        place(p, 470, 300);
        // objState 0 marks the block as settled, at the floor's y of 300.
        await("settled", () -> game.objState[4] == 0);
        assertEquals(300, game.objY[4]);
        game.keyPressed(LEFT);
        // LEFT stays held while UP jumps, so the player lands on the block at y 268, 32 pixels
        // above the floor.
        holdUntil(UP, "on the block", () -> game.objY[p] == 268 && game.objAction[p] == 0);
        game.keyReleased(LEFT);
    }

    @Test
    public void takingTheLinkTurnsHazardsIntoBlobsAndABlobIsAKillWorth100() {
        // stage 2 (level 1): the trap at x 600 is in view when the link is taken
        enterStage(1);
        takeTheLink();
        // The trap in slot 4 is now type 8, the blob.
        assertEquals(8, game.objType[4]);
        holdUntil(RIGHT, "the kill", () -> game.killCount == 1);
        assertEquals(1, game.comboSlots[0]);
        toTheExit();
        assertEquals(Arrays.asList(56, 9, 60), messagesUntilTheMap());
        // The score beyond the bonus is 100, for the one kill.
        assertEquals(100, game.getSaveInt(1) - game.bonusCounter);
    }

    @Test
    public void hiddenObjectsCountMedalsAndTheSixthEndsTheGame() {
        // stage 1 (level 0): the hidden object floats at (600, 215), a spring's jump high
        enterStage(0);
        place(player(), 600, 300);
        place(player(), 600, 215);
        await("found", () -> game.menuState == 10);
        message(15);
        // After the first find, strings[0] reads 5, the number still hidden.
        assertEquals("5 ", Z.MainCanvas.strings[0].toString());
        takeTheLink();
        toTheExit();
        messagesUntilTheMap();
        // Byte 154 + level is the stage's result and stays 0 until the stage is cleared. Byte 175
        // counts the hidden objects found.
        assertEquals(3, game.getSaveByte(154));
        assertEquals(1, game.getSaveByte(175));
        // stage 3 (level 2) cleared without its hidden object: how many remain, and once why
        mainMenu();
        clear(2);
        menu(12);
        assertEquals(58, game.menuOptionId);
        assertEquals("5 ", Z.MainCanvas.strings[0].toString());
        // Message 59 follows 58 only the first time a hidden object is missed; the results come
        // after it.
        assertEquals(Arrays.asList(58, 59, 9), messagesUntilTheMap());
        assertEquals(2, game.getSaveByte(156));
        // the sixth, in stage 6 (level 5)
        game.setSaveByte(175, 5);
        mainMenu();
        enterStage(5);
        place(player(), 600, 300);
        place(player(), 600, 215);
        await("found", () -> game.menuState == 10);
        message(16);
        takeTheLink();
        toTheExit();
        assertEquals(Arrays.asList(61, 56, 9), messagesUntilTheMap());
        assertEquals(6, game.getSaveByte(175));
    }
}
