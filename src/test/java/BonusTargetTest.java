/*
 * Shows one target of each kind on the player and checks its reward. Each check reads the game's
 * static fields, and the next target is shown only after the previous one has been collected.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BonusTargetTest {

    /** Shows a target of the kind on the player and waits until it is collected. */
    private static void collect(final int kind) {
        GameView.targetTimer = 60000;
        GameView.targetKind = kind;
        GameView.targetY = GameView.playerY - 4;
        GameView.targetX = GameView.playerX;
        // collect returns only once the game has set targetX back to WallTracker.NO_POINT, which
        // is how a collected target shows.
        GameDriver.waitFor(() -> GameView.targetX == WallTracker.NO_POINT);
    }

    @Test
    public void eachTargetKindGivesItsReward() {
        GameDriver.startAtMainMenu();
        GameDriver.playOnQuietBoard();

        collect(0);
        assertEquals(4, GameView.lives);
        collect(1);
        assertTrue(GameView.invincible);
        collect(2);
        assertEquals(4, GameView.playerStep);
        GameView.timeLeft = 50000;
        collect(3);
        assertTrue(GameView.timeLeft > 60000);
        collect(4);
        assertEquals(4 * 50 + 500, GameView.score);
    }
}
