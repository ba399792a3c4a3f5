/*
 * Drives the settings, help, about, new game and world map menus by tapping keys, as a player
 * would. The choices are checked in menu states, in record "S0" and in a second canvas that is
 * initialised from the saved data. Language and sound must survive that restart.
 */
package app.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import Z.MainCanvas;

public class MenuTest extends MidletHarness {
    @Test
    public void languageIsShownKeptAndSelectedAfterARestart() {
        mainMenu();
        choose(3, 1);
        choose(21, 0);
        choose(24, 2);
        menu(21);
        assertEquals("Sprache", game.dataStrings[71].toString());
        // Byte 6 of record "S0" holds the language index; index 2 is the one with German strings.
        assertEquals(2, MainCanvas.loadRecord("S0", 0)[6]);
        // A second canvas built on the same MIDlet and initialised reads the stored settings, so
        // it starts in the saved language.
        MainCanvas restarted = new MainCanvas(midlet);
        restarted.init();
        assertEquals(2, restarted.languageIndex);
        assertEquals("Spielen", restarted.dataStrings[44].toString());
        choose(21, 0);
        menu(24);
        // The language menu opens with the saved language already selected.
        assertEquals(2, game.selectedItem);
        choose(24, 0);
        menu(21);
        assertEquals("Language", game.dataStrings[71].toString());
    }

    @Test
    public void soundOffIsKeptAndPlaysNothing() {
        mainMenu();
        choose(3, 1);
        choose(21, 1);
        choose(23, 0);
        menu(21);
        assertEquals(0, game.soundSetting);
        // Byte 5 of the same record holds the sound setting, 0 for off.
        assertEquals(0, MainCanvas.loadRecord("S0", 0)[5]);
        // With setting 0, playSound starts no player, so currentPlayer stays -1.
        game.playSound(0, 0, game.soundSetting, 1);
        assertEquals(-1, game.currentPlayer);
        choose(21, 1);
        choose(23, 1);
        menu(21);
        assertEquals(1, MainCanvas.loadRecord("S0", 0)[5]);
    }

    /** The height that drawMenuItem gives a page of text. */
    private static int pageHeight(int index) {
        // The + binds before the shifts, so the measured height plus 9 is rounded down to a
        // multiple of 8: 100 gives 109, then 13, then 104.
        return MainCanvas.drawWrappedText(game.dataStrings[index], null, 83, 0, 17, 0, 0, 0, 16, 166, 0, 0, 0) + 9 >> 3
                << 3;
    }

    @Test
    public void helpAndAboutOpenEachPageAndGoBack() {
        mainMenu();
        // Each row gives a main menu item, the submenu it opens and the string index of that
        // submenu's first page.
        int[][] menus = {{2, 19, 65}, {3, 15, 69}};
        for (int[] m : menus) {
            for (int entry = 0; entry < 2; entry++) {
                choose(3, m[0]);
                choose(m[1], entry);
                // Both help entries open page state 20; the about entries open 16 and 17.
                int page = m[1] == 19 ? 20 : 16 + entry;
                menu(page);
                assertEquals(pageHeight(m[2] + entry), game.itemSize[1]);
                tap(SOFT_RIGHT);
                menu(m[1]);
                tap(SOFT_RIGHT);
                menu(3);
            }
        }
        // the pages of each menu differ in height, so the height tells which page opened
        assertTrue(pageHeight(65) != pageHeight(66) && pageHeight(69) != pageHeight(70));
    }

    @Test
    public void newGameNamesThePlayerWarnsOnceSavedAndContinueOpensTheMap() {
        mainMenu();
        choose(3, 0);
        menu(4);
        // Byte 124 (124 + level marks an open stage) is set once a game exists, and then New game
        // first passes the warning menu 5.
        if (game.getSaveByte(124) == 0) {
            choose(4, 0);
        } else {
            choose(4, 0);
            choose(5, 0);
        }
        menu(11);
        // The digit and arrow keys enter the name, which must be saved as "BDBA".
        tap('2');
        tap('2');
        tap('3');
        tap(UP);
        tap(RIGHT);
        tap(UP);
        tap(LEFT);
        tap(DOWN);
        tap(SOFT_LEFT);
        menu(12);
        assertEquals(57, game.menuOptionId);
        assertEquals("BDBA", new String(MainCanvas.loadRecord("SW", 0), 0, 4));
        tap(FIRE);
        menu(8);
        assertEquals(0, game.submenuLevel);
        tap(SOFT_RIGHT);
        // With a game now saved, New game shows warning menu 5, and its back key returns to menu
        // 4.
        choose(4, 0);
        menu(5);
        tap(SOFT_RIGHT);
        choose(4, 1);
        menu(8);
        tap(SOFT_RIGHT);
        menu(4);
    }

    @Test
    public void worldMapMovesOnlyToUnlockedWorldsAndStages() {
        mainMenu();
        // a new game: only stage 1 of world 1 is open
        game.resetSaveData();
        choose(3, 0);
        choose(4, 1);
        menu(8);
        assertEquals(0, game.submenuLevel);
        tap(UP);
        tap(LEFT);
        assertEquals(0, game.levelIndex);
        // Opening level 5, the first stage of world 2, lets up move there.
        game.setSaveByte(129, 1);
        tap(UP);
        assertEquals(5, game.levelIndex);
        // world 2 is still locked; down goes back to world 1
        tap(LEFT);
        assertEquals(5, game.levelIndex);
        tap(DOWN);
        assertEquals(0, game.levelIndex);
        tap(FIRE);
        menu(8);
        // Fire enters world 1's stage view, where right moves only once byte 125 opens level 1.
        assertEquals(1, game.submenuLevel);
        tap(RIGHT);
        assertEquals(0, game.levelIndex);
        game.setSaveByte(125, 1);
        tap(RIGHT);
        assertEquals(1, game.levelIndex);
        tap(LEFT);
        assertEquals(0, game.levelIndex);
        tap(SOFT_RIGHT);
        menu(8);
        assertEquals(0, game.submenuLevel);
        tap(SOFT_RIGHT);
        menu(4);
    }
}
