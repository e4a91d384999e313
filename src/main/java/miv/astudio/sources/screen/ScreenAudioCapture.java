/*
 * Captures other apps' playback audio through a MediaProjection and pushes each block read into a
 * StreamDistributor. The constructor takes the screen stream config, forces its channel count and
 * sample rate to the global audio config, and hands AudioRecorder a callback that builds the
 * AudioRecord on demand. getStreamDistributor lets the owner detect when the global format has
 * moved away from the one this recorder was built with.
 */
package miv.astudio.sources.screen;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.Modules;
import miv.astudio.common.L;
import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.core.audio.AudioRecorder;
import miv.astudio.core.audio.cfg.AudioCfg;
import miv.astudio.core.audio.cfg.AudioStreamCfg;
import miv.astudio.core.streams.StreamDistributor;
import miv.astudio.core.streams.data.Data;
import miv.astudio.modules.config.Config;

public class ScreenAudioCapture {
	private static final String TAG = "ScreenAudioCapture";
	private final AudioRecorder audioRecorder;
	private final StreamDistributor streamDistributor;
	public ScreenAudioCapture(MediaProjection mediaProjection, ScreenCfg screenCfg, MessagesHandler handler, StreamDistributor _streamDistributor) {
		streamDistributor = _streamDistributor;
		
		// Channel count and rate come from the global audio config so the captured data matches
		// it; the effects list still comes from the stored screen config.
		AudioCfg audioCfg = Modules.getModule(Config.class).getRootCfg().getAudio().dup();
		AudioStreamCfg asc = screenCfg.getAudioStreamCfg().dup();
		asc.setChannelCount(audioCfg.getChannelCount());
		asc.setSampleRate(audioCfg.getSampleRate());
		
		audioRecorder = new AudioRecorder("Screen", asc, screenCfg.getAudioStreamCfg().getEffects(), 
				new AudioRecorder.RecordCaptureI() {
					@Override
					public AudioRecord createAudioRecord(int frameSamplesLen) {
						// Only playback whose usage is added to this builder is matched for
						// capture.
						AudioPlaybackCaptureConfiguration conf = 
								new AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
										.addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
										.addMatchingUsage(AudioAttributes.USAGE_MEDIA)
										.addMatchingUsage(AudioAttributes.USAGE_GAME)
										.addMatchingUsage(AudioAttributes.USAGE_ALARM)
										.addMatchingUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
										.addMatchingUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
										.addMatchingUsage(AudioAttributes.USAGE_NOTIFICATION)
										.addMatchingUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
										.addMatchingUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST)
										.addMatchingUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
										.addMatchingUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_DELAYED)
										.addMatchingUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
										.addMatchingUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
										.addMatchingUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
										.addMatchingUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
										.addMatchingUsage(AudioAttributes.USAGE_ASSISTANT)
										.build();
					
						AudioFormat format = new AudioFormat.Builder()
									.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
									.setSampleRate(asc.getSampleRate())
									.setChannelMask(asc.getChannelCount() != 2 ? 
											AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO)
									.build();
						
						
						return new AudioRecord.Builder()
								.setAudioFormat(format)
								.setBufferSizeInBytes(frameSamplesLen)
								.setAudioPlaybackCaptureConfig(conf)
								.build();
					}
					
					@Override
					public void read(AudioRecorder audioRecorder_, Data data) {
						// Callbacks compare against the audioRecorder field, so any that come from
						// another recorder, or arrive before the constructor has assigned the
						// field, are dropped.
						if (audioRecorder == audioRecorder_) {
							streamDistributor.send(data);
						}
					}
					
					@Override
					public void error(AudioRecorder audioRecorder_, String err) {
						if (audioRecorder == audioRecorder_) {
							// Errors go to the handler and also to L.t, prefixed with the
							// internal_audio label.
							handler.e("ScreenAudioCapture", err);
							L.t(A.s(R.string.internal_audio) + ": " + err);
						}
					}
		
				}
				);
	}
	
	public StreamDistributor getStreamDistributor() {
		// Returns null once the global channel count or rate differs from the recorder's. For
		// example, with the recorder at 44100 Hz and the global config now at 48000 Hz,
		// ScreenSource sees a mismatch and rebuilds the capture.
		AudioCfg audioCfg = Modules.getModule(Config.class).getRootCfg().getAudio().dup();
		if (audioRecorder != null && audioRecorder.getAudioStreamCfg().equalsChannelAndRate(audioCfg)) 
			return streamDistributor;
		return null;
	}

	public void rebuildAudioEffectProcess() {
		if (audioRecorder != null) {
			audioRecorder.rebuildAudioEffectProcess();
		}
		
	}

	/**
	 * Nothing else in this class closes the recorder, so the owner must call this when it drops
	 * the capture.
	 */
	public void close() {
		audioRecorder.close();		
	}


}
