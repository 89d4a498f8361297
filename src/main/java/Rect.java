/**
 * A rectangle given by its edge coordinates. Every edge belongs to the rectangle: a rectangle from
 * x 0 to x 100 covers the pixel columns 0 to 100, so contains and intersects count points and
 * rectangles that only touch an edge. width, height and area are the geometric ones, right - left
 * and so on, so rectangles that share an edge add up to the area of their union.
 */
public final class Rect {

    public int left, top, right, bottom;

    public Rect(final int left, final int top, final int right, final int bottom) {
        set(left, top, right, bottom);
    }

    public void set(final int left, final int top, final int right, final int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int width() {
        return right - left;
    }

    public int height() {
        return bottom - top;
    }

    public int area() {
        return width() * height();
    }

    public boolean contains(final int x, final int y) {
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    public boolean intersects(final Rect r) {
        return r.left <= right && left <= r.right && r.top <= bottom && top <= r.bottom;
    }
}
