/*
 * Looper-thread renderer that draws an offscreen frame holding only a background color and the
 * current error message, then hands its framebuffer to a frame sink. start builds the EGL context,
 * drawer, buffer and error overlay. update redraws at the size last given to updateSource, and end
 * frees everything. updateSource and the buffer's update callback both call mandatoryRequest to
 * get another update pass.
 */
package miv.astudio.sources.rtsp;

import miv.astudio.base.Modules;
import miv.astudio.common.geometry.Size;
import miv.astudio.common.thread.LooperThread;
import miv.astudio.common.thread.ThreadEx;
import miv.astudio.core.gl.errmsg.GLErrorMsg;
import miv.astudio.core.gl.glbuffer.GlBaseBuffer;
import miv.astudio.core.gl.utils.GlRectAlphaDrawer;
import miv.astudio.core.gl.webrtc.EglBase;
import miv.astudio.core.scene.cfg.CropCfg;
import miv.astudio.modules.GlBaseContext;
import miv.astudio.modules.sources.frame.Frame;
import miv.astudio.modules.sources.frame.VideoFrameSink;

public class RTSPSrcRender extends LooperThread {
	private static final String TAG = "RTSPSrcRender";
	private EglBase eglBase;
	private final VideoFrameSink videoFrameSink;
	private GlRectAlphaDrawer drawer;
	private GlBaseBuffer glBaseBuffer;
	/**
	 * Volatile and replaced as a whole object, so update sees a size and crop config that were set
	 * together.
	 */
	private volatile RenderParams renderParams;
	private final GLErrorMsg glErrorMsg;
	
	public RTSPSrcRender(RTSPSrcImpl netSrcImpl, VideoFrameSink _videoFrameSink) {
		videoFrameSink = _videoFrameSink;
		glErrorMsg = new GLErrorMsg();
		create("RTSPSrcRender", false);
	}

	@Override
	public void start() throws Exception {
		// Created from the app's GL context with only a dummy pbuffer surface, since all drawing
		// goes into glBaseBuffer.
		eglBase = EglBase.create(Modules.getModule(GlBaseContext.class).getAppGLContext(), EglBase.CONFIG_PIXEL_RGBA_BUFFER);
		eglBase.createDummyPbufferSurface();
		eglBase.makeCurrent();
		drawer = new GlRectAlphaDrawer();
		
		glBaseBuffer = GlBaseBuffer.create(TAG, false);
		glBaseBuffer.setUpdateRequestCallback(this::mandatoryRequest);
		glErrorMsg.init(glBaseBuffer);
	}
	
	public void setError(String err) {
		glErrorMsg.setErrorMessage(err);
	}
	
	@Override
	public void update() throws Exception {
		// Read once into a local; nothing is drawn until updateSource has given a non-null size.
		RenderParams renderParams2 = renderParams;
		if (renderParams2 == null)
			return;
		
		glBaseBuffer.start(renderParams2.size.getWidth(), renderParams2.size.getHeight());
		
		glErrorMsg.start();
		glBaseBuffer.bind();
		glBaseBuffer.clear(0x88FF00FF);
		glErrorMsg.draw();
		glBaseBuffer.unbind();
		eglBase.swapBuffers();
		
		ThreadEx.sleep(1);
		// Each frame is stamped with System.nanoTime at send time.
		videoFrameSink.onFrame(new Frame(System.nanoTime(), glBaseBuffer.getFrameBuffer()));
	}
	
	private static class RenderParams {
		public final Size size; 
		public final CropCfg cropCfg;
		
		public RenderParams(CropCfg _cropCfg, Size _size) {
			cropCfg = _cropCfg;
			size = _size;
		} 
	}

	//from layer 
	public void updateSource(CropCfg cropCfg, Size size) {
		// A null size keeps the previous params but still requests a redraw.
		if (size != null)
			renderParams = new RenderParams(cropCfg, size);
		mandatoryRequest();
	}

	@Override
	public void end() throws Exception {
		// The null checks cover an end after start failed part way; the EGL context is released
		// last, after the objects made under it.
		if (glErrorMsg != null)
			glErrorMsg.close();
		if (glBaseBuffer != null)
			glBaseBuffer.release();
		if (drawer != null)
			drawer.release();
		if (eglBase != null)
			eglBase.release();
	}
	
}
