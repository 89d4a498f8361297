/**
 * Axis-aligned line segment with mutable end points and an integer state tag. containsPoint tests
 * whether a point lies on it, end points included, and intersects builds on that by testing only a
 * rect's four corners and its centre.
 */
public final class Segment {

    /** end points */
    public int x1, y1, x2, y2;

    /** Segment from p1 to p2. */
    public Segment(final Point p1, final Point p2)
    {
        x1=p1.x;
        y1=p1.y;
        x2=p2.x;
        y2=p2.y;
        state=0;
    }

    public Segment()
    {
        x1=0;
        y1=0;
        x2=0;
        y2=0;
        state=0;
    }

    public Segment(final Segment S)
    {
        x1=S.x1;
        y1=S.y1;
        x2=S.x2;
        y2=S.y2;
        // The copy keeps the source's state, while the point-based constructor resets it to 0.
        state=S.state;
    }

    public Segment(final int _x1, final int _y1, final int _x2, final int _y2, final int stat)
    {
        x1=_x1;
        y1=_y1;
        x2=_x2;
        y2=_y2;
        state=stat;
    }

    // 2 marks a segment already paired
    public int state;



    public final boolean isHorizontal() {
        // A zero-length segment also counts as horizontal here.
        if (y1==y2) return true;
        return false;
    }

    public final boolean containsPoint(final int x, final int y)
    {
        boolean ret = false;

        // Only vertical or horizontal segments can hold a point; a diagonal one always yields
        // false.
        if (x1 == x2) {
	        // x,y within the range, end points included
	        if (x==x1) {
	            // A zero-length segment matches neither branch, so it contains no point, not even
	            // its own end.
	            if (y1<y2) {
	                if (y>=y1 && y<=y2) ret = true;
	            } else if (y1>y2) {
	                if (y>=y2 && y<=y1) ret = true;
	            }
	        }
        }
        else
        if (y1 == y2) {
	        if (y==y1) {
	            if (x1<x2) {
	                if (x>=x1 && x<=x2) ret = true;
	            } else {
	                if (x>=x2 && x<=x1) ret = true;
	            }
	        }
        }
        return ret;
    }

    /** Returns true if any corner or the centre of Rect r lies on this Segment. */
    public final boolean intersects(final Rect r)
    {
        int hits=0;

        if (this.containsPoint(r.left, r.top)) hits++;
        if (this.containsPoint(r.left, r.bottom)) hits++;
        if (this.containsPoint(r.right, r.bottom)) hits++;
        if (this.containsPoint(r.right, r.top)) hits++;

        // centre
        if (this.containsPoint(r.left+r.width()/2, r.top+r.height()/2)) hits++;
        // Rect 0..10 with a vertical segment at x=3 from y=-5 to 15 gives false: no corner or
        // centre (x=5) lies on x=3.
        return hits>0;
    }

}
