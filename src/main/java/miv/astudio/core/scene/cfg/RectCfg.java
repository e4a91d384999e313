/*
 * A rectangle in normalized units where 65536 spans the whole composite, converted to pixels for a
 * given composite size. getRectI also flips the vertical axis: y counts from the bottom, so the
 * pixel top is the composite height scaled by 65536 minus (y+h).
 */
package miv.astudio.core.scene.cfg;

import miv.astudio.common.Dupable;
import miv.astudio.common.geometry.RectI;
import miv.astudio.common.geometry.Size;

public class RectCfg implements Dupable {
    public static final int MAX_SIZE = 65536;
    /**
     * 65536 / 2^4 = 4096, a sixteenth of the full span.
     */
    public static int MIN_SIZE = (int) (MAX_SIZE / Math.pow(2, 4));
    public int x;
    public int y;
    public int w;
    public int h;

    public RectCfg(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public RectCfg() {
    }

    public RectCfg set(RectCfg o) {
        x = o.x;
        y = o.y;
        w = o.w;
        h = o.h;
        return this;
    }

    public RectI getRectI(int compositeW, int compositeH) {
        // Example on a 1920x1080 composite with x=0, y=0, w=h=32768: RectI(0, 540, 960, 540), the
        // bottom-left quarter.
        return new RectI(x * compositeW / MAX_SIZE, (MAX_SIZE - y - h) * compositeH / MAX_SIZE,
                compositeW * w / MAX_SIZE, compositeH * h / MAX_SIZE);

    }

    public Size getSize(int compositeW, int compositeH) {
        return new Size(compositeW * w / MAX_SIZE, compositeH * h / MAX_SIZE);
    }

    public float getAspectRatio(int compositeW, int compositeH) {
        // Each side is truncated to whole pixels before the division, so the ratio is that of the
        // pixel sizes that getSize returns.
        return (float) (compositeW * w / MAX_SIZE) / (float) (compositeH * h / MAX_SIZE);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RectCfg)) return false;
        RectCfg o = (RectCfg) obj;
        return o.x == x && o.y == y && o.w == w && o.h == h;
    }

    public String toString() {
        return x + "x" + y + " - " + w + "x" + h;
    }

    public RectCfg dup() {
        return new RectCfg().set(this);
    }
}
