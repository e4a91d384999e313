/*
 * Static geometry helpers that turn a layer's crop settings into pan limits, crop rectangles, draw
 * rectangles and texture matrices. Positions and offsets use a 16-bit fixed-point space where
 * 65536 spans the full extent and 32768 is the centre, while the crop scale comes from
 * CropCfg.getScale as a percentage. calcScale and calcScroll change a CropCfg in place as the view
 * is zoomed or dragged. getCropRectangle later reads those cropX/cropY offsets to pick source
 * pixels, and getCropMatrix turns that rectangle into a texture transform through
 * createCropMatrix. calcDrawRect, calcCropSize and doubleClickTranslateCoord handle output
 * letterboxing, sizing and mapping a tapped point.
 */
package miv.astudio.modules.sources;

import android.graphics.Matrix;
import android.graphics.Point;

import miv.astudio.common.geometry.RectF;
import miv.astudio.common.geometry.RectI;
import miv.astudio.common.geometry.Size;
import miv.astudio.core.gl.webrtc.RendererCommon;
import miv.astudio.core.scene.cfg.CropCfg;
import miv.astudio.core.scene.cfg.LayerCfg;
import miv.astudio.core.scene.cfg.RectCfg;
import miv.astudio.modules.sources.frame.FrameBuffer;

public class SourceViewMath {

    /**
     * The old scale is read before it is overwritten so the change can pull the view toward
     * center; with a null center the scroll is only re-clamped to the new limits. Example:
     * startScale 100, newScale 150 and center.x 49152 give dx = (49152 - 32768) * 0.5 = 8192.
     */
    public static void calcScale(LayerCfg layerCfg, CropCfg cropCfg, int newScale, float sceneRatio, int sceneWidth, int sceneHeight, Point center) {
        int startScale = cropCfg.getScale(layerCfg.getRectCfg().getAspectRatio(sceneWidth, sceneHeight), sceneRatio);
        cropCfg.setScale(newScale);

        if(center == null) {
            calcScroll(cropCfg, sceneRatio, 0, 0, layerCfg, sceneWidth, sceneHeight);
            return;
        }
        float scaleChange = newScale - startScale;
        calcScroll(cropCfg, sceneRatio, (int)((center.x - 32768f) * (scaleChange/100)), (int)((center.y - 32768f) * (scaleChange/100)), layerCfg, sceneWidth, sceneHeight);
    }

    /**
     * Adds dx/dy to the crop offsets, then clamps each to plus or minus 32768 times that axis's
     * overflow, and zeroes an axis that has no overflow. The overflow is the scale minus the
     * layer-to-scene ratio on the wider axis and the scale minus 1 on the other. Example: equal
     * ratios at scale 150 give xMax = yMax = 0.5, so cropX stays within -16384..16384.
     */
    public static void calcScroll(CropCfg cropCfg, float sceneRatio, int dx, int dy, LayerCfg layerCfg, int sceneWidth, int sceneHeight) {
        RectCfg rectCfg = layerCfg.getRectCfg();
        float rectRatio = rectCfg.getAspectRatio(sceneWidth, sceneHeight);
        float scale = cropCfg.getScale(rectRatio, sceneRatio) / 100f;
        float scaleW = rectRatio / sceneRatio;
        float scaleH = sceneRatio / rectRatio;
        float xMax, yMax;

        if(rectRatio >= sceneRatio) {
            xMax = scale - scaleW;
            xMax = (xMax > 0) ? xMax : 0;
            yMax = (scale > 1) ? scale - 1 : 0;
        } else {
            xMax = (scale > 1) ? scale - 1 : 0;
            yMax = scale - scaleH;
            yMax = (yMax > 0) ? yMax : 0;
        }

        if(xMax != 0) {
            // The pixel delta becomes fixed-point units relative to rectCfg.w, enlarged by scaleW
            // when the layer is wider than the scene.
            cropCfg.cropX += (int)((dx * 65536.0) * (scaleW < 1 ? 1 : scaleW) / rectCfg.w);
            if(cropCfg.cropX > 32768 * xMax) {
                cropCfg.cropX = (int)(32768 * xMax);
            }
            if(cropCfg.cropX < -32768 * xMax) {
                cropCfg.cropX = -(int)(32768 * xMax);
            }
        } else {
            cropCfg.cropX = 0;
        }

        if(yMax != 0) {
            cropCfg.cropY += (int)((dy * 65536.0) * (scaleH < 1 ? 1 : scaleH) / rectCfg.h);
            if(cropCfg.cropY > 32768 * yMax) {
                cropCfg.cropY = (int)(32768 * yMax);
            }
            if(cropCfg.cropY < -32768 * yMax) {
                cropCfg.cropY = -(int)(32768 * yMax);
            }
        } else {
            cropCfg.cropY = 0;
        }
    }

