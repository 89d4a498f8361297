/**
 * A point on the 208 by 208 screen.
 */
public final class Point {

    public int x, y;

    public Point() {
    }

    public Point(final int x, final int y) {
        this.x = x;
        this.y = y;
    }
}
