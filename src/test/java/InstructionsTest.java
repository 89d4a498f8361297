/*
 * Opens the instructions from main-menu row 3 and checks that paging stops at both ends instead of
 * wrapping, and that left soft returns to state 3.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class InstructionsTest {

    @Test
    public void instructionsPageWithUpAndDown() {
        GameDriver.startAtMainMenu();
        GameDriver.select(3);
        assertEquals(11, GameView.state);
        assertTrue(GameDriver.view.pageCount > 1);
        GameDriver.press(GameDriver.key(Canvas.UP));
        assertEquals(0, GameDriver.view.pageIndex);
        // Starting from page 0, these presses go two past the last page, so the index must hold at
        // pageCount - 1.
        for (int i = 0; i < GameDriver.view.pageCount + 1; i++) {
            GameDriver.press(GameDriver.key(Canvas.DOWN));
        }
        assertEquals(GameDriver.view.pageCount - 1, GameDriver.view.pageIndex);
        GameDriver.press(GameDriver.key(Canvas.UP));
        assertEquals(GameDriver.view.pageCount - 2, GameDriver.view.pageIndex);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(3, GameView.state);
    }
}
