/*
 * Tests the capture geometry directly, without starting the game. WallTracker.moveCursor must stop
 * the cursor on the edge of a walled area. LineEditor.findSnapPoint and buildRegions are run on a
 * drawn path. WallTracker.computeMerged must fill a closed outline with rectangles of the same
 * area.
 */
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CaptureRulesTest {

    /**
     * Fails unless the merge produced exactly one rectangle, then returns it.
     */
    private static Rect only(final Vector rects) {
        assertEquals(1, rects.size());
        return (Rect) rects.elementAt(0);
    }

    @Test
    public void moveCursorStopsOnTheWallWhenEnteringOrLeavingTheWalledArea() {
        final WallTracker tracker = new WallTracker();
        tracker.addBorder(0, 28, 207, 207);
        // The walk starts on the border's bottom edge at y 207, where moveCursor answers 1. The
        // two steps through the free area answer 0. Arriving on the top edge answers -1 and leaves
        // lastY at 28.
        assertEquals(1, tracker.moveCursor(104, 207));
        // off the wall into the free area, then back onto the top wall, which closes a line
        assertEquals(0, tracker.moveCursor(104, 205));
        assertEquals(0, tracker.moveCursor(104, 100));
        assertEquals(-1, tracker.moveCursor(104, 28));
        assertEquals(28, tracker.lastY);

        final Vector captured = new Vector();
        captured.addElement(new Rect(0, 28, 104, 207));
        // The walled area now covers x 0 to 104, so x 104 is the edge that the following steps
        // cross from either side.
        tracker.copyRects(captured);
        tracker.moveCursor(150, 100);
        // a long step into the walled area stops on its edge
        assertEquals(-1, tracker.moveCursor(90, 100));
        // lastX holds where the step stopped: 104, not the requested 90.
        assertEquals(104, tracker.lastX);
        // Stepping to 90 a second time sets up the step out of the walled area that is checked
        // next.
        tracker.moveCursor(90, 100);
        // and so does a long step out of it
        assertEquals(1, tracker.moveCursor(150, 100));
        assertEquals(104, tracker.lastX);
        // a step that starts just outside the edge ends on it
        tracker.moveCursor(105, 100);
        assertEquals(-1, tracker.moveCursor(100, 100));
        // From x 105 to 100 the step crosses x 104 after one pixel and is held there.
        assertEquals(104, tracker.lastX);
    }

    @Test
    public void findSnapPointLooksAheadOnAnOlderSegmentWhenTheNewestEndsThere() {
        // up, right, down, then left back across the first segment
        final LineEditor editor = new LineEditor();
        editor.setPoint(1, 104, 207);
        editor.enabled = true;
        final int[][] corners = {{104, 100}, {150, 100}, {150, 130}, {104, 130}};
        // Each corner ends the current line and starts the next from the same point. The path from
        // (104, 207) is therefore one chain of four segments, and its last segment runs left back
        // onto the first.
        for (int i = 0; i < corners.length; i++) {
            editor.endLine(corners[i][0], corners[i][1]);
            editor.continueLine(corners[i][0], corners[i][1]);
        }
        // The point is the end of the newest segment and lies on the first one, which runs up x
        // 104. Looking ahead 3 along that older segment gives y 130 - 3 = 127.
        final Point snap = editor.findSnapPoint(104, 130, 3);
        assertEquals(104, snap.x);
        assertEquals(127, snap.y);
    }

    @Test
    public void buildRegionsSplitsTheOutlineAtBothEndsOfThePath() {
        final LineEditor editor = new LineEditor();
        editor.addOutline(0, 28, 207, 207);
        editor.setPoint(1, 104, 207);
        editor.enabled = true;
        // A straight path from the bottom border at x 104 to the top border splits the outline
        // into a left half and a right half.
        editor.endLine(104, 28);
        editor.setPoint(2, 104, 28);
        final Vector first = new Vector(), second = new Vector(), rects = new Vector();
        editor.buildRegions(first, second);

        final Rect left = only(WallTracker.computeMerged(first, rects));
        assertEquals(0, left.left);
        assertEquals(104, left.right);
        assertEquals(28, left.top);
        assertEquals(207, left.bottom);
        final Rect right = only(WallTracker.computeMerged(second, rects));
        assertEquals(104, right.left);
        assertEquals(207, right.right);
        // The whole outline is 207 wide and 207 - 28 = 179 high. The two halves share the x 104
        // edge, so their areas add up to exactly that.
        assertEquals(207 * 179, left.area() + right.area());
    }

    @Test
    public void computeMergedFillsAnOutlineWithRectanglesOfTheSameArea() {
        // a 100 by 100 square with a 20 by 60 notch cut up from its bottom edge
        final int[][] outline = {{0, 0, 100, 0}, {100, 0, 100, 100}, {60, 100, 100, 100}, {60, 40, 60, 100},
                                 {40, 40, 60, 40}, {40, 40, 40, 100}, {0, 100, 40, 100}, {0, 0, 0, 100}};
        final Vector segments = new Vector();
        for (int i = 0; i < outline.length; i++) {
            segments.addElement(new Segment(outline[i][0], outline[i][1], outline[i][2], outline[i][3], 0));
        }
        final Vector rects = WallTracker.computeMerged(segments, new Vector());
        assertEquals(3, rects.size());
        // The area is 10000 - 1200 = 8800. The point (50, 70) lies inside the notch, which spans x
        // 40 to 60 and y 40 to 100, so it is outside the rectangles. The point (50, 20) lies above
        // the notch, so it is inside.
        assertEquals(100 * 100 - 20 * 60, WallTracker.totalArea(rects));
        assertEquals(false, WallTracker.containsPoint(rects, 50, 70));
        assertEquals(true, WallTracker.containsPoint(rects, 50, 20));
    }
}
