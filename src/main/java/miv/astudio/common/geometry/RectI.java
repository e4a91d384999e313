/*
 * Mutable integer rectangle stored as origin plus size, with half-open edges: contains and
 * intersects treat x + width and y + height as just outside. It offers overlap, containment,
 * growth and centre helpers, and converts to the Android Rect, which takes right and bottom edges
 * instead of a size.
 */
package miv.astudio.common.geometry;

import android.graphics.Rect;

public class RectI {
    public int x;
    public int y;
    public int width;
    public int height;

    public RectI(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public RectI() {
    }

    public RectI(RectI rect) {
        this.x = rect.x;
        this.y = rect.y;
        this.width = rect.width;
        this.height = rect.height;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RectI))
            return false;
        RectI rect = (RectI) obj;

        return this.x == rect.x && this.y == rect.y && width == rect.width && height == rect.height;
    }

    public RectI intersect(RectI rect) {
        int x1 = Math.max(this.x, rect.x);
        int y1 = Math.max(this.y, rect.y);
        int x2 = Math.min(this.x + this.width, rect.x + rect.width);
        int y2 = Math.min(this.y + this.height, rect.y + rect.height);
        // No overlap gives a non-positive width or height rather than an empty rectangle; e.g.
        // (0,0,2,2) with (5,5,1,1) yields (5,5,-3,-3), so check exists() on the result.
        return new RectI(x1, y1, x2 - x1, y2 - y1);
    }

    @Override
    public String toString() {
        return "RectI{" +
                "x=" + x +
                ", y=" + y +
                ", width=" + width +
                ", height=" + height +
                '}';
    }

    /**
     * Moves each edge outward, so width grows by twice dx; negative values shrink the rectangle.
     */
    void grow(int dx, int dy) {
        this.x -= dx;
        this.y -= dy;
        this.width += dx * 2;
        this.height += dy * 2;
    }

    boolean intersects(RectI rc) {
        if (this.x < rc.x + rc.width && rc.x < this.x + this.width && this.y < rc.y + rc.height && rc.y < this.y + this.height)
            return true;
        return false;
    }

    public boolean contains(int x, int y) {
        if (x >= this.x && x < this.x + width) {
            if (y >= this.y && y < this.y + height)
                return true;
        }
        return false;
    }

    public int getCenterX() {
        // Integer division truncates, so width 5 at x 0 gives centre 2.
        return x + width / 2;
    }

    public int getCenterY() {
        return y + height / 2;
    }

    public Rect getRect() {
        return new Rect(x, y, x + width, y + height);
    }

    public boolean exists() {
        return width > 0 && height > 0;
    }

    public boolean isSize(Size size) {
        return (width == size.getWidth() && height == size.getHeight());
    }
}
