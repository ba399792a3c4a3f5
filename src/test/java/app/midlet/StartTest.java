/*
 * Follows a fresh start from the splash screens to the title, whose music must be playing, then
 * through the language menu to the main menu in English.
 */
package app.midlet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends MidletHarness {
    @Test
    public void splashThenTitleWithMusicThenLanguageThenMainMenu() {
        assertEquals(1, game.menuState);
        await("the splash screens to pass", () -> game.introPhase == 3);
        await("the title", () -> game.menuState == 2);
        // The title music is sound 0, started on the title's fifth frame.
        await("the title music", () -> game.currentPlayer == 0);
        // 400 is the MMAPI Player STARTED state, so the title music is playing.
        assertEquals(400, game.players[0].getState());
        tap(FIRE);
        menu(24);
        assertEquals("English", game.strings[0].toString());
        assertEquals("Italiano", game.strings[4].toString());
        tap(SOFT_LEFT);
        menu(3);
        assertEquals("Play", game.dataStrings[44].toString());
    }
}
