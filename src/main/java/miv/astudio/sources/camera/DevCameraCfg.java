/*
 * Holds per-device camera settings: one Camera1Cfg created together with this object, and a
 * selfie-mirroring flag that starts as true.
 */
package miv.astudio.sources.camera;

import miv.astudio.sources.camera.camapi1.Camera1Cfg;

public class DevCameraCfg{
  private final Camera1Cfg camera1 = new Camera1Cfg();
  private boolean mirroredSelfie = true;

  public Camera1Cfg getCamera1Cfg() {
    return camera1;
  }

  public boolean isMirroredSelfie() {
    return mirroredSelfie;
  }

  public void setMirroredSelfie(boolean mirroredSelfie) {
    this.mirroredSelfie = mirroredSelfie;
  }
}
