/*
 * Carries one load request (file, folder sub-item, crop, layer size) and, once loaded, the bitmap,
 * its GL texture, the draw geometry and the fade timing. The texture size comes from buildTexture
 * or setPictureAnimated, and the bitmap data from setBitmap and setFullBitmapSize. Both must be
 * set before calcDrawParams, which must itself run before drawPicture draws anything.
 */
package miv.astudio.sources.picture;

import android.graphics.Bitmap;

import miv.astudio.common.Utils;
import miv.astudio.common.files.FileItem;
import miv.astudio.common.geometry.RectAndScale;
import miv.astudio.common.geometry.RectF;
import miv.astudio.common.geometry.RectI;
import miv.astudio.common.geometry.Size;
import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.core.gl.utils.GlRectAlphaDrawer;
import miv.astudio.core.gl.webrtc.GlUtil;
import miv.astudio.core.scene.cfg.CropCfg;
import miv.astudio.modules.sources.SourceViewMath;

public class PictureParams {

    /**
     * Length of both the fade-in and the fade-out: half a second in nanoseconds.
     */
    private static final long ALPHA_DELAY_NS = 500000000L;

    /**
     * Used in place of a null crop when computing draw geometry; default-constructed and shared by
     * all instances.
     */
    private final static CropCfg NONE_CROP = new CropCfg();

    public String fileItem;
    public FileItem subItem;
    public CropCfg cropCfg;
    public Size layerSize;

    public Bitmap bitmap;
    public Size fullBitmapSize;
    public RectAndScale rectAndScaleBitmap;
    public PictureAnimated pictureAnimated;

    public int textureId = -1;
    public Size textureSize;

    private long startDrawTick;
    private long endDrawTick;

    private RectF drawCropRectF;
    private RectI drawViewPort;

    public void setFullBitmapSize(Size fullBitmapSize) {
        this.fullBitmapSize = fullBitmapSize;
    }

    public PictureParams(String fileItem, FileItem subItem, CropCfg cropCfg, Size layerSize) {
        this.fileItem = fileItem;
        this.subItem = subItem;
        this.cropCfg = cropCfg;
        this.layerSize = layerSize;
    }

    /**
     * An overload rather than an override of Object.equals. Sub-items must be the very same
     * object, so distinct FileItem objects with equal names still differ. Path, crop and layer
     * size are compared with Utils.equals.
     */
    public boolean equals(PictureParams parameters) {
        if(parameters == null) {
            return false;
        }
        if(subItem != null && parameters.subItem != null) {
            if(!Utils.equals(parameters.subItem.name, subItem.name)) {
                return false;
            }
        }
        return subItem == parameters.subItem && Utils.equals(parameters.fileItem, fileItem)
               && Utils.equals(parameters.cropCfg, cropCfg) && Utils.equals(parameters.layerSize, layerSize);
    }

    @Override
    public String toString() {
        return "cropCfg: " + cropCfg + " size: " + layerSize + " fileItem: " + fileItem;
    }

    public void setBitmap(Bitmap bitmap, RectAndScale rectAndScale) {
        this.bitmap = bitmap;
        rectAndScaleBitmap = rectAndScale;
    }

    /**
     * Static pictures upload the bitmap once and keep that texture until close. Animated pictures
     * are asked on every call and keep the previous id when -1 comes back.
     */
    public void buildTexture(MessagesHandler messagesHandler) {
        if(pictureAnimated == null) {
            if(textureId == -1 && bitmap != null) {
                textureSize = new Size(bitmap.getWidth(), bitmap.getHeight());
                textureId = GlUtil.load(bitmap);
            }
            return;
        }
        int id = pictureAnimated.getTextureId(messagesHandler);
        if(id != -1) {
            textureId = id;
        }
    }

    /**
     * Takes the crop from the newer request but keeps this instance's loaded bitmap data. It
     * computes the output size and the crop rectangle at the layer's aspect, and calcCrop turns
     * these into texture coordinates and a viewport. The viewport stays null when nothing
     * overlaps.
     */
    public Size calcDrawParams(PictureParams pictureParams) {
        drawViewPort = null;
        cropCfg = pictureParams.cropCfg;

        CropCfg cropArg = pictureParams.cropCfg;
        if(cropArg == null) {
            cropArg = NONE_CROP;
        }

        Size size = SourceViewMath.calcCropSize(cropArg, fullBitmapSize.getWidth(), fullBitmapSize.getHeight(),
                                                pictureParams.layerSize.getWidth(), pictureParams.layerSize.getHeight());

        RectF rect = SourceViewMath.getCropRectangle(cropArg, fullBitmapSize.getWidth(), fullBitmapSize.getHeight(),
                                                     (float)pictureParams.layerSize.getWidth()
                                                     / (float)pictureParams.layerSize.getHeight());
        drawCropRectF = rect;
        drawViewPort = PictureMath.calcCrop(cropArg, drawCropRectF, this, size);
        return size;
    }

    public void drawPicture(GlRectAlphaDrawer rgbRectDrawer, Size winSize, boolean correctViewport) {
        if(drawViewPort == null) {
            return;
        }

        float[] cropMatrix = SourceViewMath.createCropMatrix(textureSize.getWidth(), textureSize.getHeight(),
                                                             drawCropRectF, true);

        // modViewportRect edits drawViewPort in place, so the correction carries over to later
        // frames until calcDrawParams rebuilds it.
        if(correctViewport) {
            PictureMath.modViewportRect(winSize, drawViewPort);
        }

        // Fade out after endDraw(), fade in after startDraw()
        float alpha = 1;
        long nowNsTime;
        // Fading out wins over fading in. For example, 250 ms after endDraw alpha is 1 - 0.25/0.5
        // = 0.5, clamped at 0. With neither tick set, alpha stays 1.
        if(endDrawTick != 0) {
            nowNsTime = System.nanoTime();
            alpha = 1 - (float)(nowNsTime - endDrawTick) * 1 / ALPHA_DELAY_NS;
            if(alpha < 0) {
                alpha = 0;
            }
        } else if(startDrawTick != 0) {
            nowNsTime = System.nanoTime();
            final long nsDuration = nowNsTime - startDrawTick;
            if(nsDuration < ALPHA_DELAY_NS) {
                alpha = (float)nsDuration * 1 / ALPHA_DELAY_NS;
            }
        }
        rgbRectDrawer.drawRgb(textureId, cropMatrix, drawViewPort.x, drawViewPort.y, drawViewPort.width,
                              drawViewPort.height, alpha);
    }

    /**
     * Returns a String path for a single file, or the FileItem when the picture came from a
     * folder.
     */
    public Object getFileItem() {
        return subItem == null ? fileItem : subItem;
    }

    public void setPictureAnimated(PictureAnimated pictureAnimated) {
        this.pictureAnimated = pictureAnimated;
        textureSize = pictureAnimated.getSize();
    }

    public void startDraw() {
        startDrawTick = System.nanoTime();
    }

    public void endDraw() {
        endDrawTick = System.nanoTime();
    }

    public boolean isAlphaAnim(long nsTick) {
        return nsTick - startDrawTick < ALPHA_DELAY_NS;
    }

    /**
     * An animated picture owns its texture, so closing it is enough; otherwise the uploaded
     * texture is released. Resetting the id makes a second close do nothing.
     */
    public void close() {
        if(pictureAnimated != null) {
            pictureAnimated.close();
            pictureAnimated = null;
            textureId = -1;
        } else if(textureId != -1) {
            GlUtil.realiseTexture(textureId);
            textureId = -1;
        }
    }
}
