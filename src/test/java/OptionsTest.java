/*
 * Changes options and checks that right soft saves them to record A and returns to state 3, while
 * left soft restores the values held before the screen opened.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class OptionsTest {

    @Test
    public void rightSoftKeepsTheChangesAndLeftSoftDiscardsThem() throws Exception {
        GameDriver.startAtMainMenu();
        GameDriver.select(4);
        assertEquals(8, GameView.state);
        // vibration off, sounds volume up one step
        GameDriver.press(GameDriver.key(Canvas.FIRE));
        GameDriver.press(GameDriver.key(Canvas.UP));
        GameDriver.press(GameDriver.key(Canvas.RIGHT));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(3, GameView.state);
        // Record A is read field by field in written order: an int, a flag, the sounds volume
        // byte, a flag, a byte, and the last flag, which reads false after vibration was turned
        // off.
        final DataInputStream settings = GameDriver.record("A");
        settings.readInt();
        settings.readBoolean();
        assertEquals(30, settings.readByte());
        settings.readBoolean();
        settings.readByte();
        assertFalse(settings.readBoolean());

        // the options open on the row left selected, sounds volume; music volume is above it
        GameDriver.press(GameDriver.key(Canvas.FIRE));
        GameDriver.press(GameDriver.key(Canvas.UP));
        GameDriver.press(GameDriver.key(Canvas.UP));
        GameDriver.press(GameDriver.key(Canvas.RIGHT));
        // One step to the right raises music volume from 50 to 55.
        assertEquals(55, GameView.musicVolume);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(3, GameView.state);
        assertEquals(50, GameView.musicVolume);
        assertEquals(30, GameView.sfxVolume);
    }
}
