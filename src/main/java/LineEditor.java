import java.util.Vector;

import javax.microedition.lcdui.Graphics;

//
//  LineEditor : keeps the outline lines and the path being drawn across them.
//
public final class LineEditor {

    // the path currently being drawn
    private final Vector segments = new Vector();

    // lines of the outline
    private final Vector lines = new Vector();

    public boolean enabled = false;
    public boolean highlighted = false;


    //
    // orients horizontal segments left to right and vertical ones top to bottom
    //
    private static void normalizeSegments(final Vector v)
    {
        int k=v.size();
        for(int c=0;c<k;c++)
        {
            Segment p = (Segment)v.elementAt(c);
            if (p.y1==p.y2 && p.x1>p.x2) {
                final int t=p.x1;
                p.x1=p.x2;p.x2=t;
            }
            if (p.x1==p.x2 && p.y1>p.y2) {
                final int t=p.y1;
                p.y1=p.y2;p.y2=t;
            }
        }
    }

    /** Reverses the order of the elements. */
    private static void reverse(final Vector v)
    {
       int k=v.size();
       for(int c=0;c<k;c++)
       {
            // Each pass moves the last element to position c; after k passes the order is
            // reversed, e.g. [a,b,c] becomes [c,a,b] and then [c,b,a].
            Segment s=(Segment)v.lastElement();
            v.removeElement(s);
            v.insertElementAt(s,c);
       }
    }

    /* start and end points of the drawn path */
    private Point startPoint = new Point(), endPoint = new Point();

    // point returned by firstPoint and findSnapPoint
    private Point resultPoint = new Point();

    public final void addOutline(final int x1, final int y1, final int x2, final int y2)
    {
        // top
        lines.addElement(new Segment(x1, y1, x2, y1, 0));
        // right
        lines.addElement(new Segment(x2, y1, x2, y2, 0));
        // bottom
        lines.addElement(new Segment(x2, y2, x1, y2, 0));
        // left
        lines.addElement(new Segment(x1, y2, x1, y1, 0));
    }

    /** Appends copies of the given segments to lines, each oriented to continue from the previous one's end. */
    public final void loadSegments(final Vector v)
    {
        int k, x1, y1;
        x1=y1=0;
        final int nSeg=v.size();
        for(int c=0;c<nSeg;c++)
        {
            Segment S = new Segment( (Segment)(v.elementAt(c)) );

            // Each copy is flipped when needed so that its start matches the previous end, making
            // the lines one continuous chain.
            if (c>0 && (x1!=S.x1 || y1!=S.y1))
            {
                // inverse
                k=S.x1; S.x1=S.x2; S.x2=k; k=S.y1; S.y1=S.y2; S.y2=k;
            }

            // for the 2nd segment, the 1st one may be inverted
            if (c==1 && (x1!=S.x1 || y1!=S.y1))
            {
                Segment p = ((Segment)(lines.elementAt(0)));

                // Flips the stored first line so that its end x2,y2 can join this segment.
                k = p.x1; p.x1      = p.x2; p.x2=k;
                    k = p.y1; p.y1      = p.y2; p.y2=k;

               // still not joined: invert this one
               if (p.x2!=S.x1 || p.y2!=S.y1) {
                    // inverse
                    k=S.x1; S.x1=S.x2; S.x2=k;
                    k=S.y1; S.y1=S.y2; S.y2=k;
               }
            }

            lines.addElement(S);

            x1=S.x2; y1=S.y2;
        }
    }

    // sets the start (which==1) or end (which==2) point of the path
    public final void setPoint(final int which, final int x, final int y)
    {
        if (which==1) {
            startPoint.x=x;
            startPoint.y=y;
            return;
        }

        if (which==2)
        {
            endPoint.x=x;
            endPoint.y=y;

            if (segments.size()==0) {
                // set first
                segments.addElement(new Segment( startPoint.x, startPoint.y,
                                            endPoint.x, endPoint.y,
                                            0 ));
            } else {

                //
                // move the end of the last segment
                //
                Segment p = (Segment)segments.lastElement();
                p.x2=endPoint.x;
                p.y2=endPoint.y;
            }
            return;
        }
    }

