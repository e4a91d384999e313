/*
 * Global screen-capture source run by a MessagesHandler: the public methods post messages, and
 * messages() does the work. START asks for capture permission, and the result comes back as OPEN.
 * OPEN stores the permission intent and falls through APPLY_SETTINGS, which tears down and
 * rebuilds the surface texture, MediaProjection and virtual display. That in turn falls into
 * UPDATE_STREAM_DISTRIBUTER, which rebuilds internal audio capture. ERROR, FATAL and END release
 * everything through realise.
 */
package miv.astudio.sources.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.view.WindowMetrics;

import java.util.LinkedList;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.common.geometry.Size;
import miv.astudio.common.thread.Messages;
import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.common.thread.MessagesInterface;
import miv.astudio.core.gl.GlSurfaceTextureHelper;
import miv.astudio.core.streams.StreamDistributor;
import miv.astudio.modules.sources.global.GlobalSourceFrameBuffer;
import miv.astudio.modules.sources.global.GlobalSourceI;
import miv.astudio.modules.sources.global.GlobalSourceService;
import miv.astudio.ui.btnmenu.ButtonsMenuCtrl;

public class ScreenSource implements MessagesInterface, GlobalSourceI {
	private static final String TAG = "ScreenSource";
	private static final int DISPLAY_FLAGS = DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR;
	/**
	 * Static so restart and restartEffects can post without an instance; each init replaces it.
	 */
	private static MessagesHandler handler;
	private GlobalSourceFrameBuffer globalSourceFrameBuffer;
	private GlSurfaceTextureHelper glSurfaceTextureHelper;
	private GlobalSourceService globalSourceService;
	private StreamDistributor streamDistributor;
	private ScreenCfg screenCfg;
	private ScreenAudioCapture screenAudioCapture;
	private Intent accessIntent;
	private MediaProjectionManager mediaProjectionManager;
	private MediaProjection.Callback callback;
	private VirtualDisplay virtualDisplay;
	private Surface surface;
	private int requestCode;
	/**
	 * Candidate frame rates offered to the service, which picks the one used.
	 */
	private static final int[] FRAMERATES = {
	        1, 5, 10, 15, 24, 25, 30, 48, 60, 120
	};

	
	/**
	 * Sizes from the last APPLY_SETTINGS pass, read by the settings dialog; null before the first
	 * pass.
	 */
	private static volatile LinkedList<Size> supportedPreviewSizesStatic; 
	private MediaProjection mediaProjection;
	
	public ScreenSource() {}
	
	@Override
	public void init(GlobalSourceFrameBuffer _globalSourceFrameBuffer, GlobalSourceService _globalSourceService, Object _screenCfg) {
		globalSourceFrameBuffer = _globalSourceFrameBuffer;
		globalSourceService = _globalSourceService;
		screenCfg = (ScreenCfg) _screenCfg;
		handler = new MessagesHandler(TAG, this, true);
	}

