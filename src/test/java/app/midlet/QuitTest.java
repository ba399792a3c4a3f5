/*
 * Exit in the main menu asks in menu 14: No returns to the main menu with the MIDlet still in
 * state 2, and Yes ends it (state 0).
 */
package app.midlet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QuitTest extends MidletHarness {
    @Test
    public void noReturnsToTheMenuAndYesEndsTheMidlet() {
        mainMenu();
        choose(3, 4);
        choose(14, 0);
        menu(3);
        assertEquals(2, midlet.state);
        choose(3, 4);
        choose(14, 1);
        await("the MIDlet to end", () -> midlet.state == 0);
    }
}
