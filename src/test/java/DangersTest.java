import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DangersTest {

    private static void expectLifeLost(final int livesLeft) {
        GameDriver.waitFor(() -> GameView.state == 12);
        assertEquals(livesLeft, GameView.lives);
        GameDriver.press(GameDriver.key(Canvas.FIRE));
        assertEquals(5, GameView.state);
        assertEquals(90000, GameView.timeLeft, 200);
        GameDriver.clearBoard();
    }

    @Test
    public void enemiesLineBulletsAndClockCostLivesUntilGameOver() {
        GameDriver.startAtMainMenu();
        GameDriver.playOnQuietBoard();
        GameView.lives = 5;

        // an enemy on the player
        GameDriver.placeEnemy(0, GameView.playerX, GameView.playerY - 3);
        expectLifeLost(4);

        // an enemy on the open line: the player walks up past it
        GameDriver.placeEnemy(0, 104, 150);
        GameView.invincible = false;
        GameDriver.walk(GameDriver.key(Canvas.UP), () -> GameView.playerY < 140 || GameView.state != 5);
        expectLifeLost(3);

        // a bullet
        GameView.bulletX[0] = GameView.playerX;
        GameView.bulletY[0] = GameView.playerY - 9;
        GameView.bulletDirection[0] = 2;
        expectLifeLost(2);

        // the clock
        GameView.timeLeft = 80;
        expectLifeLost(1);

        // the clock and an enemy in the same frame take the last life once
        Display.getDisplay(MidletApp.midlet).callSerially(() -> {
            GameView.timeLeft = 0;
            GameView.invincible = false;
            GameDriver.placeEnemy(0, GameView.playerX, GameView.playerY - 3);
        });
        GameDriver.waitFor(() -> GameView.state != 5);
        GameDriver.sync();
        assertEquals(15, GameView.state);
        assertEquals(0, GameView.lives);
    }
}