	@Override
	public void messages(MessagesHandler handler, String threadName, Messages msg, Object ...args) throws Exception {
		switch (msg) {
		
		case START:
			mediaProjectionManager = (MediaProjectionManager) A.getInstance().getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
			if (mediaProjectionManager == null) 
				globalSourceService.setError(this, "ProjectionManager not found");
		 	// The activity result is reposted as OPEN with its request code, result code and
		 	// intent, so it is handled here in order with other messages.
		 	requestCode = A.getStartActivityForResult().requestResult(
					mediaProjectionManager.createScreenCaptureIntent(), 
					(requestCode, resultCode, data) -> {
						handler.send(TAG, Messages.OPEN, requestCode, resultCode, data);
					});
			break;
			
		case OPEN:
			// OPEN with no args, as changeResolution sends it, skips these checks and reuses the
			// intent kept from the first grant.
			if (args != null && args.length > 0)  {
				if (requestCode != (int)args[0])
					break;
				if (Activity.RESULT_OK != (int)args[1]) {
					globalSourceService.setError(this, R.string.didt_give_perm_to_capture);
					break;
				}
				accessIntent = (Intent) args[2];
			}
		// Reached from OPEN by fall-through; APPLY_SETTINGS on its own reuses the stored
		// accessIntent.
		case APPLY_SETTINGS:
			// Everything from a previous pass, audio capture included, is released before
			// rebuilding.
			realise();
			WindowManager wm = (WindowManager) A.getInstance().getSystemService(Context.WINDOW_SERVICE);
			if (wm == null) {
				throw new Exception("WindowManager == null");
			}
			int width;
			int height;
			try {
				WindowMetrics windowMetrics = wm.getCurrentWindowMetrics();
				width = windowMetrics.getBounds().width();
				height = windowMetrics.getBounds().height();
			} catch (Throwable ex) {
				// WindowMetrics is missing before API 30
				Display display = wm.getDefaultDisplay(); DisplayMetrics displayMetrics = new DisplayMetrics();
				display.getMetrics(displayMetrics);
				width = displayMetrics.widthPixels;
				height = displayMetrics.heightPixels;
			}
			
			
			// Halves both sides until the width drops under 480, so the full size always comes
			// first. A 1080x2340 screen gives 1080x2340 and 540x1170; a 2340x1080 one gives
			// 2340x1080, 1170x540 and 585x270.
			LinkedList<Size> sizes = new LinkedList<>();
			for (;;) {
				sizes.add(new Size(width, height));
				width /= 2;
				height /= 2;
				if (width < 480)
					break;
			}
			
			supportedPreviewSizesStatic = sizes;
			Size size = globalSourceService.setAndGetResolutions(sizes);
			// resIndex -1, or an index past the list, uses the size the service chose from the
			// list.
			Size previewSize = (screenCfg.resIndex == -1 || screenCfg.resIndex >= sizes.size()) ? 
					size : sizes.get(screenCfg.resIndex);

			// The chosen rate is truncated to int for the surface texture; 29.97 would become 29.
			double fps = globalSourceService.setAndGetFrameRates(getDefFramerate());
			glSurfaceTextureHelper = globalSourceFrameBuffer.createSurfaceTextureListener(
					this, previewSize.getWidth(), previewSize.getHeight(), (int)fps, false, 0);
			mediaProjection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, accessIntent);
			// onStop reports the capture permission as revoked and asks the service to restart
			// this source.
			callback = new MediaProjection.Callback() {
		          @Override
		          public void onStop() {
		        	 globalSourceService.setErrorAndRestart(ScreenSource.this, R.string.revoked_perm_to_capture);
		          }
		        };
			
			// Without a projection there is no display or audio, and the error state is left as it
			// is.
			if (mediaProjection == null) {
				break;
			}
            // Registered with the handler's Android Handler, so onStop runs on that handler's
            // thread.
            mediaProjection.registerCallback(callback, handler.getHandler());
            DisplayMetrics r = A.getInstance().getResources().getDisplayMetrics();
            String str = A.s(R.string.app_name) + "_ScreenCapture";
            // The display renders at previewSize into a Surface over the helper's texture; the
            // Surface is kept so realise can release it.
            virtualDisplay = mediaProjection.createVirtualDisplay(str, 
                    previewSize.getWidth(), previewSize.getHeight(),
                    r.densityDpi,
                    DISPLAY_FLAGS, 
                    surface = new Surface (glSurfaceTextureHelper.getSurfaceTexture()),  
                    null, null
                    );
            
			// The error is set to null once the display exists, and execution then falls through
			// into audio setup.
			globalSourceService.setError(this, null);

        case UPDATE_STREAM_DISTRIBUTER: 
        	// Internal audio capture exists only from API 29.
        	if (Build.VERSION.SDK_INT < 29) {
        		break;
        	}
            if (mediaProjection == null) 
            	break;

            StreamDistributor newStreamDistributor = streamDistributor;
            // The capture is dropped when no distributor is set, when its own distributor no
            // longer matches (null after a global format change), or when restart() forced it. The
            // msg check keeps a fall-through from OPEN, whose args[0] is an int request code, from
            // being cast to boolean.
            if (screenAudioCapture != null && (newStreamDistributor == null || screenAudioCapture.getStreamDistributor() != newStreamDistributor ||
				 	 (msg.equals(Messages.UPDATE_STREAM_DISTRIBUTER) && args != null && args.length > 0 && (boolean) args[0])
					)) {
            	screenAudioCapture.close();
            	screenAudioCapture = null;
            }
            
            // A fresh capture is made whenever a distributor exists and none is running; after
            // realise, that means on every full setup.
            if (mediaProjection != null && newStreamDistributor != null && screenAudioCapture == null) {
            	screenAudioCapture = new ScreenAudioCapture(mediaProjection, screenCfg, handler, newStreamDistributor);
            }
            break;

        case RESTART_EFFECTS: 
        	if (screenAudioCapture != null)
        		screenAudioCapture.rebuildAudioEffectProcess();
        	break;
        	
		case ERROR: case FATAL:
			// Falls through to END, so the failed source's resources are released.
			globalSourceService.setErrorAndRestart(this, MessagesHandler.getErrorStr(args));
			
		case END:
			realise();
			break;

		}		
	}
	
	public static void restart() {
		// Posting true forces the audio capture to be rebuilt even if its distributor still
		// matches.
		if (handler != null)
			handler.send(TAG, Messages.UPDATE_STREAM_DISTRIBUTER, true);
	}

	public static void restartEffects() {
		if (handler != null)
			handler.send(TAG, Messages.RESTART_EFFECTS);
	}

    private LinkedList<Double> getDefFramerate() {
		LinkedList<Double> res = new LinkedList<>(); 
		for (int frameReate : FRAMERATES) res.add((double)frameReate);
		return res;
    }
	
	public static LinkedList<Size> getSupportedPreviewSizes() {
		return supportedPreviewSizesStatic;
	}

	/**
	 * Order matters: audio is released first, the virtual display before the Surface it draws
	 * into, and the projection last.
	 */
	private void realise() {
		if (screenAudioCapture != null) {
			screenAudioCapture.close();
			screenAudioCapture = null;
		}
		if (virtualDisplay != null) {
			virtualDisplay.release();
			virtualDisplay = null;
		}
		if (surface != null) {
			surface.release();
			surface = null;
		}
		if (glSurfaceTextureHelper != null) {
			globalSourceFrameBuffer.realise(this);
			glSurfaceTextureHelper = null;
		}
		if (mediaProjection != null) {
			// Unregistered before stop, so this deliberate stop is not reported through onStop as
			// a revoked permission.
			mediaProjection.unregisterCallback(callback);
			mediaProjection.stop();
			mediaProjection = null;
		}
	}
	
	@Override
	public void close() {
		if (handler != null)
			handler.end(TAG);
	}
	
	//----Menu start-----------------------------------------
	@Override
	public void addMenu(ButtonsMenuCtrl buttonsMenuCtrl) {
	}
	
	@Override 
	public String getTag() {
		return TAG;
	}

	@Override 
	public MessagesHandler getHandler() {
		return handler;
	}

	@Override 
	public void doubleTap(Point point) {
	}
	
	@Override 
	public void changeResolution() {
		// Reruns setup from OPEN with no args, so the stored intent is reused without asking for
		// permission again.
		handler.send(TAG, Messages.OPEN);
	}

	@Override
	public void changeFrameRate() {
	}

	@Override
	public void setStreamDistributor(StreamDistributor _streamDistributor) {
		// Stored before posting, so the handler reads the new value when it runs
		// UPDATE_STREAM_DISTRIBUTER.
		streamDistributor = _streamDistributor;
        handler.send(TAG, Messages.UPDATE_STREAM_DISTRIBUTER);
	}

	@Override
	public void applySetttings() {
		handler.send(TAG, Messages.APPLY_SETTINGS);
	}

}
