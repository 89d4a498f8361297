import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs the game in MicroEmulator's headless mode inside the test JVM (one game a JVM: surefire
 * forks one JVM a test class) and presses keys the way the emulator's keypad does.
 */
final class GameDriver {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static GameView view;

    /** Starts the MIDlet and waits for its canvas, on the sound prompt. */
    static GameView start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MidletApp"});
        waitFor(() -> MidletApp.midlet != null && Display.getDisplay(MidletApp.midlet).getCurrent() instanceof GameView);
        view = (GameView) Display.getDisplay(MidletApp.midlet).getCurrent();
        return view;
    }

    /**
     * Starts the game with sound off and skips the logo and loading countdowns to the main menu;
     * a game already started in this JVM must be back on the main menu.
     */
    static GameView startAtMainMenu() {
        if (view != null) {
            assertEquals(3, GameView.state);
            return view;
        }
        start();
        press(RIGHT_SOFT);
        press(key(Canvas.FIRE));
        waitFor(() -> GameView.state == 16);
        press(key(Canvas.FIRE));
        waitFor(() -> GameView.state == 3);
        return view;
    }

    /** The first record of a record store, to read as the game wrote it. */
    static DataInputStream record(final String store) throws Exception {
        final RecordStore rs = RecordStore.openRecordStore(store, false);
        final byte[] data = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /** Moves the main or pause menu selection down to the row, then selects it. */
    static void select(final int row) {
        while (GameView.menuIndex != row) {
            press(key(Canvas.DOWN));
        }
        press(key(Canvas.FIRE));
    }

    static int key(final int gameAction) {
        return view.getKeyCode(gameAction);
    }

    /** A short press and release, then waits until the game has handled both. */
    static void press(final int keyCode) {
        walk(keyCode, () -> true);
    }

    /** Holds the key until the condition holds, as a player lets go on seeing the game there. */
    static void walk(final int keyCode, final BooleanSupplier until) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        waitFor(until);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        sync();
    }

    /** From the main menu, a new game in play on a board with no enemies and no blocks. */
    static void playOnQuietBoard() {
        select(1);
        press(key(Canvas.FIRE));
        clearBoard();
    }

    /** Frees every enemy slot and removes every block, for a quiet field. */
    static void clearBoard() {
        Arrays.fill(GameView.enemyX, WallTracker.NO_POINT);
        Arrays.fill(GameView.hazards, null);
    }

    /**
     * With a standing enemy in a strip along the left wall, a line from the bottom wall up to the
     * top one, close to that wall, walls in the enemy-free rest: over 90% of the board.
     */
    static void captureNinetyPercent() {
        placeEnemy(0, 4, 60);
        walk(key(Canvas.LEFT), () -> GameView.playerX <= 16);
        walk(key(Canvas.UP), () -> GameView.playerY < 200);
        waitFor(() -> GameView.state == 6);
    }

    /** From the main menu, a new game ended on the game-over screen with the given score. */
    static void gameOverWithScore(final int score) {
        playOnQuietBoard();
        GameView.score = score;
        GameView.lives = 1;
        GameView.timeLeft = 40;
        waitFor(() -> GameView.state == 15);
    }

    /** Puts a standing enemy of kind 0 in a free slot. */
    static void placeEnemy(final int slot, final int x, final int y) {
        GameView.enemyX[slot] = x;
        GameView.enemyY[slot] = y;
        GameView.enemyKind[slot] = 0;
        GameView.enemySpeed[slot] = 0;
        GameView.enemyParent[slot] = WallTracker.NO_POINT;
        GameView.enemyTimer[slot] = WallTracker.NO_POINT;
        GameView.enemyDelay[slot] = 0;
    }

    /** Waits until every event queued so far on the emulator's event thread has run. */
    static void sync() {
        final boolean[] done = new boolean[1];
        Display.getDisplay(MidletApp.midlet).callSerially(() -> done[0] = true);
        waitFor(() -> done[0]);
    }

    static void waitFor(final BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for the game", System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    static void sleep(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (final InterruptedException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
