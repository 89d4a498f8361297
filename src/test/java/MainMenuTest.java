/*
 * Checks that the main-menu cursor wraps between rows 1 and 6, skipping row 0 until a game saved
 * from the pause menu makes that row reachable.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MainMenuTest {

    @Test
    public void selectionWrapsAndTheContinueRowNeedsASave() {
        GameDriver.startAtMainMenu();
        assertFalse(GameView.hasSave);
        GameDriver.press(GameDriver.key(Canvas.UP));
        assertEquals(6, GameView.menuIndex);
        GameDriver.press(GameDriver.key(Canvas.DOWN));
        assertEquals(1, GameView.menuIndex);

        // a game saved from the pause menu makes row 0 selectable
        GameDriver.select(1);
        // Fire starts play, left soft opens the pause menu, and its row 3 saves and returns to the
        // main menu, which PauseMenuTest also checks.
        GameDriver.press(GameDriver.key(Canvas.FIRE));
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.select(3);
        assertEquals(3, GameView.state);
        assertTrue(GameView.hasSave);
        assertEquals(0, GameView.menuIndex);
        GameDriver.press(GameDriver.key(Canvas.UP));
        assertEquals(6, GameView.menuIndex);
        GameDriver.press(GameDriver.key(Canvas.DOWN));
        assertEquals(0, GameView.menuIndex);
    }
}
