/*
 * Stores settings for the legacy camera API: the selected camera index, and for each camera id the
 * chosen frame-rate index, resolution index and a map of raw parameter overrides. The list is
 * seeded with one entry per camera present at construction. It is synchronized, and the fields are
 * volatile, because they are read and written from different threads.
 */
package miv.astudio.sources.camera.camapi1;

import android.hardware.Camera;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class Camera1Cfg {
  private volatile List<CameraCfg> cameras;
  public volatile int cameraIndex = 0;

  public Camera1Cfg() {
    if (cameras == null) {
      int numberOfCameras = Camera.getNumberOfCameras();
      cameras = Collections.synchronizedList(new LinkedList<>());
      // The pre-decrement adds exactly numberOfCameras entries; with zero cameras the list stays
      // empty.
      while (--numberOfCameras>=0){
        cameras.add(new CameraCfg());
      }
    }
  }

  public CameraCfg get(int cameraId) {
    // Asking for the index just past the end appends one fresh entry, so the list grows by at most
    // one per call; any larger index still fails in List.get.
    if (cameraId == cameras.size()) {
      cameras.add(new CameraCfg());
    }
    return cameras.get(cameraId);
  }

  public static class CameraCfg{
    public volatile int fpsIndex;
    public volatile int resIndex;
    private volatile ConcurrentHashMap<String,String> map;

    public CameraCfg(){
      reset();
    }

    public void reset(){
      // -1 means no user choice, so callers fall back to the automatically chosen range or size.
      fpsIndex = -1;
      resIndex = -1;
      map = null;
    }

    public boolean isParams(){
      return map != null;
    }

    /**
     * Creates the map lazily, so isParams can report whether overrides exist without creating one.
     */
    public synchronized ConcurrentHashMap<String, String> getParams() {
      if (map == null) {
        map = new ConcurrentHashMap<>();
      }
      return map;
    }
  }
}
