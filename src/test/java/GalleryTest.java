/*
 * Checks the gallery on main menu row 2. With no unlocked levels it shows a notice through
 * textLines. With two unlocked it pages between 0 and 1 and loads levelImage. The left soft key
 * returns to the main menu, state 3.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class GalleryTest {

    @Test
    public void galleryShowsANoticeUntilPicturesAreUnlockedThenPages() {
        GameDriver.startAtMainMenu();
        GameDriver.select(2);
        assertEquals(20, GameView.state);
        GameDriver.sync();
        assertEquals("No pictures yet.", ((String) GameDriver.view.textLines.elementAt(0)).substring(0, 16));
        GameDriver.press(GameDriver.LEFT_SOFT);

        GameView.unlockedLevels = 2;
        GameDriver.select(2);
        GameDriver.press(GameDriver.key(Canvas.RIGHT));
        assertEquals(1, GameView.galleryPage);
        GameDriver.press(GameDriver.key(Canvas.RIGHT));
        // A second right press stays on page 1, the last of the two unlocked pictures.
        assertEquals(1, GameView.galleryPage);
        GameDriver.sync();
        assertNotNull(GameView.levelImage);
        GameDriver.press(GameDriver.key(Canvas.LEFT));
        assertEquals(0, GameView.galleryPage);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(3, GameView.state);
    }
}
