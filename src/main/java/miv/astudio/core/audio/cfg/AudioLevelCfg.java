/*
 * Holds a mute flag and an integer level that starts at 100; the level counts as off when muted or
 * when it is zero, which is what isDisable reports.
 */
package miv.astudio.core.audio.cfg;

public class AudioLevelCfg {
  private volatile int level = 100;
  private boolean mute;

  public AudioLevelCfg(boolean mute) {
    this.mute = mute;
  }

  public boolean isMute() {
    return mute;
  }

  public boolean isDisable() {
    return mute || level == 0;
  }

  public void setMute(boolean mute) {
    this.mute = mute;
  }

  public int getLevel() {
    return level;
  }

  public void setLevel(int level) {
    this.level = level;
  }

  public void switchMute() {
    mute = !mute;
  }
}
