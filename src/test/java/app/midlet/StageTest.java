package app.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import Z.MainCanvas;

/**
 * Stage 1 (level 0): a start ledge at y 108 over x 0-127, the floor at y 300 with the exit at x
 * 16-47, steps (y 284) at x 192-255 and 448-511, gaps at x 288-319 and 384-415, the link at x 544
 * and the guardian asleep at x 680. Stage 8 (level 7) has the same ledge and first step, and nothing
 * on the way to it.
 */
public class StageTest extends MidletHarness {
    @Before
    public void newGame() {
        mainMenu();
        game.resetSaveData();
        game.flushSaveData();
    }

    @Test
    public void enterShowsTheLoadingScreenThenPlayWithTheCameraOnThePlayer() {
        toStageOnTheMap(5);
        // The key is held, not tapped, so the loading phases 2 to 8 are caught before play.
        game.keyPressed(FIRE);
        await("the loading screen", () -> game.menuState == 0 && game.phase > 1 && game.phase < 9);
        game.keyReleased(FIRE);
        await("the progress bar", () -> game.loadProgress >= 30);
        await("play", () -> game.phase == 10);
        sleep(200);
        // world 2: its tileset and background
        assertEquals(1, game.tileSetIndex);
        assertEquals(1, game.bgIndex);
        assertNotNull(game.tilesetB);
        assertNotNull(game.tileLayer);
        assertEquals(0, game.cameraX);
        assertEquals(0, game.cameraY);
        // The player starts on the ledge at y 108, with the camera at the origin.
        assertEquals(108, game.objY[player()]);
    }

    @Test
    public void moveWalksJumpsFallsLandsHardAndLooksDown() {
        enterStage(7);
        int p = player();
        int startX = game.objX[p];
        // Action 28 is walking.
        holdUntil(RIGHT, "walking", () -> game.objAction[p] == 28);
        assertTrue(game.objX[p] > startX);
        // off the ledge: a fall of 192 pixels ends in a hard landing
        holdUntil(RIGHT, "the fall", () -> game.objAction[p] == 30);
        // Action 30 is falling, and 33 is the hard landing after the 192-pixel drop from 108 to
        // 300.
        await("the hard landing", () -> game.objAction[p] == 33);
        assertEquals(300, game.objY[p]);
        await("standing", () -> game.objAction[p] == 0 || game.objAction[p] == 27);
        assertTrue(game.cameraY > 0);
        holdUntil(UP, "the jump", () -> game.objY[p] < 280);
        // Action 29 is the jump.
        assertEquals(29, game.objAction[p]);
        await("the landing", () -> game.objY[p] == 300 && game.objAction[p] == 0);
        // the step at x 192 stops a walk and is climbed with a jump
        holdUntil(RIGHT, "the step", () -> game.objX[p] >= 184);
        sleep(200);
        assertEquals(300, game.objY[p]);
        assertTrue(game.objX[p] < 192);
        game.keyPressed(RIGHT);
        holdUntil(UP, "on the step", () -> game.objY[p] == 284);
        game.keyReleased(RIGHT);
        assertTrue(game.cameraX > 0);
        // The background scrolls at a quarter of the camera's speed: a cameraX of 100 gives 25.
        assertEquals(game.cameraX >> 2, game.bgScrollX);
        holdUntil(DOWN, "looking down", () -> game.verticalScroll >= 32);
        await("the view back", () -> game.verticalScroll == 0);
    }

    private static void assertBackOnTheMapUncleared() {
        menu(8);
        assertEquals(1, game.submenuLevel);
        assertEquals(0, game.getSaveByte(125));
        assertEquals(0, game.getSaveByte(154));
        assertEquals(0, game.getSaveInt(0));
    }

