/*
 * Starts a new game and checks the level-start state 13 with level 0, 3 lives and score 0, then
 * that FIRE moves to state 5.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class NewGameTest {

    @Test
    public void newGameShowsTheLevelStartAndFireStartsPlay() {
        GameDriver.startAtMainMenu();
        GameDriver.select(1);
        assertEquals(13, GameView.state);
        assertEquals(0, GameView.level);
        assertEquals(3, GameView.lives);
        assertEquals(0, GameView.score);
        GameDriver.press(GameDriver.key(Canvas.FIRE));
        assertEquals(5, GameView.state);
        // The wait ends only once timeLeft falls below 90000, so the clock runs in play.
        GameDriver.waitFor(() -> GameView.timeLeft < 90000);
    }
}
