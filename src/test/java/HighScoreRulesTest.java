/*
 * Plays two games to their end through GameDriver and checks the high-score table: a score that
 * does not beat it goes straight back to state 3 on the game canvas, while a higher score opens a
 * Menu whose name is taken only once it holds a letter.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class HighScoreRulesTest {

    @Test
    public void scoreBelowTheFiveAsksForNoName() {
        GameDriver.startAtMainMenu();
        GameDriver.gameOverWithScore(1000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(3, GameView.state);
        assertNull(GameDriver.view.menu);
        assertSame(GameDriver.view, Display.getDisplay(MidletApp.midlet).getCurrent());
    }

    @Test
    public void emptyNameIsRefused() {
        GameDriver.startAtMainMenu();
        GameDriver.gameOverWithScore(1500);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(() -> Display.getDisplay(MidletApp.midlet).getCurrent() instanceof Menu);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        // With no letters entered yet, left soft leaves the fifth value at 1000, so the 1500 score
        // has not gone into the table.
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(Integer.valueOf(1000), GameDriver.view.scoreValues.elementAt(4));
        // still entering: a letter, then the name is taken
        GameDriver.press(GameDriver.key(Canvas.FIRE));
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals("A", GameDriver.view.scoreNames.elementAt(4));
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(() -> GameView.state == 3 && Display.getDisplay(MidletApp.midlet).getCurrent() == GameDriver.view);
    }
}
