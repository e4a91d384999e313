package miv.astudio.common.geometry;

/**
 * Float rectangle given as x, y, width, height.
 */
public class RectF {
    public float x;
    public float y;
    public float width;
    public float height;

    public RectF(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Integer pixels of the same (full resolution) coordinates, each edge rounded to the nearest
     * multiple of scale, so a region decoded with inSampleSize scale covers whole samples.
     */
    public RectI toRectI(int scale) {
        if (scale < 1) scale = 1;
        int x1 = Math.round(x / scale) * scale;
        int y1 = Math.round(y / scale) * scale;
        int x2 = Math.round((x + width) / scale) * scale;
        int y2 = Math.round((y + height) / scale) * scale;
        return new RectI(x1, y1, x2 - x1, y2 - y1);
    }

    @Override
    public String toString() {
        return "RectF{" +
                "x=" + x +
                ", y=" + y +
                ", width=" + width +
                ", height=" + height +
                '}';
    }
}
