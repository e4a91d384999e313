/*
 * Merges audio and video into one output whose timestamps never go backwards. Nothing is emitted
 * until a video key frame arrives after both config stores hold a config; then both configs go
 * out, stamped with that frame's time. After that, audio waits in a queue until the queue spans
 * more than half a second or video time passes it, while video is released at once. process always
 * returns null because all output goes through correctTimeStamp, which calls toChild directly.
 */
package miv.astudio.core.streams;

import java.util.LinkedList;

import miv.astudio.core.streams.data.Data;
import miv.astudio.core.streams.data.DataByteBuffer;
import miv.astudio.core.streams.data.DataByteBufferAudio;
import miv.astudio.core.streams.data.DataByteBufferConfigAudio;
import miv.astudio.core.streams.data.DataByteBufferError;
import miv.astudio.core.streams.misc.ConfigEncodedDataStore;

public class StreamAVUnifier extends Stream {
	private static final String TAG = "StreamAVUnifier";

	/**
	 * 500 000 µs is half a second, the largest span of audio kept waiting.
	 */
	private static final int DELAY_AUDIO_INTERVAL_MUS = 500 * 1000;

	private final LinkedList<Data> audioDelayBuffer = new LinkedList<>();
	/**
	 * Running forward shift added to audio timestamps so audio is never stamped earlier than the
	 * last packet sent.
	 */
	private long audioShiftTimeMus = 0;
	/**
	 * Timestamp of the last packet sent to the child, shared by the audio and the video ordering.
	 */
	private long prevTimeStampMus;

	private final LinkedList<Stream> parents = new LinkedList<>();
	private boolean sentConfigStreamsFlag = false;
	private final ConfigEncodedDataStore videoConfigData = new ConfigEncodedDataStore();
	private final ConfigEncodedDataStore audioConfigData = new ConfigEncodedDataStore();

	public StreamAVUnifier(Stream child) {
		super(child);
	}

	@Override
	protected Data process(Data data) {
		boolean isAudio = data instanceof DataByteBufferAudio || data instanceof DataByteBufferConfigAudio;
		synchronized (this) {
			if (!sentConfigStreamsFlag) {
				// Before start-up, error packets go straight out, unlike every other kind of data.
				if (data instanceof DataByteBufferError) {
					correctTimeStamp(false, data);
					return null;
				}
				if (isAudio)
					audioConfigData.process(data);
				else
					videoConfigData.process(data);

				// Only a video key frame can end the waiting phase; audio and non-key video only
				// feed the config stores.
				if (isAudio || !((DataByteBuffer) data).isKeyData())
					return null;

				if (!videoConfigData.isConfig() || !audioConfigData.isConfig())
					return null;

				correctTimeStamp(false, videoConfigData.getConfig(data.getTimeStampMus()));
				// Video config goes first, then audio; the key frame itself then falls through to
				// the video branch below.
				correctTimeStamp(true, audioConfigData.getConfig(data.getTimeStampMus()));
				sentConfigStreamsFlag = true;
			}

			if (isAudio) {
				audioDelayBuffer.addLast(data);
				// Example: first at 1 000 000, last at 1 600 000 gives a span of 600 000 > 500
				// 000, so the oldest audio is released.
				while (!audioDelayBuffer.isEmpty() && audioDelayBuffer.getLast().getTimeStampMus() - audioDelayBuffer.getFirst().getTimeStampMus() > DELAY_AUDIO_INTERVAL_MUS) {
					correctTimeStamp(true, audioDelayBuffer.removeFirst());
				}
			} else {
				// The shift is subtracted so video time is compared with the queued audio's
				// unshifted timestamps.
				long timeStampMus = data.getTimeStampMus() - audioShiftTimeMus;
				while (!audioDelayBuffer.isEmpty() && audioDelayBuffer.getFirst().getTimeStampMus() <= timeStampMus) {
					correctTimeStamp(true, audioDelayBuffer.removeFirst());
				}
				// A video packet older than the last output is restamped to it.
				if (prevTimeStampMus - data.getTimeStampMus() > 0)
					data.setTimeStampMus(prevTimeStampMus);

				correctTimeStamp(false, data);
			}
		}

		return null;
	}

	private void correctTimeStamp(boolean isAudio, Data data) {
		if (isAudio) {
			// Example: a shift of 70 000 drops this packet and leaves a shift of 40 000.
			if (audioShiftTimeMus > 60000) {
				// shift too large: drop this audio packet and reduce the shift
				audioShiftTimeMus -= 30000;
				return;
			} else {
				if (audioShiftTimeMus > 0)
					data.setTimeStampMus(data.getTimeStampMus() + audioShiftTimeMus);

				// Example: prev 1 000 000 and audio at 990 000 give dt 10 000, so the shift grows
				// by 10 000 and the packet is stamped 1 000 000.
				long dt = prevTimeStampMus - data.getTimeStampMus();
				if (dt > 0) {
					audioShiftTimeMus += dt;
					data.setTimeStampMus(prevTimeStampMus);
				}
			}
		}
		prevTimeStampMus = data.getTimeStampMus();
		toChild(data);
	}

	@Override
	protected void setParent(Stream parent) {
		synchronized (this) {
			this.parents.add(parent);
		}
	}

	@Override
	public void close() {
		// The base close detaches from only one parent, so every recorded parent is also asked to
		// remove this stage.
		super.close();
		synchronized (this) {
			for (Stream s : parents)
				s.removeChild(this);
			parents.clear();
		}
	}
}
