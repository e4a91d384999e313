/*
 * Geometry for placing a loaded picture on the output. It picks an integer downsampling scale for
 * loading and maps the visible crop onto the loaded texture and the output viewport. It also fits
 * a viewport into a window by aspect ratio and merges sizes. The rectangle and scale from
 * calcRectAndScale are what calcCrop later reads from PictureParams.
 */
package miv.astudio.sources.picture;

import miv.astudio.common.geometry.RectAndScale;
import miv.astudio.common.geometry.RectF;
import miv.astudio.common.geometry.RectI;
import miv.astudio.common.geometry.Size;
import miv.astudio.core.scene.cfg.CropCfg;
import miv.astudio.modules.sources.SourceViewMath;

public class PictureMath {

    /**
     * Takes drawRect as the crop in full-bitmap coordinates and rewrites it in place as the
     * matching texture region. Returns the output viewport in bottom-up pixels, or null when the
     * crop and the loaded rectangle do not overlap.
     */
    public static RectI calcCrop(CropCfg cfg, RectF drawRect, PictureParams params, Size layOutputSize) {
        Size sfSize = params.textureSize;
        RectI viewport = new RectI(0, 0, layOutputSize.getWidth(), layOutputSize.getHeight());
        RectI viewrect = drawRect.toRectI(params.rectAndScaleBitmap.scale);
        RectI rectBitmap = params.rectAndScaleBitmap.rect;

        if(cfg == null && rectBitmap.isSize(params.fullBitmapSize)) {
            drawRect.x = 0;
            drawRect.width = sfSize.getWidth();
            drawRect.y = 0;
            drawRect.height = sfSize.getHeight();
            return viewport;
        }

        final RectI intersectRect = rectBitmap.intersect(viewrect);

        if(!intersectRect.exists()) {
            return null;
        }

        float scaleKoef;

        // Example: loaded rect x 0 width 1000, texture width 500, view x -200 width 1200, output
        // width 600, overlap x 0 width 1000. Texture width is 1000*500/1000 = 500 and viewport
        // width is 1000*600/1200 = 500. Since the view starts left of the overlap, the viewport
        // shifts right by 200*600/1200 = 100.
        scaleKoef = ((float)intersectRect.width * sfSize.getWidth()) / rectBitmap.width;
        drawRect.width = scaleKoef;
        viewport.width = (int)(((float)intersectRect.width * layOutputSize.getWidth()) / viewrect.width + 0.5);
        int viewportX = viewrect.x - intersectRect.x;
        // When the view starts at or inside the overlap, the texture offset moves and the viewport
        // starts at 0. Otherwise the texture starts at 0 and the gap becomes the viewport offset.
        if(viewportX >= 0) {
            scaleKoef = ((float)(intersectRect.x - rectBitmap.x) * sfSize.getWidth()) / rectBitmap.width;
            drawRect.x = scaleKoef;
            viewport.x = 0;
        } else {
            drawRect.x = 0;
            scaleKoef = ((float)(intersectRect.x - viewrect.x) * layOutputSize.getWidth()) / viewrect.width;
            viewport.x = (int)(scaleKoef + 0.5);
        }

        scaleKoef = ((float)intersectRect.height * sfSize.getHeight()) / rectBitmap.height;
        drawRect.height = scaleKoef;
        viewport.height = (int)(((float)intersectRect.height * layOutputSize.getHeight()) / viewrect.height + 0.5);
        int viewportY = viewrect.y - intersectRect.y;
        if(viewportY >= 0) {
            scaleKoef = ((float)(intersectRect.y - rectBitmap.y) * sfSize.getHeight()) / rectBitmap.height;
            drawRect.y = scaleKoef;
            viewport.y = 0;
        } else {
            drawRect.y = 0;
            scaleKoef = ((float)(intersectRect.y - viewrect.y) * layOutputSize.getHeight()) / viewrect.height;
            viewport.y = (int)(scaleKoef + 0.5);
        }

        // Flip to bottom-up viewport coordinates
        viewport.y = layOutputSize.getHeight() - viewport.height - viewport.y;
        return viewport;
    }

