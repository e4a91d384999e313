/*
 * Screen source settings: the chosen resolution index and a lazily created audio stream config.
 */
package miv.astudio.sources.screen;

import miv.astudio.core.audio.cfg.AudioStreamCfg;

public class ScreenCfg {
	/**
	 * -1 or an index past the size list means auto.
	 */
	public volatile int resIndex;
	private AudioStreamCfg audioStreamCfg;
	
	public synchronized AudioStreamCfg getAudioStreamCfg() {
		if (audioStreamCfg == null) {
			audioStreamCfg = new AudioStreamCfg(0, 0);
		}
		return audioStreamCfg;
	}

}
