/*
 * Drives a legacy-API camera as a global frame source. Public callbacks only post messages to a
 * MessagesHandler, and messages() does the camera work. OPEN releases any current camera, opens
 * the chosen id, records the driver defaults for every KEYS entry, then applies user overrides,
 * frame rate and resolution. setResolution binds the preview to a surface texture from the frame
 * buffer and starts it. APPLY_SETTINGS, CHANGE_FRAME_RATE and RESIZE_RESOLUTION reapply parameters
 * and restart the preview only when the chosen size differs. The static parameters object is
 * shared and locked around edits. init must run before any message is sent.
 */
package miv.astudio.sources.camera.camapi1;

import android.Manifest;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.common.DeviceInfo;
import miv.astudio.common.L;
import miv.astudio.common.P;
import miv.astudio.common.Pref;
import miv.astudio.common.geometry.Size;
import miv.astudio.common.thread.Messages;
import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.common.thread.MessagesInterface;
import miv.astudio.core.gl.GlSurfaceTextureHelper;
import miv.astudio.core.streams.StreamDistributor;
import miv.astudio.modules.config.Config;
import miv.astudio.modules.sources.global.GlobalSourceFrameBuffer;
import miv.astudio.modules.sources.global.GlobalSourceI;
import miv.astudio.modules.sources.global.GlobalSourceService;
import miv.astudio.sources.camera.CameraTests;
import miv.astudio.sources.camera.DevCameraCfg;
import miv.astudio.ui.btnmenu.ButtonsMenuCtrl;
import miv.astudio.ui.btnmenu.ButtonsMenuState;
import miv.astudio.ui.btnmenu.IconButton;
import miv.astudio.ui.utils.PermissionsRequester;