    // true if (x,y) lies on any path segment except the last one
    public final boolean hitsSegment(final int x, final int y)
    {
        // The last segment is left out because it is the one still being drawn and always touches
        // the cursor.
        int k=segments.size()-1;
        for(int c=0;c<k;c++)
        {
            Segment p = ((Segment)(segments.elementAt(c)));
            if (p.containsPoint(x, y)) return true; // hit
        }
        return false;
    }

    /** Ends the last path segment at (x,y) and starts a new zero-length one there. */
    public final void continueLine(final int x, final int y)
    {
        // While disabled, path edits are ignored.
        if (!enabled) return;

        if (segments.size() > 0) {
            // edit the end point of the last Segment in the list
            Segment S = ((Segment)(segments.lastElement()));
            S.x2 = x;
            S.y2 = y;

            // Create a new zero-length Segment at the end of the list
            segments.addElement(new Segment(x, y, x, y, 0));
        }
    }

    /** Moves the end of the last path segment to (x,y), starting the path if empty. */
    public final void endLine(final int x, final int y)
    {
        if (!enabled) return;

        if (segments.size()==0) {
            // first segment, from the start point
            Segment S = new Segment( startPoint.x, startPoint.y,
                                                 x, y, 0 );
            segments.addElement(S);
            return;
        }

        Segment S = ((Segment)(segments.lastElement()));
        S.x2 = x;
        S.y2 = y;
    }

    /**
      Splits the lines at the start and end points of the path. If the end point
      comes first along the lines, the two points are swapped and the path reversed.
      */
    private void splitAtPoints()
    {
        // found the two points in the path
        boolean startFound = false;
        int startNdx = 0;
        boolean endFound = false;
        int endNdx = 0;

        for(int c=0;c<lines.size();c++)
        {
            Segment t = (Segment)(lines.elementAt(c));

            // start point on this line
            if (startFound==false &&
               ( ((t.x1==t.x2) && (t.x1==startPoint.x) &&
                  ((startPoint.y>=t.y1 && startPoint.y<=t.y2) ||
                   (startPoint.y>=t.y2 && startPoint.y<=t.y1) ))
                 ||
                 ((t.y1==t.y2) && (t.y1==startPoint.y) &&
                  ((startPoint.x>=t.x1 && startPoint.x<=t.x2) ||
                   (startPoint.x>=t.x2 && startPoint.x<=t.x1))) )
               )
            {
                startNdx = c;

                // start point strictly inside the line: split it
                if ( ((t.x1==t.x2) && (t.x1==startPoint.x) && ((startPoint.y > t.y1 && startPoint.y < t.y2) ||
                    (startPoint.y > t.y2 && startPoint.y < t.y1))) ||
                   ((t.y1==t.y2) && (t.y1==startPoint.y) &&
                    ((startPoint.x > t.x1 && startPoint.x < t.x2) ||
                     (startPoint.x > t.x2 && startPoint.x < t.x1))) )
                {
                    // The tail of t past the start point becomes a new line inserted right after
                    // it, so the chain stays in order and the point becomes a line end.
                    Segment S = new Segment(startPoint.x, startPoint.y, t.x2, t.y2, 0);
                    lines.insertElementAt(S, c+1);
                    t.x2 = startPoint.x;
                    t.y2 = startPoint.y;
                }
                startFound = true;
            }

            // the end point--
            if (endFound==false &&
               ( ((t.x1==t.x2) && (t.x1==endPoint.x) &&
                  ((endPoint.y>=t.y1 && endPoint.y<=t.y2) ||
                   (endPoint.y>=t.y2 && endPoint.y<=t.y1)) )
                 ||
                 ((t.y1==t.y2) && (t.y1==endPoint.y) &&
                  ((endPoint.x>=t.x1 && endPoint.x<=t.x2) ||
                   (endPoint.x>=t.x2 && endPoint.x<=t.x1))) ) )
            {
                endNdx = c;
                // end point strictly inside the line: split it
                if ( ((t.x1==t.x2) && (t.x1==endPoint.x) &&
                  ((endPoint.y > t.y1 && endPoint.y < t.y2) || (endPoint.y > t.y2 && endPoint.y < t.y1)))
                       ||
                  ((t.y1==t.y2) && (t.y1==endPoint.y) &&
                   ((endPoint.x > t.x1 && endPoint.x < t.x2) ||
                    (endPoint.x > t.x2 && endPoint.x < t.x1))) )
                {
                    Segment sN = new Segment(endPoint.x, endPoint.y, t.x2, t.y2, 0);
                    lines.insertElementAt(sN, c+1);
                    t.x2 = endPoint.x;
                    t.y2 = endPoint.y;
                }
                endFound = true;
            }

            // Both points are found: if the end point came first, the points are swapped and the
            // path reversed so that the start precedes the end along the lines.
            if (startFound==true && endFound==true)
            {
                if (startNdx < endNdx) break;

                // exchange them
                Point v = new Point(startPoint.x, startPoint.y);
                startPoint = endPoint;
                endPoint = v;

                reverse(segments);
                break;
            }
        }
    }


