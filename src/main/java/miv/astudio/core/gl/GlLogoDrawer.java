/*
 * Draws a watermark bitmap in the frame's corner unless a "remove watermark" license is held. Each
 * `draw` re-checks the license at most once every 2.5 s. When the result changes, the GL texture
 * and rect drawer are released, and rebuilt only if the watermark must now show. Nothing is
 * created in the constructor, so all GL work happens inside `draw` and `release` on the GL thread.
 */
package miv.astudio.core.gl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.opengl.GLES20;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.AppConfig;
import miv.astudio.base.Modules;
import miv.astudio.core.gl.utils.GlRectDrawer;
import miv.astudio.core.gl.webrtc.GlUtil;
import miv.astudio.core.gl.webrtc.RendererCommon;
import miv.astudio.modules.billing.Billing;
import miv.astudio.modules.billing.LicenseStore;

//OpenGLES20
public class GlLogoDrawer {

    private final int width,height;

    private GlRectDrawer drawer;
    private int textureId;
    private float[] transform;
    private int watermarkWidth, watermarkHeight;
    private final LicenseStore licenseStore;
    private long lastCheckTick = 0;
    /**
     * Starts as disabled, so no watermark appears until the first license check returns false.
     * With a null license store nothing is ever drawn.
     */
    private boolean disableFlag = true;

    public GlLogoDrawer(int width, int height) {
        this.width = width;
        this.height = height;

        this.licenseStore = Modules.getModule(Billing.class).getLicenseStore();
    }

    /**
     * The transform composes an x-mirror with a 180° turn around the center. The net effect flips
     * texture coordinates vertically.
     */
    private void init() {
        final Matrix matrix = new Matrix();
        matrix.preTranslate(0.5f, 0.5f);
        matrix.preRotate(180);
        matrix.preScale(-1f, 1f);
        matrix.preTranslate(-0.5f, -0.5f);
        transform = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(matrix);

        drawer = new GlRectDrawer();

        final Bitmap bitmapLogo = BitmapFactory.decodeResource(A.getInstance().getResources(), R.drawable.watermark);
        // The watermark is a third of the frame width and keeps the bitmap's aspect ratio. For a
        // 1280-wide frame and a 300x100 bitmap this gives 426x142.
        watermarkWidth = width/3;
        watermarkHeight = (watermarkWidth * bitmapLogo.getHeight()) / bitmapLogo.getWidth();

        textureId = GlUtil.load(bitmapLogo);
    }

    public void draw() throws Exception {
        // 2,500,000,000 ns is a 2.5 s gap between license checks; the first call always checks,
        // because `lastCheckTick` starts at 0.
        if (System.nanoTime() - lastCheckTick > 2500000000L) {
            if (null != licenseStore) {
                lastCheckTick = System.nanoTime();
                boolean _disableFlag = licenseStore.checkLicense(AppConfig.SKU_IDS.remove_watermark.toString());
                if (this.disableFlag != _disableFlag) {
                    this.disableFlag = _disableFlag;
                    // Old GL resources are freed before any rebuild, so a state flip never leaks a
                    // texture.
                    release();
                    if (!this.disableFlag) {
                        init();//init again
                    }
                }
            }
        }
        // Blending uses the bitmap's alpha and is switched off again afterwards, so later draws
        // are unaffected.
        if (null != drawer) {
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glEnable(GLES20.GL_BLEND);
            drawer.drawRgb(textureId, transform, 0, 0, watermarkWidth, watermarkHeight);
            GLES20.glDisable(GLES20.GL_BLEND);
            GlUtil.checkGLError("drawRgb");
        }
    }

    public void release() {
        if (null != drawer) {
            drawer.release();
            drawer = null;
            // The texture is deleted only alongside the drawer, so a repeated `release` is
            // harmless.
            GLES20.glDeleteTextures(1, new int[] {textureId}, 0);
        }
    }
}
