/*
 * Crop and zoom settings: an offset cropX/cropY and a zoom scale in hundredths, so MULT 100 means
 * 1x and getScale clamps the result to 100..10000. With fit set, the stored scale is first raised
 * to a minimum taken from the frame's aspect ratio. getScaleOrig returns that stored-or-minimum
 * value. getScale also multiplies it by the ratio to give the effective zoom. dup, set and equals
 * all cover the same four fields.
 */
package miv.astudio.core.scene.cfg;

import miv.astudio.common.Dupable;

public class CropCfg implements Dupable<CropCfg> {

    public static final int MAX = 10000;
    public static final int MULT = 100;

    public boolean fit; //posibilita vybrat minimum +1px kvuli zaokrouhleni
    public int cropX;
    public int cropY;
    private int scale; //% MULT

    private CropCfg(int cropX, int cropY, int scale) {
        this.cropX = cropX;
        this.cropY = cropY;
        this.scale = scale;
    }

    public CropCfg() {
        clear();
    }

    public int getScaleOrig(float w, float h) {
        if (fit) {
            int min = getMinScaleOrig(w, h);
            if (scale < min) return min;
        }
        return scale;
    }

    public int getScale(float w, float h) {
        int s = scale;
        if (fit) {
            int min = getMinScaleOrig(w, h);
            if (s < min) s = min;

            float k = calcK(w, h);

            // Example for a 1920x1080 frame: k = 1.7778 and the minimum is (int)(100/1.7778) = 56,
            // so a stored 100 becomes ceil(100*1.7778+1) = 179.
            s = (int) Math.ceil(s * k + 1);//+1..kvuli ceni nejakeho nepresneho pixelu
        }
        if (s < MULT) s = MULT;
        if (s > MAX) s = MAX;
        return s;
    }

    private static float calcK(float w, float h) {
        // Divides the longer side by the shorter, so k is at least 1 whichever orientation the
        // frame has.
        float k = h > w ? h / w : w / h;//abych nemel s cim pracovat do minusu
        return k;
    }

    private static int getMinScaleOrig(float w, float h) {
        float k = calcK(w, h);
        return (int) (MULT / k);
    }

    public void setScale(int scale) {
        // Values below 1 are raised to 1 here; getScale still lifts its result to at least MULT.
        if (scale < 1) scale = 1;
        this.scale = scale;
    }

    public void clear() {
        cropX = 0;
        cropY = 0;
        // Resets offset and scale only; the fit flag keeps its value.
        scale = MULT;
    }

    public boolean isClear() {
        return cropX == 0 && cropY == 0 && scale == MULT;
    }

    public String toString() {
        return cropX + "x" + cropY + " - " + scale;
    }

    public CropCfg dup() {
        CropCfg r = new CropCfg(cropX, cropY, scale);
        r.fit = fit;
        return r;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CropCfg)) return false;
        CropCfg o = (CropCfg) obj;
        return o.fit == fit && o.cropX == cropX && o.cropY == cropY && o.scale == scale;
    }

    public void set(CropCfg o) {
        cropX = o.cropX;
        cropY = o.cropY;
        scale = o.scale;
        fit = o.fit;
    }
}