    // lines up to the start point, the path, then the lines after the end point
    private Vector buildFirstPath(final Vector first)
    {
        Segment S;
        int c,e,k;

        first.removeAllElements();

        k=lines.size();
        for(c=0;c<k;c++)
        {
            S = (Segment)(lines.elementAt(c));
            first.addElement(S);

            // Relies on splitAtPoints, which makes the start point the end of some line.
            if (S.x2 == startPoint.x && S.y2 == startPoint.y) break;
        }

        // the path
        e = segments.size();
        for(c=0;c<e;c++) first.addElement(segments.elementAt(c));

        // find the line ending at the end point
        c=0;
        while(c<k)
        {
            S = (Segment)lines.elementAt(c);
            if (S.x2 == endPoint.x && S.y2 == endPoint.y)
                break;
            c++;
        }

        // the remaining lines
        c++;
        while(c<k) first.addElement(lines.elementAt(c++));

        return first;
    }

    // lines from the start point to the end point, then the path reversed
    private Vector buildSecondPath(final Vector second)
    {
        Segment S;
        int c,k;

        second.removeAllElements();

        k=lines.size();

        // find the line ending at the start point
        c=0;
        while(c<k)
        {
            S = (Segment)lines.elementAt(c);
            if (S.x2 == startPoint.x && S.y2 == startPoint.y)
                break;
            c++;
        }

        // Starts with the line after the one ending at the start point; when none matches, c
        // starts past the list and no lines are added.
        for(c++; c<k; c++)
        {
            S = (Segment)lines.elementAt(c);
            second.addElement(S);

            if (S.x2 == endPoint.x && S.y2 == endPoint.y) break;
        }

        // the path, last segment first
        k=segments.size();
        // The path is reversed so that it returns from the end point back to the start, closing
        // the outline.
        for(--k; k>=0; k--) second.addElement(segments.elementAt(k));

        return second;
    }


    /* Splits the outline along the drawn path into the two outlines first and second. */
    public final void buildRegions(final Vector first,final Vector second)
    {
        // The split must come first, because both builders look for lines ending exactly at the
        // start and end points.
        splitAtPoints();
        buildFirstPath(first);
        buildSecondPath(second);

        normalizeSegments(first);
        normalizeSegments(second);
    }


    /* Clears the path and the lines. */
    public final void clearAll() { clearLines(); lines.removeAllElements(); }

    /** Clears the path and resets the flags. */
    public final void clearLines()
    {
        segments.removeAllElements();

        enabled = false;
        highlighted = false;
    }

    // whether the first line touching the rect is horizontal
    public final boolean touchingLineIsHorizontal(final Rect rect)
    {
        Segment seg;
        final int k = lines.size();
        for(int c=0;c<k;c++) {
            if ((seg = ((Segment)lines.elementAt(c))).intersects(rect))
                return seg.isHorizontal();
        }
        return false;
    }

