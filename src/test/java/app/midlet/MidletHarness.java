package app.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import Z.MainCanvas;

/**
 * Runs the MIDlet headless in MicroEmulator, one MIDlet per JVM (surefire forks a JVM per test
 * class), and presses keys on its canvas as the phone does.
 */
public abstract class MidletHarness {
    /**
     * Key codes as the canvas receives them for the phone's fire, arrow and soft keys.
     */
    public static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    protected static MainMidlet midlet;
    protected static MainCanvas game;

    @BeforeClass
    public static void startMidlet() {
        // The MIDlet is started once per JVM, and every test class run in that JVM shares it.
        if (midlet == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "target/midlet.jad",
                    "app.midlet.MainMidlet"});
            midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
            game = midlet.worker;
        }
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    protected static void await(String what, BooleanSupplier condition) {
        // Each wait gets thirty seconds, and the failure text carries the menu and transition
        // fields.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what + " state " + game.menuState + " ts " + game.transitionState
                    + " lr " + game.layoutReady + " tf " + game.transitionFrame, System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    /** Holds the key for ms milliseconds: play reads keys live, once a 40 ms frame. */
    protected static void hold(int key, long ms) {
        game.keyPressed(key);
        sleep(ms);
        game.keyReleased(key);
        // The pause after release lets a frame see the key up, so the next tap reads as a new
        // press.
        sleep(120);
    }

    protected static void tap(int key) {
        hold(key, 120);
    }

    /** Waits until menu state has slid in and takes keys. */
    protected static void menu(int state) {
        // A menu takes keys only once its slide has finished and its layout is ready; the extra 80
        // ms lets it settle.
        await("menu " + state, () -> game.menuState == state && game.transitionState == 1 && game.layoutReady == 1);
        sleep(80);
    }

    /** In menu state, moves the selection down to item and picks it. */
    protected static void choose(int state, int item) {
        menu(state);
        for (int i = 0; game.selectedItem != item; i++) {
            // At most ten steps down are allowed, so a missing item fails instead of looping.
            assertTrue("no item " + item + " in menu " + state, i < 10);
            tap(DOWN);
        }
        tap(FIRE);
    }

    /** From the splash screens or the title, or from any menu, to the main menu (state 3). */
    protected static void mainMenu() {
        await("the splash screens to pass", () -> game.menuState != 1);
        // State 2 is the title. Fire there leads to the language list, where the current language
        // is picked again.
        if (game.menuState == 2) {
            await("title shown", () -> game.transitionFrame > 5);
            tap(FIRE);
            choose(24, game.languageIndex);
        }
        while (game.menuState != 3) {
            if (game.menuState == 0) {
                quitStage();
            }
            await("a menu", () -> game.transitionState == 1 && game.layoutReady == 1);
            if (game.menuState != 3) {
                // Menus without a right soft label, such as messages, close with fire instead.
                tap(game.rightSoftText == null ? FIRE : SOFT_RIGHT);
                sleep(400);
            }
        }
        menu(3);
    }

    /** From the main menu to stage level on the map, as enterStage. */
    protected static void toStageOnTheMap(int level) {
        // Unlocks the stage and selects it on the map, then flushes so the save holds both.
        game.setSaveByte(124 + level, 1);
        game.setSaveByte(169, level);
        game.flushSaveData();
        choose(3, 0);
        choose(4, 1);
        menu(8);
        tap(FIRE);
        // submenuLevel 1 is the map's stage view within a world.
        await("the stage view", () -> game.submenuLevel == 1 && game.layoutReady == 1);
        sleep(100);
    }

    /**
     * From the main menu into stage level through Play, Continue and the map, with a save that has
     * reached that stage and shown every message of the stage so far.
     */
    protected static void enterStage(int level) {
        toStageOnTheMap(level);
        tap(FIRE);
        // Phase 10 is play, reached after the loading phases.
        await("play", () -> game.menuState == 0 && game.phase == 10);
        sleep(200);
    }

    /** Pause, quit, yes: ends the stage being played. */
    protected static void quitStage() {
        await("play", () -> game.phase == 10);
        tap('#');
        await("the pause menu", () -> game.menuState == 6);
        sleep(100);
        tap(DOWN);
        tap(FIRE);
        await("the confirmation", () -> game.confirmStage == 2);
        tap(DOWN);
        tap(FIRE);
        await("the map", () -> game.menuState == 8);
    }

    /** Holds the key until the condition holds. */
    protected static void holdUntil(int key, String what, BooleanSupplier condition) {
        // The finally releases the key even on a timeout, so a failed wait leaves no key held.
        game.keyPressed(key);
        try {
            await(what, condition);
        } finally {
            game.keyReleased(key);
        }
        sleep(80);
    }

    protected static int player() {
        return game.playerIndex;
    }

    /** Puts the player at (x, y), between two frames of the game, and waits for the camera. */
    protected static void place(int i, int x, int y) {
        // The game's own frame may undo a write, so the write repeats until the position survives
        // a frame within 8 pixels.
        do {
            game.objX[i] = x;
            game.objY[i] = y;
            sleep(60);
        } while (Math.abs(game.objX[i] - x) > 8 || Math.abs(game.objY[i] - y) > 8);
        // The camera centres the player in a 176-pixel view, clamped to the level: x 600 in a
        // 1000-wide level gives 512.
        int cameraX = Math.max(0, Math.min(x - 88, game.levelWidth - 176));
        await("the camera", () -> game.cameraX == cameraX);
    }

    /** Walks into the link from the left; closes its message when it shows. */
    protected static void takeTheLink() {
        place(player(), 520, 300);
        // The link's message shows only the first time; on later takes the attach alone ends the
        // wait.
        holdUntil(RIGHT, "the link", () -> game.specialActive != 0 || game.menuState == 10);
        if (game.menuState == 10) {
            assertEquals(17, game.menuOptionId);
            menu(10);
            tap(FIRE);
            await("play", () -> game.menuState == 0);
        }
    }

    /** Walks into the exit from the right. */
    protected static void toTheExit() {
        place(player(), 56, 300);
        holdUntil(LEFT, "the exit", () -> game.menuState != 0);
    }

    /** Takes the link in stage level and walks into the exit with it. */
    protected static void clear(int level) {
        enterStage(level);
        takeTheLink();
        toTheExit();
    }

    /** Closes the messages and results that follow a stage; returns their strings (9 for results). */
    protected static List<Integer> messagesUntilTheMap() {
        List<Integer> seen = new ArrayList<>();
        while (true) {
            await("a message", () -> game.transitionState == 1 && game.layoutReady == 1);
            if (game.menuState == 8) {
                return seen;
            }
            // The results screen (state 9) is recorded as 9, and any other page as its message
            // string.
            seen.add(game.menuState == 9 ? 9 : game.menuOptionId);
            tap(FIRE);
            sleep(400);
        }
    }
}
