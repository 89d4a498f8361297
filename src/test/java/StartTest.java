/*
 * Runs start-up from the prompt in state 19 through states 1 and 16 to the main menu, checking
 * that the answer to the prompt is stored in record A.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest {

    @Test
    public void soundChoiceIsSavedThenLogoAndLoadingLeadToTheMainMenu() throws Exception {
        GameDriver.start();
        assertEquals(19, GameView.state);
        // the game closed at the prompt and started again reads the settings record it made
        new GameView();
        assertEquals(0, GameView.unlockedLevels);
        // Left soft answers the prompt, after which record A holds true in both flag fields read
        // here.
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(1, GameView.state);
        final DataInputStream settings = GameDriver.record("A");
        settings.readInt();
        assertTrue(settings.readBoolean());
        settings.readByte();
        assertTrue(settings.readBoolean());
        GameDriver.press(GameDriver.key(Canvas.FIRE));
        GameDriver.waitFor(() -> GameView.state == 16);
        GameDriver.press(GameDriver.key(Canvas.FIRE));
        GameDriver.waitFor(() -> GameView.state == 3);
        // No save exists, so the cursor starts on row 1.
        assertEquals(1, GameView.menuIndex);
    }
}