    // true if (x,y) lies on any path segment
    public final boolean isOnLine(int x, int y)
    {
        int k=segments.size();
        for(int c=0;c<k;c++)
            if (((Segment)segments.elementAt(c)).containsPoint(x, y))
                return true;
        return false;
    }


    /** Number of lines touching the rect. */
    public final int countCrossings(final Rect rect)
    {
        int nCrossing = 0;

        int k=lines.size();
        for(int c=0;c<k;c++) {
            if (((Segment)lines.elementAt(c)).intersects(rect))
                nCrossing++;
        }
        return nCrossing;
    }

    // start of the path, or null if there is none
    public final Point firstPoint()
    {
       if (segments.size() > 0) {
            Segment ptSegFirst = (Segment)segments.elementAt(0);
            // The same Point object is returned on every call, so it is overwritten by the next
            // call to this method or to findSnapPoint.
            resultPoint.x = ptSegFirst.x1;
            resultPoint.y = ptSegFirst.y1;
            return resultPoint;
       } else
            return null;
    }

    /* Finds the farthest point, up to nPixTo pixels ahead along a path segment
       containing (x,y), that still lies on that segment.
       @param x        x coordinate
       @param y        y coordinate
       @param nPixTo   maximum distance in pixels
       @return the point found, or (x,y)
      */
    public final Point findSnapPoint(int x, int y, int nPixTo)
    {
        Segment s; int k;
        resultPoint.x = x;
        resultPoint.y = y;

        k = segments.size();

        // newest segments first
        for(int c=k-1; c>=0; c--)
        {
            s = (Segment)segments.elementAt(c);
            if (s.containsPoint(x, y))
            {
                // Each segment's search starts from (x,y), whatever an earlier one left.
                resultPoint.x = x;
                resultPoint.y = y;
                if (s.isHorizontal()) {

                    // Tries the farthest distance first and returns the first candidate still on
                    // the segment.
                    for(k=nPixTo; k>0; k--) {
                       resultPoint.x = x + k*(s.x1 < s.x2 ? 1 : -1);

                       if (s.containsPoint(resultPoint.x, resultPoint.y))
                           return resultPoint;
                       }

                } else {

                    for(k=nPixTo; k>0; k--) {
                       resultPoint.y = y + k*(s.y1 < s.y2 ? 1 : -1);

                       if (s.containsPoint(resultPoint.x, resultPoint.y))
                           return resultPoint;
                       }
                }
            }
        }
        // Restored because the failed search loops left one coordinate changed.
        resultPoint.x = x;
        resultPoint.y = y;
        return resultPoint;
    }

    // draws the lines, solid then dotted on top
    public final void paintLines(final Graphics g)
    {
        Segment s;
        int k=lines.size();
        for(int c=0;c<k;c++)
        {
            s = ((Segment)lines.elementAt(c));
            g.setColor(0xD14900);
            g.drawLine(s.x1,s.y1,s.x2,s.y2);
            g.setColor(0xFDA95D);
            // The dotted pass in the lighter colour is drawn over the solid line; the stroke is
            // reset to SOLID for the next line.
            g.setStrokeStyle(Graphics.DOTTED);
            g.drawLine(s.x1,s.y1,s.x2,s.y2);
            g.setStrokeStyle(Graphics.SOLID);
        }
    }

    // draws the path, in the highlight colour if highlighted
    public final void paintPath(final Graphics g)
    {
        // When not highlighted, the colour currently set on g is used.
        if (highlighted) g.setColor(0xCE2913);
        final int k=segments.size();
        for(int c=0;c<k;c++)
        {
            Segment seg = (Segment)segments.elementAt(c);
            g.drawLine(seg.x1,seg.y1,seg.x2,seg.y2);
        }
        g.setStrokeStyle(Graphics.SOLID);
    }

} // end class LineEditor
