import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It creates the one GameView and makes it current; GameView finds
 * the MIDlet through midlet for Display.getDisplay.
 */
public final class MidletApp extends MIDlet {

    public static MidletApp midlet;

    private GameView view = null;

    public MidletApp() {
        midlet = this;
    }

    /**
     * MicroEmulator calls showNotify on a Displayable before making it current, and
     * GameView.showNotify repaints at once, which fails while nothing is current yet. A blank
     * canvas is therefore made current first, then the game.
     */
    protected void startApp() {
        if (view == null) {
            view = new GameView();
            final Display display = Display.getDisplay(this);
            display.setCurrent(new Canvas() {
                protected void paint(final Graphics g) {
                }
            });
            display.setCurrent(view);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(final boolean unconditional) {
        if (view != null) {
            view.stopMusic();
        }
    }

    /**
     * Exit row of the main menu.
     */
    public static void exitApp() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