    /**
     * Bitmaps under 1500*1400 = 2,100,000 pixels load at scale 1, as do uncropped bitmaps that fit
     * the layer. Example with caching: 4000x3000 on a 1920x1080 layer gives min(4000/1920,
     * 3000/1080) = min(2, 2) = 2 by integer division.
     */
    public static RectAndScale calcRectAndScale(PictureParams params, boolean enableCache) {
        int scale = 1;
        CropCfg cropCfg = params.cropCfg;
        Size viewRect = params.layerSize;
        Size bmpSize = params.fullBitmapSize;
        if((bmpSize.getWidth() * bmpSize.getHeight()) < (1500 * 1400) || (cropCfg == null
                && bmpSize.getWidth() <= (viewRect.getWidth()) && bmpSize.getHeight() <= (viewRect.getHeight()))) {
            return new RectAndScale(scale, bmpSize);
        }

        if(enableCache) {
            scale = Math.min(bmpSize.getWidth() / viewRect.getWidth(), bmpSize.getHeight() / viewRect.getHeight());
            return new RectAndScale(scale, bmpSize);
        }

        Size rectBmpSize = SourceViewMath.calcCropSize(cropCfg, bmpSize.getWidth(), bmpSize.getHeight(),
                                                       viewRect.getWidth(), viewRect.getHeight());
        Size sz;
        if(cropCfg == null) {
            sz = rectBmpSize;
        } else {
            // With a crop, only the crop rectangle is loaded. It is scaled by the whole number of
            // times it exceeds the crop output size, because the cast truncates the float ratio.
            RectF rect = SourceViewMath.getCropRectangle(cropCfg, bmpSize.getWidth(), bmpSize.getHeight(),
                                                         (float)rectBmpSize.getWidth() / (float)rectBmpSize.getHeight());

            scale = (int)Math.min(rect.width / rectBmpSize.getWidth(), rect.height / rectBmpSize.getHeight());
            return new RectAndScale(scale, rect.toRectI(scale));
        }

        scale = Math.min(bmpSize.getWidth() / sz.getWidth(), bmpSize.getHeight() / sz.getHeight());
        return new RectAndScale(scale, bmpSize);
    }

    /**
     * Fits cropRect's aspect ratio inside board and centers it on the axis that has room to spare;
     * the other axis keeps its previous offset. Example: 1000x1000 on a 1920x1080 board becomes
     * 1080x1080 with x = (1920-1080)/2 = 420.
     */
    public static void modViewportRect(Size board, RectI cropRect) {
        if(board.getWidth() == cropRect.width && board.getHeight() == cropRect.height) {
            return;
        }

        float rbw = (float)board.getWidth() / (float)board.getHeight();
        float rcw = (float)cropRect.width / (float)cropRect.height;

        if(rbw > rcw) {
            cropRect.height = board.getHeight();
            cropRect.width = (int)(board.getHeight() * rcw);
        } else {
            cropRect.width = board.getWidth();
            cropRect.height = (int)(board.getWidth() / rcw);
        }

        if(board.getWidth() > cropRect.width) {
            cropRect.x = (board.getWidth() - cropRect.width) / 2;
        }

        if(board.getHeight() > cropRect.height) {
            cropRect.y = (board.getHeight() - cropRect.height) / 2;
        }
    }

    /**
     * Takes the larger width and height of the two sizes, then grows one side to match
     * aspectSize's ratio. Example: 1280x720 and 1000x1000 at 16:9 give 1280x1000, and the width
     * becomes (int)(1000*1.777...) = 1777.
     */
    public static Size merge2Size(Size size1, Size size2, Size aspectSize) {
        int width = Math.max(size1.getWidth(), size2.getWidth());
        int height = Math.max(size1.getHeight(), size2.getHeight());
        float ap = (float)aspectSize.getWidth() / (float)aspectSize.getHeight();
        if(ap > (float)width / height) {
            width = (int)(height * ap);
        } else {
            height = (int)(width / ap);
        }
        return new Size(width, height);
    }
}
