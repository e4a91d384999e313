/*
 * Turns a string into an OpenGL texture and draws it centered in the viewport. draw caches one
 * texture keyed by the text and the viewport size, and rebuilds it through
 * drawMultilineTextToBitmap when either changes. The bitmap passes through
 * GlUtil.flipVerticalBitmap before upload. All GLES20 calls need the GL context current on the
 * calling thread. release deletes only the texture, and close also releases the drawer.
 */
package miv.astudio.core.gl.errmsg;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.common.L;
import miv.astudio.core.gl.utils.GlRectDrawer;
import miv.astudio.core.gl.webrtc.GlUtil;
import miv.astudio.core.gl.webrtc.RendererCommon;

/**
 * Draws a message as a centered text texture.
 */
public class GlErrorMsgRender {
  private static final String TAG = "GLTextStamp";

  private final GlRectDrawer drawer;
  private final TextPaint paint;
  private final int bgColors;
  private final float[] transformMatrix;
  /**
   * -1 means no texture exists; draw and release both test for it.
   */
  private int textureId = -1;
  private int widthTexture, heightTexture;
  private int widthPort, heightPort;
  private String lastText;

  public GlErrorMsgRender() {
    drawer = new GlRectDrawer();
    Resources resources = A.getInstance().getResources();
    paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(resources.getColor(R.color.colorIcons));
    bgColors = resources.getColor(R.color.colorCtrl);
    transformMatrix = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(new Matrix());
  }

  public void draw(String text, int width, int height) {
    try {
      // A cached texture is discarded when the text becomes null, differs from lastText, or the
      // viewport size changes.
      if (textureId != -1 && (text == null || !text.equals(lastText) || widthPort != width || heightPort != height)) {
        release();
      }

      if (textureId == -1 && text != null) {
        widthPort = width;
        heightPort = height;

        // Text is laid out for three quarters of the viewport width, for example 640 → 480 px.
        Bitmap bmp = drawMultilineTextToBitmap(text, width * 3 / 4);
        Bitmap bitmap = GlUtil.flipVerticalBitmap(bmp);
        bmp.recycle();

        lastText = text;
        textureId = GlUtil.generateTexture(GLES20.GL_TEXTURE_2D);
        // The texture generated just above must still be bound for texImage2D to fill it.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        widthTexture = bitmap.getWidth();
        heightTexture = bitmap.getHeight();
        bitmap.recycle();
      }

      // No texture exists when the text is null, so nothing is drawn in that case.
      if (textureId > 0) {
        // Centering example: viewport 640, texture 400 wide gives x = 120.
        drawer.drawRgb(textureId, transformMatrix, (width - widthTexture) / 2, (height - heightTexture) / 2, widthTexture, heightTexture);
        GlUtil.checkGLError("drawRgb");
      }
    } catch (Exception e) {
      L.e(TAG, "draw", e);
    }
  }

  private Bitmap drawMultilineTextToBitmap(String mText, int width) {

    // Prepare the paint
    paint.setTextSize(width / 20f);

    float rText = paint.getTextSize();
    paint.setShadowLayer(2.0f, 2.0f, 2.0f, Color.BLACK);

    // Lay out the text
    StaticLayout mTextLayout = new StaticLayout(mText, paint, ((int) (width - rText * 2)),
            Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

    // Find the width of the longest line
    float maxLineWidth = 0;
    // The widest laid-out line sets the bitmap width.
    for (int i = 0; i < mTextLayout.getLineCount(); i++) {
      if (maxLineWidth < mTextLayout.getLineWidth(i)) {
        maxLineWidth = mTextLayout.getLineWidth(i);
      }
    }

    // Create a new image bitmap and attach a brand new canvas to it
    Bitmap tempBitmap = Bitmap.createBitmap((int) (maxLineWidth + rText * 2), mTextLayout.getHeight() + (int) rText, Bitmap.Config.ARGB_8888);
    // The background is filled before the text so the text sits on bgColors.
    tempBitmap.eraseColor(bgColors);

    // Draw the text to the canvas
    Canvas c = new Canvas(tempBitmap);
    c.translate(-(width - maxLineWidth) / 2f + rText * 2, rText / 2f);

    mTextLayout.draw(c);

    // Return the image bitmap
    return tempBitmap;
  }

  /**
   * Resets textureId to -1 so the next draw rebuilds the texture.
   */
  public void release() {
    if (textureId >= 0) {
      int[] texture = new int[]{textureId};
      GLES20.glDeleteTextures(1, texture, 0);
      textureId = -1;
    }
  }

  public void close() {
    drawer.release();
    release();
  }
}
