/*
 * Sets level, score and lives during play, leaves through the pause menu, then picks main menu row
 * 3. The test checks that the set values come back.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ContinueTest {

    @Test
    public void continueBringsBackTheSavedLevelScoreAndLives() {
        GameDriver.startAtMainMenu();
        GameDriver.select(1);
        GameDriver.press(GameDriver.key(Canvas.FIRE));
        GameView.level = 2;
        GameView.score = 1234;
        GameView.lives = 2;
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.select(3);

        // The fields are overwritten first, so the asserted values can only come from what the
        // game kept.
        GameView.level = 0;
        GameView.score = 0;
        GameView.lives = 3;
        GameDriver.press(GameDriver.key(Canvas.FIRE));
        assertEquals(13, GameView.state);
        assertEquals(2, GameView.level);
        assertEquals(1234, GameView.score);
        assertEquals(2, GameView.lives);
    }
}
