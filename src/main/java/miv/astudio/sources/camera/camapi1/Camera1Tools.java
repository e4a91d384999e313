/*
 * Static helpers that convert legacy camera parameter lists into app types and pick values from
 * them: frame-range selection, resolution conversion, first-supported-value lookup and focus-mode
 * choice. KEYS lists the raw parameter names that Camera1Impl snapshots and restores. Its defValue
 * is mutable static state shared by all cameras.
 */
package miv.astudio.sources.camera.camapi1;

import android.hardware.Camera;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import miv.astudio.common.geometry.Size;

public class Camera1Tools {
  /**
   * Ranges are in thousandths of fps, so [15000, 30000] yields 15.0. Only each range's minimum is
   * kept. Null input returns null.
   */
  public static List<Double> convertFrameRates(List<int[]> ranges) {
    if (ranges != null) {
      List<Double> fpsRates = new LinkedList<>();
      for (int[] range : ranges) {
        if (range != null && range.length > 0) fpsRates.add(range[0] / 1000d);
      }
      return fpsRates;
    }
    return null;
  }

  public static int[] getBestFrameRate(double newFps, List<int[]> fpsRanges) {
    if (newFps >= 0 && fpsRanges!= null && fpsRanges.size() > 0) {
      int needMinFps = (int) (newFps * 1000);
      int bestDelta = Integer.MAX_VALUE;
      int guess = -1;
      for (int i = 0; i < fpsRanges.size(); ++i) {
        int[] range = fpsRanges.get(i);
        if (range != null && range.length > 1) {
          // Only ranges whose minimum does not exceed the request qualify. The maximum's distance
          // is divided by 1000, so it barely matters except to break ties. Example for 30 fps:
          // [15000, 30000] scores 15000, while [30000, 30000] scores 0 and wins.
          int delta = Math.abs(range[0] - needMinFps) + Math.abs(range[1] - needMinFps)/ 1000;
          if (needMinFps >= range[0] && bestDelta > delta) {
            bestDelta = delta;
            guess = i;
          }
        }
      }
      if ( guess != -1) return fpsRanges.get(guess);
    }
    // Used when the input is invalid or no range qualifies.
    return new int[]{15000, 15000};
  }

  /**
   * Returns null, not an empty list, for null or empty input.
   */
  public static List<Size> convertResolutions(List<Camera.Size> camSize) {
    if (camSize != null && camSize.size() > 0) {
      List<Size> sizes = new LinkedList<>();
      for (Camera.Size eSize : camSize) {
        sizes.add(new Size(eSize.width, eSize.height));
      }
      return sizes;
    }
    return null;
  }

  /**
   * @return The first of the requested values that is in the given list, or null if there is no match
   */
  public static String findSettableValue(Collection<String> supportedValues,
                                         String... desiredValues) {
    if (supportedValues != null && desiredValues != null) {
      for (String desiredValue : desiredValues) {
        if (supportedValues.contains(desiredValue)) {
          return desiredValue;
        }
      }
    }
    return null;
  }

  /**
   * Prefers continuous-video focus, falls back to auto, and sets the mode only when it differs
   * from the current one.
   */
  public static void setBestFocus(Camera.Parameters parameters) {
    String focusMode = findSettableValue(parameters.getSupportedFocusModes(),
        Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
        Camera.Parameters.FOCUS_MODE_AUTO);

    if (focusMode != null && !focusMode.equals(parameters.getFocusMode()))
      parameters.setFocusMode(focusMode);
  }

  public enum KEYS{
    KEY_SCENE_MODE("scene-mode"),
    KEY_ZOOM("zoom"),
    KEY_FOCUS_MODE("focus-mode"),
    KEY_WHITE_BALANCE("whitebalance"),
    KEY_ANTIBANDING("antibanding"),
    KEY_EFFECT("effect"),
    KEY_EXPOSURE_COMPENSATION("exposure-compensation"),
    KEY_AUTO_EXPOSURE_LOCK("auto-exposure-lock"),
    KEY_AUTO_WHITEBALANCE_LOCK("auto-whitebalance-lock"),
    KEY_VIDEO_STABILIZATION("video-stabilization");

    private final String value;
    private String defValue;

    KEYS(String value) {
      this.value = value;
    }

    public void setDefValue(String defValue) {
      this.defValue = defValue;
    }

    public String getDefValue() {
      return defValue;
    }

    public String getValue() {
      return value;
    }
  }


  /**
   * isSupported needs at least one entry. isSupportedAndShow needs at least two, so there is a
   * choice to offer.
   */
  public static boolean isSupported(List<?> list) {
    return list != null && list.size() > 0;
  }

  public static boolean isSupportedAndShow(List<?> list) {
    return list != null && list.size() > 1;
  }
}
