import java.util.Vector;

public final class WallTracker
{
    public final Vector rects = new Vector();

    // last cursor position
    public int lastX = NO_POINT;
    public int lastY = NO_POINT;
    /**
     * Sentinel for "no position yet"; a real coordinate equal to it would be taken as unset.
     * GameView marks free pool slots, and no parent, direction, timer or hazard, with it too.
     */
    static final int NO_POINT = -1979;

    // scratch list reused by computeMerged
    public static final Vector scratch = new Vector();

    public WallTracker()
    {
        lastX = lastY = NO_POINT;
    }

    /** Adds the four edges of the given box as rects. */
    public final void addBorder(final int left, final int top, final int right, final int bottom)
    {
        // The order is left, top, right, bottom; sumOuterArea and contains skip exactly these
        // first four entries.
        rects.addElement(new Rect(left, top, left, bottom));
        rects.addElement(new Rect(left, top, right, top));
        rects.addElement(new Rect(right, top, right, bottom));
        rects.addElement(new Rect(left, bottom, right, bottom));
    }


    /** Sum of the areas of all rects in the list. */
    public static int totalArea(final Vector rects)
    {
        int areaSum = 0;
        int k=0,kx=rects.size();
        while(k<kx) areaSum += ((Rect)rects.elementAt(k++)).area();
        return areaSum;
    }

    /** Copies every vertical segment of in to out, with state 0. */
    private static final void collectVertical(final Vector in, final Vector out)
    {
        int k=in.size();
        for(int c=0;c<k;c++)
        {
            Segment s = (Segment)in.elementAt(c);
            if (s.x1==s.x2) out.addElement(new Segment(s.x1, s.y1, s.x2, s.y2, 0));
        }
    }

    /** Bubble-sorts the segments by x1. */
    private static final void sortByX(final Vector m)
    {
        int k=m.size();
        for(int e=0;e<k;e++)
            for(int n=0;n<k-1;n++)
            {
                Segment p=(Segment)m.elementAt(n),
                        q=(Segment)m.elementAt(n+1);

                if (p.x1>q.x1)
                {
                    m.setElementAt(q,n);
                    m.setElementAt(p,n+1);
                }
            }
    }

    /** Pairs each vertical segment with the nearest earlier one whose y-range overlaps,
        splitting off the non-overlapping parts, and adds the rect between the two to output. */
    private static final void splitOverlaps(final Vector output, final Vector vertical)
    {
        int k=vertical.size();
        for(int c=0;c<k;c++)
        {
            Segment S1 = (Segment)vertical.elementAt(c);

            // Scans earlier segments from nearest to farthest; sortByX puts them at smaller or
            // equal x, so the first overlap found is the closest wall to the left.
            for(int p=c-1;p>=0;--p)
            {
                {
                    Segment S2 = (Segment)vertical.elementAt(p);

                    // S1 lies within S2's y-range
                    if (S1.y1>=S2.y1 && S1.y2<=S2.y2)
                    {
                        // A left partner that was itself already paired is still matched for the
                        // break, but no rect is added.
                        if (S2.state != 2)
                        {
                            output.addElement(new Rect(S2.x1, S1.y1, S1.x2, S1.y2));
                            S1.state=2;
                        }
                        break;
                    }
                    else
                    // S1 starts above S2 and ends within it
                    if (S1.y1<S2.y1 && S1.y2>S2.y1 && S1.y2<=S2.y2)
                    {
                        // The part of S1 above S2 is inserted right after S1 so the outer loop
                        // processes it next; k is refreshed because the list grew.
                        vertical.insertElementAt(new Segment(S1.x1, S1.y1, S1.x1, S2.y1, S1.state), c+1);k=vertical.size();
                            S1.y1=S2.y1;
                        if (S2.state != 2)
                        {
                            output.addElement(new Rect(S2.x1, S2.y1, S1.x2, S1.y2));
                            S1.state=2;
                        }
                        break;
                    }
                    else
                    // S1 starts within S2 and ends below it
                    if (S1.y1>=S2.y1 && S1.y1<S2.y2 && S1.y2>S2.y2)
                    {
                        vertical.insertElementAt(new Segment(S1.x1, S2.y2, S1.x2, S1.y2, S1.state), c+1);k=vertical.size();
                        S1.y2 = S2.y2;
                        if (S2.state != 2)
                        {
                            output.addElement(new Rect(S2.x1, S1.y1, S1.x2, S2.y2));
                            S1.state=2;
                        }
                        break;
                    }
                    else
                    // S1 encloses S2's y-range
                    if (S1.y1<S2.y1 && S1.y2>S2.y2)
                    {
                        // Both pieces are inserted at c+1, so the lower piece ends up before the
                        // upper one; k is refreshed after the second insert.
                        vertical.insertElementAt(new Segment(S1.x1, S1.y1, S1.x2, S2.y1, S1.state), c+1);
                        vertical.insertElementAt(new Segment(S1.x1, S2.y2, S1.x2, S1.y2, S1.state), c+1);k=vertical.size();
                        S1.y1 = S2.y1;
                        S1.y2 = S2.y2;
                        if (S2.state != 2)
                        {
                            output.addElement(new Rect(S2.x1, S2.y1, S1.x2, S2.y2));
                            S1.state=2;
                        }
                        break;
                    }
                }
            }
        }
    }


