/*
 * Walks each pause-menu row during play: row 0 resumes in state 5, row 1 restarts at state 13 with
 * the score reset, row 2 opens state 18, which left soft leaves back to 17, and row 3 saves and
 * returns to state 3.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PauseMenuTest {

    @Test
    public void eachPauseRowDoesItsJob() throws Exception {
        GameDriver.startAtMainMenu();
        GameDriver.select(1);
        GameDriver.press(GameDriver.key(Canvas.FIRE));

        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(17, GameView.state);
        GameDriver.select(0);
        assertEquals(5, GameView.state);

        // The score is set directly so that the restart's reset to 0 can be seen.
        GameView.score = 700;
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.select(1);
        assertEquals(13, GameView.state);
        assertEquals(0, GameView.score);
        GameDriver.press(GameDriver.key(Canvas.FIRE));

        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.select(2);
        assertEquals(18, GameView.state);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(17, GameView.state);

        GameView.score = 900;
        GameDriver.select(3);
        assertEquals(3, GameView.state);
        assertTrue(GameView.hasSave);
        final java.io.DataInputStream save = GameDriver.record("C");
        // Record C's first three ints match level 0, the score of 900 set here and the 3 lives a
        // new game starts with.
        assertEquals(0, save.readInt());
        assertEquals(900, save.readInt());
        assertEquals(3, save.readInt());
    }
}
