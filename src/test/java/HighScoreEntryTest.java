/*
 * Plays to game over with 12000 points and names the score "AB" on the high-score Menu. It then
 * checks the table and record store "B", a return to the main menu that prints no paint error, and
 * that a new GameView reads the same table back.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HighScoreEntryTest {

    @Test
    public void qualifyingScoreAfterGameOverIsNamedKeptAndReadAtTheNextStart() throws Exception {
        GameDriver.startAtMainMenu();
        GameDriver.gameOverWithScore(12000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(() -> Display.getDisplay(MidletApp.midlet).getCurrent() instanceof Menu);
        // "A", then a second letter stepped up to "B", then a wrong third letter deleted
        GameDriver.press(GameDriver.key(Canvas.RIGHT));
        GameDriver.press(GameDriver.key(Canvas.UP));
        GameDriver.press(GameDriver.key(Canvas.FIRE));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        // The left soft key runs confirm: the entry is inserted, the table is trimmed to five
        // entries, and "B" is rewritten.
        GameDriver.press(GameDriver.LEFT_SOFT);
        // Confirm inserts before the first score below 12000. Index 2 therefore means two kept
        // scores are at least 12000, and the table still holds five entries.
        assertEquals("AB", GameDriver.view.scoreNames.elementAt(2));
        assertEquals(Integer.valueOf(12000), GameDriver.view.scoreValues.elementAt(2));
        assertEquals(5, GameDriver.view.scoreValues.size());

        final RecordStore store = RecordStore.openRecordStore("B", false);
        // Store "B" is rewritten with one record per table entry, so it holds five records.
        assertEquals(5, store.getNumRecords());
        store.closeRecordStore();

        // leaving the table prints nothing: the emulator prints what a paint throws
        final PrintStream err = System.err;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            GameDriver.press(GameDriver.LEFT_SOFT);
            GameDriver.waitFor(() -> GameView.state == 3 && Display.getDisplay(MidletApp.midlet).getCurrent() == GameDriver.view);
            GameDriver.sync();
        } finally {
            System.setErr(err);
        }
        assertEquals("", printed.toString());
        // The main menu comes back with row 5 selected.
        assertEquals(5, GameView.menuIndex);

        // A fresh GameView builds its table from store "B", so these checks see what confirm
        // wrote.
        final GameView restarted = new GameView();
        assertEquals("AB", restarted.scoreNames.elementAt(2));
        assertEquals(Integer.valueOf(12000), restarted.scoreValues.elementAt(2));
        assertTrue(restarted.scoreValues.elementAt(4).equals(Integer.valueOf(5000)));
    }
}