    /** Appends copies of the given rects to this tracker's rects. */
    public final void copyRects(final Vector source)
    {
        // put a copy of each given rect into the tracker's rects

        Rect copy, rect;
        final int count=source.size();
        for(int k=0;k<count;k++)
        {
            // copy of rect
            rect=(Rect)(source.elementAt(k));

            copy = new Rect( rect.left,
                             rect.top,
                             rect.right,
                             rect.bottom );
            rects.addElement(copy);
        }
    }

    /** Fills output with the rects enclosed by the vertical segments of outline. */
    public static Vector computeMerged(final Vector outline, final Vector output)
    {
        // Output and scratch are cleared first, so results never accumulate across calls.
        output.removeAllElements();

        scratch.removeAllElements();

        collectVertical(outline, scratch);

        sortByX(scratch);

        splitOverlaps(output, scratch);

        return output;
    }

    /** true if at least one rect in the given list contains (X,Y) */
    public static boolean containsPoint(final Vector rects, final int X, final int Y)
    {
        int k,kx=rects.size();
        for(k=0;k<kx;k++)
            if (((Rect)rects.elementAt(k)).contains(X,Y)) return(true);
        return false;
    }

    /** Clears the rects and the last cursor position. */
    public final void reset() { lastX = lastY = NO_POINT; rects.removeAllElements(); }

    /** Sum of the areas of the rects after the four border rects. */
    public final int sumOuterArea()
    {
        int k=rects.size(), areaSum=0;
        // Starts at 4 to skip the border rects added by addBorder.
        for(int c=4;c<k;c++)
            areaSum += ((Rect)rects.elementAt(c)).area();
        return areaSum;
    }

    /** true if at least one rect after the four border rects contains (X,Y) */
    public final boolean contains(final int X, final int Y)
    {
        int k=rects.size();
        for(int c=4;c<k;c++)
            if (((Rect)rects.elementAt(c)).contains(X,Y)) return true;
        return false;
    }

    /** true if point (X,Y) is inside any rect, border rects included */
    private boolean insideAnyRect(final int X, final int Y)
    {
        Rect R;
        int k=rects.size();
        for(int c=0;c<k;c++)
        {
            R = (Rect)rects.elementAt(c);
            // Inclusive on all four edges, so a point on a border line counts as inside.
            if (X >= R.left && X <= R.right && Y >= R.top && Y <= R.bottom)
                return true;
        }
        return false;
    }

    /** Moves the tracked cursor to (X,Y). On a straight move the path is stepped to find
        where it crosses the rects' edge; returns 1, 0 or -1 accordingly. */
    public final int moveCursor(final int X, final int Y)
    {
        final int ret = insideAnyRect(X, Y) ? 1 : 0;

        // The first move after reset, or a move to the same point, only records the position.
        if (lastX == NO_POINT || lastY == NO_POINT || (lastX == X && lastY == Y)) {
	        lastX = X; lastY = Y; return ret;
        }

        int i;
        final int dx = Math.abs(lastX - X);
        final int dy = Math.abs(lastY - Y);
        // Offset from (X,Y) back to one pixel short of the previous position: lastX=10, X=4 gives
        // dx=6 and xi=5, so X+xi=9.
        final int xi = dx==0 ? 0 : (dx-1)*(lastX-X < 0 ? -1 : 1);
        final int yi = dy==0 ? 0 : (dy-1)*(lastY-Y < 0 ? -1 : 1);
        // Inside-state of the point just after the previous position, used as the reference while
        // stepping.
        final boolean startInside = insideAnyRect(X + xi, Y + yi);

        // entered from outside
        if (ret==1 && !insideAnyRect(lastX, lastY) && startInside) {
        	lastX = X + xi;
        	lastY = Y + yi;
        	return -1;
        }

        //
        // horizontal move: step from the previous position towards (X,Y)
        //
        if (yi==0) {
	        // Steps from one pixel past the previous position towards X and stops at the first
	        // pixel whose inside-state differs from startInside.
	        for(i=1;i<dx;i++) {
	            lastX = X + xi + i*(xi > 0 ? -1 : 1);
	            lastY = Y;
	            if (startInside != insideAnyRect(lastX, lastY)) {
                    // Entering the walled area: the cursor stays on the first inside pixel.
                    if (!startInside) return -1;
                    // Leaving it: one pixel back, onto the last inside pixel, the edge.
                    lastX += (xi<0 ? -1 : 1);
                    return 1;
	            }
            }
        }
        
        // vertical move
        if (xi==0) {
	        for(i=1;i<dy;i++) {
	            lastX = X;
	            lastY = Y + yi + i*(yi > 0 ? -1 : 1);
	            if (startInside != insideAnyRect(lastX, lastY)) {
                    if (!startInside) return -1;
                    lastY += (yi<0 ? -1 : 1);
                    return 1;
	            }
            }
        }

        lastX = X; lastY = Y;
        return ret;
    }

}
