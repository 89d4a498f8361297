import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class CaptureTest {

    @Test
    public void closedLineWallsInTheSideWithFewerEnemiesAndRevealsThePicture() {
        GameDriver.startAtMainMenu();
        GameDriver.playOnQuietBoard();
        // one enemy on each side: the tie takes the smaller, right side
        GameDriver.placeEnemy(0, 50, 100);
        GameDriver.placeEnemy(1, 160, 100);
        GameView.hazards[0] = new Rect(150, 150, 166, 166);
        GameView.hazardKind[0] = 0;
        GameView.hazardTimer[0] = WallTracker.NO_POINT;

        // once off the wall the player walks on up to the top wall, drawing the line
        GameDriver.walk(GameDriver.key(Canvas.UP), () -> GameView.playerY < 200);
        GameDriver.waitFor(() -> GameView.wallTracker.rects.size() > 4);

        assertEquals(49, GameView.wallTracker.sumOuterArea() / (GameView.boardArea / 100));
        assertEquals(WallTracker.NO_POINT, GameView.enemyX[1]);
        assertEquals(50, GameView.enemyX[0]);
        assertNull(GameView.hazards[0]);
        // 49% gives 245 points and a bonus of 2 to the 9th, and the enemy 100
        assertEquals(245 + 512 + 100, GameView.score);
        final int[] pixel = new int[2];
        GameView.offscreen.getRGB(pixel, 0, 2, 120, 100, 2, 1);
        assertEquals(0x1E6EC8, pixel[0] & 0xFFFFFF);
        GameView.offscreen.getRGB(pixel, 0, 2, 90, 100, 2, 1);
        assertEquals(false, (pixel[0] & 0xFFFFFF) == 0x1E6EC8);
    }
}