@SuppressWarnings({"deprecation"})
public class Camera1Impl implements
    MessagesInterface, GlobalSourceI, ButtonsMenuState.ButtonI {
  private static final String TAG = "Camera1Impl";

  private enum BUTTONS {
    FLASH
  }
  private volatile ButtonsMenuState buttonsMenuState;

  private GlobalSourceFrameBuffer globalSourceFrameBuffer;
  private GlSurfaceTextureHelper glSurfaceTextureHelper;
  private volatile MessagesHandler handler;
  private GlobalSourceService globalSourceService;
  private Size currentSize = null;
  private int[] fpsRange = null;
  private Camera camera;
  private Camera1Cfg cfg;
  private int cameraIndex = 0;
  private boolean mirroredSelfieFlag;
  private boolean startPreviewFlag;
  private DevCameraCfg devCameraCfg;
  private CameraInfo info;
  private IconButton iconButton = null;

  // Static so that getCameraParameters exposes the latest parameters of the open camera. It is
  // reassigned on every edit, so a lock taken on it covers only that one snapshot.
  private static volatile Camera.Parameters parameters;

  @Override
  public void init(GlobalSourceFrameBuffer globalSourceFrameBuffer,
                   GlobalSourceService globalSourceService, Object cfg) {
    this.globalSourceFrameBuffer = globalSourceFrameBuffer;
    this.globalSourceService = globalSourceService;
    this.devCameraCfg = (DevCameraCfg) cfg;
    this.cfg = devCameraCfg.getCamera1Cfg();
    handler = new MessagesHandler(TAG, this, true);
    buttonsMenuState = new ButtonsMenuState(handler, BUTTONS.class, this, R.string.camera);
  }

  @Override
  public void pressed(Object item, ButtonsMenuState.ButtonItem buttonItem) {
    switch ((BUTTONS)item){
      case FLASH:
        if (camera == null) return;
        // The button shows the "on" icon when the torch is off, so pressing it requests the torch.
        // The icon is then swapped, so the next press does the opposite.
        boolean setTorch = buttonItem.state.iconId == R.drawable.ic_flash_on;
        parameters = camera.getParameters();
        synchronized (parameters) {
          parameters.setFlashMode(setTorch ?
              Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
          setParameters();
        }
        buttonsMenuState.show(BUTTONS.FLASH, (setTorch
                ? R.drawable.ic_flash_off : R.drawable.ic_flash_on),
            R.string.flash);
    }
  }

  @Override
  public void setStreamDistributor(StreamDistributor streamDistributor) {
  }

  @Override
  public void messages(MessagesHandler handler,
                       String tag, Messages message, Object... obj) throws Exception {
    switch (message) {
      case START:
        // With permission granted, posts OPEN with the configured index. When it is denied,
        // reports the error so the source service restarts.
        PermissionsRequester.check((allGranted) -> {
          if (allGranted) {
            handler.send(TAG, Messages.OPEN, cfg.cameraIndex);
          } else {
            globalSourceService.setErrorAndRestart(Camera1Impl.this, R.string.permission_denied);
          }
        }, Manifest.permission.CAMERA);
        break;
      case END:
      case ERROR:
      case FATAL:
        // END only releases the camera; ERROR and FATAL also report the error text first.
        if (message == Messages.ERROR || message == Messages.FATAL) {
          globalSourceService.setErrorAndRestart(this, MessagesHandler.getErrorStr(obj));
        }
        startPreviewFlag = false;
        realise();
        break;
      case OPEN:
          // An OPEN without an argument, as sent by applySetttings, reopens the current
          // cameraIndex.
          if (obj.length > 0) cameraIndex = (int) obj[0];
          // Releases first, because Camera.open fails on an id that is still held. This lets OPEN
          // both switch cameras and reopen the same one.
          realise();
          camera = Camera.open(cameraIndex);
          if (camera != null) {
            parameters = camera.getParameters();
            synchronized (parameters){
              String camID =  "API1_ID"+cameraIndex;
              // Stores device camera info once per camera id, under the key "API1_ID" plus the
              // index.
              if (!Pref.is(P.CAMERA_INFO, camID)){
                Pref.putStr(P.CAMERA_INFO, camID, (DeviceInfo.getCamera()));
              }

              // Captures the driver defaults before any change, so setUserParameters can restore
              // them before applying overrides. KEYS values are static, so they hold the defaults
              // of the most recently opened camera.
              for (Camera1Tools.KEYS key: Camera1Tools.KEYS.values()) {
                key.setDefValue(parameters.get(key.getValue()));
              }
              setUserParameters();
              parameters.setRecordingHint(true);
              setFrameRatio();
              setResolution();
            }
            camera.setErrorCallback((error, errorCamera) -> {
              // Ignores errors reported for a camera instance other than the current one, such as
              // one already released.
              if (errorCamera != null && errorCamera.equals(this.camera)) {
                L.e(TAG, "onError " + error);
                globalSourceService.setErrorAndRestart(this,
                    error == Camera.CAMERA_ERROR_SERVER_DIED ?
                        "Media server died" : "Camera error " + error);
              }
            });
            camera.setDisplayOrientation(0);
          } else {
            throw new Exception("CameraDialog.open null");
          }
        break;
      case CHANGE_FRAME_RATE:
      case APPLY_SETTINGS:
          if (camera == null) return;

          parameters = camera.getParameters();

          synchronized (parameters) {
            // Depends on fpsRange and currentSize having been set by an earlier OPEN.
            int[] curRates = getCurrentFrameRatio();

            // When the range is unchanged, CHANGE_FRAME_RATE stops here, while APPLY_SETTINGS
            // still reapplies user parameters.
            if (fpsRange[0] != curRates[0] || fpsRange[1] != curRates[1]) {
              setFrameRatio();
            } else if (message == Messages.CHANGE_FRAME_RATE) {
              break;
            }
            setUserParameters();

            Size curSize = getCurrentResolution();

            // A new size needs the preview restarted through setResolution, which also pushes the
            // parameters. Otherwise the parameters are pushed directly.
            if (currentSize.getWidth() != curSize.getWidth()  ||
                currentSize.getHeight() != curSize.getHeight()) {
              setResolution();
            } else {
              setParameters();
            }
          }
        break;
      case SCREEN_TAP:
        if (camera == null) return;

        L.ts(A.s(R.string.reset_autofocus));

        Point size = (Point) obj[0];

        // map the tap point onto the camera's -1000..1000 area coordinates
        int focusArea = 100;
        Rect rect = new Rect();
        // Example: x = 32768 maps to 32768 * 2000 / 65536 - 1000 = 0. That gives left = -100 and
        // right = 0, so the focusArea-wide box ends at the tapped point.
        rect.left = (int) (size.x * (2000d / 65536)) - 1000 - focusArea;
        if (rect.left < -1000) rect.left = -1000;
        rect.right = rect.left + focusArea;
        if (rect.right > 1000) rect.right = 900;
        rect.top = (int) (size.y * (2000d / 65536)) - 1000 - focusArea;
        if (rect.top < -1000) rect.top = -1000;
        rect.bottom = rect.top + focusArea;
        if (rect.bottom > 1000) rect.bottom = 900;
        List<Camera.Area> focusAreas = Collections.singletonList(new Camera.Area(rect, 1));
        // Cancels any pending autofocus before the areas change. A failure while setting areas is
        // ignored, so autofocus still runs.
        camera.cancelAutoFocus();

        try {
          setFocusAreas(focusAreas);
        } catch (Exception e) {
          // ignore
        }

        camera.autoFocus((success, camera) -> {});
        break;

      case RESIZE_RESOLUTION:
        if (camera == null) return;

        Size resSize =  getCurrentResolution();
        if (currentSize.getWidth() != resSize.getWidth()  ||
            currentSize.getHeight() != resSize.getHeight()) {
          synchronized (parameters) {
            setResolution();
          }
        }
        break;
    }
  }


  // Restores each recorded driver default. It then picks continuous-video or auto focus unless a
  // focus-mode override is stored, and finally applies every stored override for the current
  // camera. The caller must hold the parameters lock; nothing is pushed to the camera here.
  private void setUserParameters(){
    for (Camera1Tools.KEYS key : Camera1Tools.KEYS.values()) {
      if (key.getDefValue() != null){
        parameters.set(key.getValue(), key.getDefValue());
      }
    }

    Camera1Cfg.CameraCfg camCfg = cfg.get(cameraIndex);

    if (!(camCfg.isParams() && camCfg.getParams().containsKey(Camera1Tools.KEYS.KEY_FOCUS_MODE.getValue())))
      Camera1Tools.setBestFocus(parameters);

    if (camCfg.isParams())
      for (Map.Entry<String, String> entry:camCfg.getParams().entrySet()){
          parameters.set(entry.getKey(), entry.getValue());
      }
  }

  // Stops the preview if it is running and returns the surface texture to the frame buffer; the
  // camera itself stays open.
  private void stop() {
    if (camera != null && startPreviewFlag) {
      camera.stopPreview();
      startPreviewFlag = false;
    }
    if (glSurfaceTextureHelper != null) {
      globalSourceFrameBuffer.realise(this);
      glSurfaceTextureHelper = null;
    }
  }

  // Full teardown: stops the preview, releases the camera, then calls stop() to return the
  // texture. Each step is guarded, so calling it with nothing open does nothing.
  private void realise() {
    if (camera != null) {
      if (startPreviewFlag) {
        camera.stopPreview();
        startPreviewFlag = false;
      }
      camera.release();
      camera = null;
    }
    stop();
  }

  private void setFocusAreas(List<Camera.Area> focusAreas){
    if (camera == null) return;

    parameters = camera.getParameters();

    synchronized (parameters) {
      parameters.setMeteringAreas(focusAreas);
      parameters.setFocusAreas(focusAreas);
      setUserParameters();
      setParameters();
    }
  }


  // Sends the supported minimum rates, in fps, to the service and picks the range closest to the
  // rate it returns. A stored in-bounds fpsIndex overrides that choice, but the service is still
  // called.
  private int[] getCurrentFrameRatio() {
    List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();
    int[] bestRate = Camera1Tools.getBestFrameRate(
        globalSourceService.setAndGetFrameRates(
            Camera1Tools.convertFrameRates(fpsRanges)), fpsRanges);

    Camera1Cfg.CameraCfg camCfg = cfg.get(cameraIndex);
    if (camCfg.fpsIndex != -1 && camCfg.fpsIndex < fpsRanges.size()) {
      return fpsRanges.get(camCfg.fpsIndex);
    }

    return bestRate;
  }

  private void setFrameRatio() {
    fpsRange = getCurrentFrameRatio();
    parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
  }

  // A stored resIndex takes precedence over the size returned by the service.
  private Size getCurrentResolution(){
    List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
    List<Size> resList = Camera1Tools.convertResolutions(sizes);
    Size ret = globalSourceService.setAndGetResolutions(resList);


    Camera1Cfg.CameraCfg camCfg = cfg.get(cameraIndex);

    if (camCfg .resIndex != -1) {
      return resList.get(camCfg.resIndex);
    }

    return ret;
  }

  private void setParameters(){
    camera.setParameters(parameters);
  }

  // The preview must be stopped before its size changes, so stop() runs first. The flash button is
  // shown only when the torch is supported. The preview starts only if a texture was created, and
  // startPreviewFlag records this for stop.
  private void setResolution() throws IOException {
    stop();
    currentSize = getCurrentResolution();
    parameters.setPreviewSize(currentSize.getWidth(), currentSize.getHeight());
    setParameters();

    info = new CameraInfo();
    Camera.getCameraInfo(cameraIndex, info);

    if (Camera1Tools.findSettableValue(
        parameters.getSupportedFlashModes(), Camera.Parameters.FLASH_MODE_TORCH) != null){
      buttonsMenuState.show(BUTTONS.FLASH, R.drawable.ic_flash_on, R.string.flash);
    } else {
      buttonsMenuState.hide(BUTTONS.FLASH);
    }
    CameraTests.testOrientation(info);
    mirroredSelfieFlag =  devCameraCfg.isMirroredSelfie();
    glSurfaceTextureHelper =
        globalSourceFrameBuffer.createSurfaceTextureListener(
            Camera1Impl.this, currentSize.getWidth(), currentSize.getHeight(), 0,
            (info.facing == CameraInfo.CAMERA_FACING_FRONT) && !mirroredSelfieFlag,
            0);
    if (glSurfaceTextureHelper != null) {
      camera.setPreviewTexture(glSurfaceTextureHelper.getSurfaceTexture());
      startPreviewFlag = true;
      camera.startPreview();
    }
  }

  public static Camera.Parameters getCameraParameters() {
    return parameters;
  }

  @Override
  public void close() {
    if (handler != null)  handler.end(TAG);
  }


  // Returns the icon for the opposite facing: a camera that is not back-facing yields the rear
  // icon.
  private int getIconId(Camera1Cfg cfg) {
    CameraInfo info = new  CameraInfo();
    Camera.getCameraInfo(cfg.cameraIndex, info);
    return info.facing  != CameraInfo.CAMERA_FACING_BACK  ? R.drawable.ic_camera_rear :
        R.drawable.ic_camera_front;
  }

  @Override
  public void addMenu(ButtonsMenuCtrl buttonsMenuCtrl){
    IconButton.State state;
    if (Camera.getNumberOfCameras() > 0 && globalSourceService != null) {
      DevCameraCfg tCfg = ((DevCameraCfg) Config.getSourceCfg(
          globalSourceService.getParams().getGlobalConfigClass()));
      if (tCfg == null) return;
      Camera1Cfg cfg = tCfg.getCamera1Cfg();

      state = new IconButton.State(getIconId(cfg), R.string.switch_camera);
      iconButton = buttonsMenuCtrl.addButton(
          state, null, () -> {
        // Cycles to the next camera id and wraps to 0. With a single camera the index does not
        // change and nothing is sent.
        int newCamIndex = cfg.cameraIndex + 1;
        if (newCamIndex >= Camera.getNumberOfCameras()) newCamIndex = 0;
        if (newCamIndex != cfg.cameraIndex) {
          synchronized (Config.apply()) {
            cfg.cameraIndex = newCamIndex;
          }
          handler.send(TAG, Messages.OPEN, newCamIndex);
          state.iconId = getIconId(cfg);
          buttonsMenuCtrl.updateButtonState(iconButton, state);
        }
      });
    }

    if (buttonsMenuState != null) {
      buttonsMenuState.addMenu(buttonsMenuCtrl);
    }
  }

  @Override
  public void applySetttings() {
    if (handler != null) {
      // A change to mirroring matters only for a front camera and needs the texture recreated, so
      // it reopens the camera. All other changes go through APPLY_SETTINGS.
      if (mirroredSelfieFlag != devCameraCfg.isMirroredSelfie() &&
          info != null && info.facing == CameraInfo.CAMERA_FACING_FRONT) {
        handler.send(TAG, Messages.OPEN);
      } else
        handler.send(TAG, Messages.APPLY_SETTINGS);
    }
  }

  @Override
  public void doubleTap(final Point size) {
    if (handler != null) handler.send(TAG, Messages.SCREEN_TAP, size);
  }

  @Override
  public void changeFrameRate() {
    if (handler != null) handler.send(TAG, Messages.CHANGE_FRAME_RATE);
  }

  @Override
  public void changeResolution() {
    if (handler != null) handler.send(TAG, Messages.RESIZE_RESOLUTION);
  }

  @Override
  public MessagesHandler getHandler() {
    return handler;
  }

  @Override
  public String getTag() {
    return TAG;
  }
}
