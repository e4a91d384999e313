/*
 * Renders the layer's current picture into an offscreen GL buffer on its own message handler and
 * passes each finished buffer to the video frame sink as a Frame. Callers on other threads only
 * post messages (update, layerUpdate, setErrorMessage, close). The handler does the GL work: START
 * builds the context, LAYER_UPDATE and LAYER_UPDATE_TIMER draw, and END frees everything. A newly
 * loaded picture reaches the handler through lastLoadPictureParams under synchronized(this). With
 * animated transitions on, the outgoing picture is kept in prevPictureParams and drawn under the
 * new one until the alpha fade ends.
 */
package miv.astudio.sources.picture;

import miv.astudio.base.Modules;
import miv.astudio.common.Utils;
import miv.astudio.common.geometry.Size;
import miv.astudio.common.thread.Messages;
import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.common.thread.MessagesInterface;
import miv.astudio.common.thread.ThreadEx;
import miv.astudio.core.gl.errmsg.GLErrorMsg;
import miv.astudio.core.gl.glbuffer.GlBaseBuffer;
import miv.astudio.core.gl.utils.GlRectAlphaDrawer;
import miv.astudio.core.gl.webrtc.EglBase;
import miv.astudio.modules.GlBaseContext;
import miv.astudio.modules.sources.frame.Frame;
import miv.astudio.modules.sources.frame.VideoFrameSink;

public class PictureRender implements MessagesInterface {

	private static final String TAG = "PictureRender";
	/**
	 * Fast redraw period in milliseconds used while a fade runs; it is multiplied by 1000000
	 * wherever it is compared with System.nanoTime values.
	 */
	private static final int REFRESH_ALPHA_ANIM_INTERVAL_MUS = 50;

	private final PictureImpl pictureImpl;
	private final VideoFrameSink videoFrameSink;
	private final PictureLayerCfg pictureLayerCfg;
	private GLErrorMsg glErrorMsg = new GLErrorMsg();
	private final MessagesHandler handler;
	/**
	 * Newest picture handed over by update and not yet taken by LAYER_UPDATE; at most one is
	 * pending, and a replaced one is closed.
	 */
	private PictureParams lastLoadPictureParams;
	private PictureParams currentPictureParams;
	/**
	 * Outgoing picture kept only while a fade from it to currentPictureParams is still running.
	 */
	private PictureParams prevPictureParams;
	private long lastFrameTimestampNs;
	private EglBase eglBase;
	private GlRectAlphaDrawer drawer;
	private GlBaseBuffer glBaseBuffer;
	/**
	 * Count of LAYER_UPDATE_TIMER messages queued; each sendDelayed increments it and each
	 * delivery decrements it, so the timer chain is not duplicated.
	 */
	private int layerUpdateCount = 0;

	public PictureRender(PictureImpl pictureImpl, VideoFrameSink videoFrameSink, PictureLayerCfg pictureLayerCfg) {

		this.pictureImpl = pictureImpl;
		this.videoFrameSink = videoFrameSink;
		this.pictureLayerCfg = pictureLayerCfg;
		handler = new MessagesHandler(TAG, this, true);
	}