    /**
     * Shrinks and centres outputVideo in place to match the frame's aspect ratio. It is left
     * untouched when the ratios differ by under 0.005, or by under 0.1 when the source is smaller
     * than half the output in both dimensions. Example: a 1920x1080 frame in a 1000x1000 rect at y
     * 0 gives h2 = 562.5, so y becomes 218 and height becomes 562.
     */
    public static void calcDrawRect(FrameBuffer frameBuffer, final RectI outputVideo) {
        final float sourceRatio = (float)frameBuffer.getWidth() / frameBuffer.getHeight();
        final float outputRatio = (float)outputVideo.width / outputVideo.height;
        final double eps = 0.005;
        if(Math.abs(sourceRatio - outputRatio) < eps) {
            // ratios are practically equal, keep the whole rect
            return;
        }
        final double eps2 = 0.1;
        if(Math.abs(sourceRatio - outputRatio) < eps2 && frameBuffer.getWidth() < outputVideo.width / 2 && frameBuffer.getHeight() < outputVideo.height / 2) {
            // small source with a close ratio, keep the whole rect
            return;
        }
        if(sourceRatio > outputRatio) {
            // black top and bottom
            final float h2 = (float)(outputVideo.width / sourceRatio);
            final float hDiff = (float)(outputVideo.height - h2) / 2;
            final float maxY = outputVideo.y + hDiff;
            if(outputVideo.y < maxY) {
                outputVideo.y = (int)maxY;
            }
            if(h2 < outputVideo.height) {
                outputVideo.height = (int)h2;
            }
        } else {
            // black left and right
            final float w2 = (float)(outputVideo.height * sourceRatio);
            final float wDiff = (float)(outputVideo.width - w2) / 2;
            final float maxX = outputVideo.x + wDiff;
            if(outputVideo.x < maxX) {
                outputVideo.x = (int)maxX;
            }
            if(w2 < outputVideo.width) {
                outputVideo.width = (int)w2;
            }
        }
    }

    /**
     * Returns the size at which a width x height source fits a dw x dh target at the crop scale; a
     * null cropCfg counts as scale 1. When the scaled source overflows the target, the crop
     * region, limited to dw x dh, is returned instead. Example: 1920x1080 into 1000x1000 gives
     * 1000x562 at scale 1 and a 960x960 crop at scale 2. Each side is at least 1.
     */
    public static Size calcCropSize(CropCfg cropCfg, final int width, final int height, final int dw, final int dh) {
        float scale = 1;
        if(cropCfg != null) {
            scale = cropCfg.getScale((float) dw / (float) dh, (float) width / (float) height) / 100f;
        }
        float dw2 = width;
        float dh2;
        float cropW, cropH;
        final float ratio = (float) width / height;
        final float dstRatio = (float) dw / dh;
        if(ratio > dstRatio) {
            dh2 = dw * scale / ratio;
            if(!(dh2 < dh)) {
                cropW = width / scale;
                cropH = width / (dstRatio * scale);
                dw2 = dw;
                dh2 = dh;
            } else {
                if(dh2 > height) {
                    dw2 = (float) height * dw / dh2;
                    dh2 = height;
                } else {
                    dw2 = dw;
                }
                cropH = 0;
                cropW = 0;
            }
        } else {
            final float scaledW = dh * scale * ratio;
            if(!(scaledW < dw)) {
                cropW = dstRatio * height / scale;
                dh2 = dh;
                cropH = height / scale;
                dw2 = dw;
            } else if(!(scaledW > width)) {
                dw2 = scaledW;
                cropH = 0;
                cropW = 0;
                dh2 = dh;
            } else {
                dh2 = (float) width * dh / scaledW;
                cropH = 0;
                cropW = 0;
            }
        }
        // Only the overflow branches set a nonzero crop width, so cropW also serves as the flag
        // for returning the crop size.
        if(cropW != 0) {
            dw2 = (cropW > dw) ? dw : cropW;
            dh2 = (cropH > dh) ? dh : cropH;
        }
        dw2 = (dw2 < 1) ? 1 : dw2;
        dh2 = (dh2 < 1) ? 1 : dh2;

        return new Size((int)dw2, (int)dh2);
    }