    @Test
    public void fallingOutTheGuardianAndTheExitWithoutTheLinkEndTheStageUncleared() {
        enterStage(0);
        // a probe at the bottom edge left of x 64 finds no ground there
        assertEquals(game.levelHeight - 100, game.probeGround(20, game.levelHeight, 2));
        // Just left of the gap at x 288.
        place(player(), 280, 300);
        holdUntil(RIGHT, "the fall out", () -> game.exitStage > 0);
        assertBackOnTheMapUncleared();
        mainMenu();
        enterStage(0);
        place(player(), 64, 300);
        // Without the link, the exit ends the stage uncleared; either phase 90 or a menu ends the
        // wait.
        holdUntil(LEFT, "the exit", () -> game.phase == 90 || game.menuState != 0);
        assertBackOnTheMapUncleared();
        mainMenu();
        enterStage(0);
        takeTheLink();
        int guardian = game.walkerIndex;
        await("the guardian awake", () -> game.objState[guardian] == 2 && game.objAction[guardian] == 34);
        await("caught", () -> game.deathState > 0);
        assertBackOnTheMapUncleared();
        // dying with the link restarts the stage where the link is
        assertEquals(0, game.getSaveByte(170));
        tap(FIRE);
        await("play", () -> game.menuState == 0 && game.phase == 10);
        sleep(200);
        // The player is within 8 pixels of the link at 544, with the link still attached.
        assertEquals(544, game.objX[player()], 8);
        assertTrue(game.attachedIndex != -1);
    }

    @Test
    public void clearingScoresUnlocksTheNextStageAndShowsItsMessages() {
        enterStage(1);
        takeTheLink();
        int guardian = game.walkerIndex;
        await("the guardian awake", () -> game.objState[guardian] == 2);
        toTheExit();
        menu(12);
        assertEquals(56, game.menuOptionId);
        tap(FIRE);
        menu(9);
        int best = game.getSaveInt(1);
        assertTrue(best > 1000);
        // The best score is the bonus plus 100 per kill.
        assertEquals(game.bonusCounter + game.killCount * 100, best);
        tap(FIRE);
        // the first results are followed once by their message
        menu(12);
        assertEquals(60, game.menuOptionId);
        tap(FIRE);
        menu(8);
        // The map moves on to level 2, now unlocked (byte 126), and level 1's result is saved
        // (byte 155).
        assertEquals(2, game.levelIndex);
        assertEquals(1, game.getSaveByte(126));
        assertEquals(1, game.getSaveByte(155));
        mainMenu();
        // the fifth stage opens the next world with its message
        clear(4);
        menu(12);
        assertEquals(19, game.menuOptionId);
        // Message 19 names the world just left and the world opened.
        assertEquals("Forest ", MainCanvas.strings[0].toString());
        assertEquals("Desert ", MainCanvas.strings[1].toString());
        tap(FIRE);
        menu(9);
        tap(FIRE);
        menu(8);
        assertEquals(5, game.levelIndex);
        assertEquals(1, game.getSaveByte(129));
    }

    @Test
    public void progressIsKeptAfterARestart() {
        clear(0);
        messagesUntilTheMap();
        MainCanvas restarted = new MainCanvas(midlet);
        restarted.init();
        // A new canvas reads the same progress from the record store.
        assertEquals(game.getSaveInt(0), restarted.getSaveInt(0));
        assertEquals(1, restarted.getSaveByte(125));
        assertEquals(1, restarted.getSaveByte(169));
    }

    @Test
    public void pauseResumesOrQuitsAndHidingTheGamePauses() {
        enterStage(0);
        tap(SOFT_LEFT);
        await("the pause menu", () -> game.menuState == 6);
        sleep(100);
        tap(FIRE);
        await("play", () -> game.menuState == 0);
        // Hiding and then showing the canvas during play opens the pause menu.
        game.hideNotify();
        game.showNotify();
        await("the pause menu", () -> game.menuState == 6);
        sleep(100);
        tap(FIRE);
        await("play", () -> game.menuState == 0);
        quitStage();
        assertBackOnTheMapUncleared();
    }
}
