/*
 * Checks a camera's reported sensor orientation against the angle expected for the device's
 * natural orientation, and only logs a mismatch without changing anything. The expected angle
 * comes from combining the current display rotation with the current configuration orientation.
 * Front-camera angles are mirrored before the comparison. Any exception is caught and logged, so
 * the check cannot break its caller.
 */
package miv.astudio.sources.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import miv.astudio.base.A;
import miv.astudio.common.DeviceInfo;
import miv.astudio.common.L;

public class CameraTests {
  private static final String TAG = "CameraTests";

  /**
   * True when the rotation-0 orientation is landscape. That holds for a landscape configuration at
   * 0 or 180 degrees, or a portrait configuration at 90 or 270 degrees.
   */
  private static boolean isDeviceDefaultOrientationLandscape() {
    WindowManager windowManager = (WindowManager) A.getInstance().getSystemService(Context.WINDOW_SERVICE);
    Configuration config = A.getInstance().getResources().getConfiguration();
    int rotation = windowManager.getDefaultDisplay().getRotation();

    return ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
        config.orientation == Configuration.ORIENTATION_LANDSCAPE) ||
        ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
            config.orientation == Configuration.ORIENTATION_PORTRAIT);
  }

  public static void testOrientation(Camera.CameraInfo info) {
    try {
      // Devices whose natural orientation is landscape expect a sensor angle of 0; all others
      // expect 90.
      int shouldBe = isDeviceDefaultOrientationLandscape() ? 0 : 90 ;
      int orient = info.orientation;
      if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
        // Mirrors the front sensor angle: 270 becomes 90, and 0 stays 0 because of the modulo.
        orient = (360 - orient) % 360;
      }

      if (orient != shouldBe) {
        L.e(TAG, DeviceInfo.getDeviceName() + " " + info.facing + " " + info.orientation + " " +
            isDeviceDefaultOrientationLandscape());
      }
    }catch (Exception e) {
      L.e(TAG, "testOrientation", e);
    }
  }
}