    /**
     * Maps a point in layer space (0..65536 per axis) to the matching point of the source in the
     * same units, taking zoom and the current crop offset into account. It returns null when the
     * point falls in an empty band beside the content. The layer ratio treats rectCfg.w and
     * rectCfg.h as fractions of the scene scaled by 65536.
     */
    public static Point doubleClickTranslateCoord(LayerCfg layerCfg, float sceneRatio, int sceneWidth, int sceneHeight, Point point) {
        RectCfg rectCfg = layerCfg.getRectCfg();
        float layerRatio = (float) rectCfg.w * sceneWidth / 65536f / ((float) rectCfg.h * sceneHeight / 65536f);
        CropCfg cropCfg = layerCfg.getCropCfg();;
        float scale = 1;
        if(cropCfg != null) {
            scale = cropCfg.getScale(layerRatio, sceneRatio) / 100f;
        }
        float scaleW = 0, scaleH = 0;
        // scaleW and scaleH measure how far the content overflows the layer on each axis; 1 means
        // it just fits.
        if(sceneRatio > layerRatio) {
            scaleW = scale;
            scaleH = scale - (sceneRatio / layerRatio) + 1;
        } else {
            scaleW = scale - (layerRatio / sceneRatio) + 1;
            scaleH = scale;
        }

        float x = 0;
        if(scaleW > 1) {
            float fullW = scaleW * 65536f;
            x = ((fullW - 65536f) / 2 + (cropCfg == null ? 0 : cropCfg.cropX)) * 65536f / fullW + point.x / scaleW;
        } else {
            // With no overflow, the content fills a centred band of width k = 65536 / (2 -
            // scaleW). For scaleW 0.5, k is about 43691 and starts near 10923, and a tap at 32768
            // maps to 32768.
            float k = 65536f / (-(scaleW - 2));
            float startX = (65536f - k) / 2;
            if(point.x < startX || point.x > startX + k) {
                return null;
            }
            x = (point.x - startX) * 65536f / k;
        }

        float y = 0;
        if(scaleH > 1) {
            float fullH = scaleH * 65536f;
            y = ((fullH - 65536f) / 2 + (cropCfg == null ? 0 : cropCfg.cropY)) * 65536f / fullH + point.y / scaleH;
        } else {
            float k = 65536f / (-(scaleH - 2));
            float startY = (65536f - k) / 2;
            if(point.y < startY || point.y > startY + k) {
                return null;
            }
            y = (point.y - startY) * 65536f / k;
        }
        // The overflow branch has no bounds of its own, so both coordinates are clamped to
        // 0..65535.
        if(x < 0) {
            x = 0;
        }
        if(x > 65535f) {
            x = 65535f;
        }
        if(y < 0) {
            y = 0;
        }
        if(y > 65535f) {
            y = 65535f;
        }

        return new Point((int)x, (int)y);
    }

    /**
     * Computes the crop window in source pixels. Its size comes from the scale and the scene
     * ratio, capped to the source. Its position maps the cropX/cropY offset range, plus or minus
     * 32768 times the overflow, linearly onto 0..width - dw. An offset of 0 centres the window,
     * and an axis without overflow is always centred. Example: width 1920, dw 960, xMax 1 and
     * cropX -32768 put x at 0.
     */
    public static RectF getCropRectangle(CropCfg cropCfg, final int width, final int height, final float sceneRatio) {
        final float ratio = (float) width / height;

        final float scale = cropCfg.getScale(sceneRatio, ratio) / 100f;

        float dw, dh;
        float xMax, yMax;
        if(ratio > sceneRatio) {
            dw = width / scale;
            dh = width / (sceneRatio * scale);
            dh = (dh > height) ? height : dh;
            xMax = (scale > 1) ? scale - 1 : 0;
            yMax = scale - (ratio / sceneRatio);
            yMax = (yMax > 0) ? yMax : 0;
        } else {
            dw = sceneRatio * height / scale;
            dw = (dw > width) ? width : dw;
            dh = height / scale;
            xMax = scale - (sceneRatio / ratio);
            xMax = (xMax > 0) ? xMax : 0;
            yMax = (scale > 1) ? scale - 1 : 0;
        }

        dw = (dw < 1) ? 1 : dw;
        dh = (dh < 1) ? 1 : dh;

        float x = 0;
        float y = 0;

        if(xMax != 0) {
            float range = xMax * 65536;
            x = (cropCfg.cropX + range / 2) * (width - dw) / range;
            x = (x < 0) ? 0 : x;
            x = (x + dw > width) ? width - dw : x;
        } else {
            x = (width - dw) / 2;
        }

        if(yMax != 0) {
            float range = yMax * 65536;
            y = (cropCfg.cropY + range / 2) * (height - dh) / range;
            y = (y < 0) ? 0 : y;
            y = (y + dh > height) ? height - dh : y;
        } else {
            y = (height - dh) / 2;
        }

        return new RectF(x, y, dw, dh);
    }

    public static float[] getCropMatrix(CropCfg cropCfg, final int width, final int height, final float sceneRatio) {
        RectF cropRect = getCropRectangle(cropCfg, width, height, sceneRatio);
        return createCropMatrix(width, height, cropRect, false);
    }

    /**
     * Builds a transform that maps the unit square onto the crop rectangle in normalized
     * coordinates, with y2 turning the top-origin y into a bottom-origin offset. With flipY the
     * result is also mirrored about the vertical centre, and the mirror is applied after the crop
     * mapping. The Android matrix is converted to the float[] layout that RendererCommon uses.
     */
    public static float[] createCropMatrix(final int width, final int height, final RectF cropRect, final boolean flipY) {

        Matrix matrix = new Matrix();
        float y2 = height - cropRect.y - cropRect.height;
        if(flipY) {
            Matrix verticalFlipTransformMatrix = new Matrix();
            verticalFlipTransformMatrix.preTranslate(0.5f, 0.5f);
            verticalFlipTransformMatrix.preScale(1f, -1f);
            verticalFlipTransformMatrix.preTranslate(-0.5f, -0.5f);
            matrix.preConcat(verticalFlipTransformMatrix);
        }
        matrix.preTranslate(cropRect.x / width, y2 / height);
        matrix.preScale(cropRect.width / width, cropRect.height / height);
        return RendererCommon.convertMatrixFromAndroidGraphicsMatrix(matrix);
    }

}
