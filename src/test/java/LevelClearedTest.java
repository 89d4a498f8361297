/*
 * Clears the first level on a quiet board, then checks the unlock, the picture shown on FIRE, the
 * next level start in state 13 and the stored progress.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LevelClearedTest {

    @Test
    public void ninetyPercentClearsTheLevelAndUnlocksItsPicture() throws Exception {
        GameDriver.startAtMainMenu();
        GameDriver.playOnQuietBoard();
        GameDriver.captureNinetyPercent();
        assertEquals(1, GameView.unlockedLevels);
        assertEquals(1, GameView.level);
        GameDriver.press(GameDriver.key(Canvas.FIRE));
        assertTrue(GameView.pictureShown);
        GameDriver.press(GameDriver.key(Canvas.FIRE));
        assertEquals(13, GameView.state);
        assertEquals(1, GameView.levelImageIndex);
        // The first int of record A matches the unlocked count, so the unlock has been written
        // out.
        assertEquals(1, GameDriver.record("A").readInt());
    }
}
