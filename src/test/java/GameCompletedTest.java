/*
 * Checks that capturing over ninety percent on the tenth level ends the game in state 14. All ten
 * levels must be unlocked, and record store "A" must start with the int 10.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class GameCompletedTest {

    @Test
    public void clearingTheTenthLevelCompletesTheGame() throws Exception {
        GameDriver.startAtMainMenu();
        GameDriver.playOnQuietBoard();
        // the tenth level is built when a life lost there restarts it
        GameView.level = 9;
        GameDriver.placeEnemy(0, GameView.playerX, GameView.playerY - 3);
        GameDriver.waitFor(() -> GameView.state == 12);
        GameDriver.press(GameDriver.key(Canvas.FIRE));
        // The board is cleared again once the restarted level is in play, before the capture.
        GameDriver.clearBoard();

        GameDriver.captureNinetyPercent();
        GameDriver.press(GameDriver.key(Canvas.FIRE));
        GameDriver.press(GameDriver.key(Canvas.FIRE));
        assertEquals(14, GameView.state);
        assertEquals(10, GameView.unlockedLevels);
        final DataInputStream settings = GameDriver.record("A");
        assertEquals(10, settings.readInt());
    }
}
