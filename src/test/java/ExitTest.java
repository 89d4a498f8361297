import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitRowEndsTheMidlet() {
        GameDriver.startAtMainMenu();
        GameDriver.press(GameDriver.key(Canvas.UP));
        // the MIDlet's event queue ends with it, so the fire press is not waited on
        final DisplayAccess keypad = MIDletBridge.getMIDletAccess().getDisplayAccess();
        keypad.keyPressed(GameDriver.key(Canvas.FIRE));
        keypad.keyReleased(GameDriver.key(Canvas.FIRE));
        GameDriver.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MidletApp));
    }
}