	@Override
	public void messages(MessagesHandler h, String handlerName, Messages message, Object... args) throws Exception {

		switch (message) {

			case START:
				// A context shared with the app GL context plus a dummy pbuffer surface lets
				// makeCurrent succeed without any window.
				EglBase.Context mainEglBase = Modules.getModule(GlBaseContext.class).getAppGLContext();
				eglBase = EglBase.create(mainEglBase, EglBase.CONFIG_PIXEL_RGBA_BUFFER);
				eglBase.createDummyPbufferSurface();
				eglBase.makeCurrent();

				drawer = new GlRectAlphaDrawer();
				glBaseBuffer = GlBaseBuffer.create(TAG, false);
				// Buffer update requests become LAYER_UPDATE messages, so the redraw runs on this
				// handler with the context current.
				glBaseBuffer.setUpdateRequestCallback(() -> {
					h.send(TAG, Messages.LAYER_UPDATE);
				});
				glErrorMsg.init(glBaseBuffer);
				// Starts the one-second refresh chain.
				h.sendDelayed(TAG, Messages.LAYER_UPDATE_TIMER, 1000);
				layerUpdateCount++;
				break;

			case LAYER_UPDATE_TIMER:
				layerUpdateCount--;
				long time = System.nanoTime();
				long interval = 1000;
				// Checks the fade at a time two fast intervals back (2 × 50 × 1000000 ns = 100
				// ms), so the 50 ms rate continues for a short while after the fade stops.
				if (currentPictureParams != null && currentPictureParams.isAlphaAnim(time - REFRESH_ALPHA_ANIM_INTERVAL_MUS * 1000000 * 2)) {
					interval = REFRESH_ALPHA_ANIM_INTERVAL_MUS;
				}
				// At the slow rate a new timer is queued only when none is pending. At the fast
				// rate one other pending timer (the one queued when a fade starts) is tolerated.
				if (layerUpdateCount <= (interval == REFRESH_ALPHA_ANIM_INTERVAL_MUS ? 1 : 0)) {
					h.sendDelayed(TAG, Messages.LAYER_UPDATE_TIMER, interval);
					layerUpdateCount++;
				}
				// Redraw on the timer only if a frame was sent before and not within the last half interval
				long lastFrameTime = System.nanoTime();
				// For example, at interval 1000 the half interval is 500000000 ns. If no return
				// happens here, control falls through into LAYER_UPDATE.
				if (lastFrameTime - lastFrameTimestampNs < interval * 1000000 / 2 || lastFrameTimestampNs == 0) {
					return;
				}

			case LAYER_UPDATE:
				PictureParams pictureParams = null;
				boolean startAlphaAnim = false;
				synchronized (this) {
					// The pending picture is taken and cleared under the lock, so each one is
					// consumed once.
					if (lastLoadPictureParams != null) {
						pictureParams = lastLoadPictureParams;
						lastLoadPictureParams = null;
						// A fade still in progress is cut short so that at most two pictures are
						// held.
						if (prevPictureParams != null) {
							prevPictureParams.close();
							prevPictureParams = null;
						}
						// A fade starts only when transitions are enabled, a picture is already
						// shown and the file differs. Otherwise the current picture is replaced,
						// and it is closed unless it is the same object.
						if (pictureLayerCfg.isAnimatedTransitions() && currentPictureParams != null
								&& !Utils.equals(pictureParams.fileItem, currentPictureParams.fileItem)) {
							prevPictureParams = currentPictureParams;
							currentPictureParams = pictureParams;
							startAlphaAnim = true;
						} else {
							if (currentPictureParams != null && currentPictureParams != pictureParams) {
								currentPictureParams.close();
							}
							currentPictureParams = pictureParams;
						}
						glErrorMsg.clear();
					}
				}
				if (currentPictureParams != null) {
					currentPictureParams.buildTexture(h);
				}
				// A new fade also queues a fast timer so that frames keep coming every 50 ms.
				if (startAlphaAnim) {
					prevPictureParams.endDraw();
					currentPictureParams.startDraw();
					h.sendDelayed(TAG, Messages.LAYER_UPDATE_TIMER, REFRESH_ALPHA_ANIM_INTERVAL_MUS);
					layerUpdateCount++;
				}
				if (prevPictureParams != null) {
					// Once the current picture's fade has ended, the old one is closed. Until then
					// its texture is kept built.
					if (currentPictureParams != null && !currentPictureParams.isAlphaAnim(System.nanoTime())) {
						prevPictureParams.close();
						prevPictureParams = null;
					} else {
						prevPictureParams.buildTexture(h);
					}
				}

				glErrorMsg.start();
				// The impl's params say which file the layer should show now. A frame is drawn
				// only when that file matches the loaded texture; otherwise it is skipped until
				// the matching picture arrives. With no file, the buffer is cleared to empty
				// unless it is stopped.
				pictureParams = pictureImpl.getPictureParams();
				if (pictureParams.fileItem == null) {
					if (glBaseBuffer.isStopped()) {
						break;
					}
					glBaseBuffer.bind();
					glBaseBuffer.clear();
				} else if (currentPictureParams == null || currentPictureParams.textureId == -1) {
					break;
				} else if (!pictureParams.fileItem.equals(currentPictureParams.fileItem)) {
					break;
				} else {
					Size drawSize = currentPictureParams.calcDrawParams(pictureParams);

					if (prevPictureParams != null) {
						// During a fade both pictures' sizes are merged within layerSize, so one
						// buffer fits both.
						Size sizePrev = prevPictureParams.calcDrawParams(prevPictureParams);
						drawSize = PictureMath.merge2Size(drawSize, sizePrev, pictureParams.layerSize);
					}

					glBaseBuffer.start(drawSize.getWidth(), drawSize.getHeight());
					glBaseBuffer.bind();
					glBaseBuffer.clear();

					if (prevPictureParams != null) {
						// The old picture is drawn first and the new one over it.
						prevPictureParams.drawPicture(drawer, drawSize, true);
					}
					currentPictureParams.drawPicture(drawer, drawSize, prevPictureParams != null);
					// The aspect comes from the full bitmap, e.g. 1920x1080 gives 1.777.
					glBaseBuffer.getFrameBuffer().setSourceAspectRatio(currentPictureParams.fullBitmapSize.getWidth() / (float) currentPictureParams.fullBitmapSize.getHeight());
				}
				glErrorMsg.draw();
				glBaseBuffer.unbind();
				eglBase.swapBuffers();

				ThreadEx.sleep(1);
				if (glBaseBuffer.getFrameBuffer() == null) {
					break;
				}
				// This timestamp lets the timer skip redraws when a frame was sent recently.
				lastFrameTimestampNs = System.nanoTime();
				Frame frame = new Frame(lastFrameTimestampNs, glBaseBuffer.getFrameBuffer());
				videoFrameSink.onFrame(frame);
				break;

			case ERROR:
				// The text is stored only; it appears on the next drawn frame through
				// glErrorMsg.draw.
				glErrorMsg.setErrorMessage(args[0].toString());
				break;

			case END:
				// Pictures are closed first and the EGL context is released last, after the GL
				// objects that depend on it.
				synchronized (this) {
					if (lastLoadPictureParams != null) {
						lastLoadPictureParams.close();
					}
				}
				if (glErrorMsg != null) {
					glErrorMsg.clear();
				}
				if (currentPictureParams != null) {
					currentPictureParams.close();
				}
				if (prevPictureParams != null) {
					prevPictureParams.close();
				}
				if (glBaseBuffer != null) {
					glBaseBuffer.release();
				}
				if (drawer != null) {
					drawer.release();
				}
				if (eglBase != null) {
					eglBase.release();
				}
				break;
		}
	}

	//--------------------------------------------------------------------------------------------

	public void setErrorMessage(String errorMessage) {

		handler.send(TAG, Messages.ERROR, errorMessage);
	}

	public void update(PictureParams pictureParams) {

		// When the handler is not running, nothing will take the params, so they are closed here.
		if (handler.isWork()) {
			synchronized (this) {
				if (lastLoadPictureParams != null) {
					lastLoadPictureParams.close();
				}
				lastLoadPictureParams = pictureParams;
			}
			handler.send(TAG, Messages.LAYER_UPDATE);
		} else {
			pictureParams.close();
		}
	}

	public void layerUpdate() {

		handler.send(TAG, Messages.LAYER_UPDATE);
	}

	public void close() {

		handler.end(TAG);
	}

	//--------------------------------------------------------------------------------------------
}
