/*
 * Single, replaceable output that remembers the latest video and audio config. After each setChild
 * it holds data back until a start point: a video key frame if a video config is known, or else
 * any audio packet if an audio config is known. It then sends the stored configs, stamped with
 * that packet's time, ahead of it. Configs that arrive while waiting are stored but not forwarded,
 * and packets with a null buffer are always dropped.
 */
package miv.astudio.core.streams;

import miv.astudio.core.streams.data.Data;
import miv.astudio.core.streams.data.DataByteBuffer;
import miv.astudio.core.streams.data.DataByteBufferAudio;
import miv.astudio.core.streams.data.DataByteBufferConfig;
import miv.astudio.core.streams.data.DataByteBufferConfigAudio;
import miv.astudio.core.streams.data.DataByteBufferConfigVideo;
import miv.astudio.core.streams.data.DataByteBufferVideo;
import miv.astudio.core.streams.misc.ConfigEncodedDataStore;

public class StreamEncodedBufferOutput extends StreamEnd {
	/**
	 * False until setChild, so before the first setChild data passes with no start-point wait.
	 */
	private boolean initFlag;

	public StreamEncodedBufferOutput() {
	}

	private final ConfigEncodedDataStore videoConfigData = new ConfigEncodedDataStore();
	private final ConfigEncodedDataStore audioConfigData = new ConfigEncodedDataStore();

	@Override
	protected Data process(Data data) {
		synchronized (this) {
			if (data instanceof DataByteBufferConfig) {
				if (data instanceof DataByteBufferConfigVideo)
					data = videoConfigData.process(data);
				if (data instanceof DataByteBufferConfigAudio)
					data = audioConfigData.process(data);

				if (initFlag)
					return null;
			} else {
				if (initFlag) {
					if (videoConfigData.isConfig()) {

						// Once a video config exists, audio can no longer end the wait; only a
						// video key frame can.
						if (data instanceof DataByteBufferVideo && ((DataByteBuffer) data).isKeyData())
							initFlag = false;

					} else if (audioConfigData.isConfig() && data instanceof DataByteBufferAudio) {
						initFlag = false;
					}

					if (initFlag)
						return null;

					if (videoConfigData.isConfig())
						toChild(videoConfigData.getConfig(data.getTimeStampMus()));
					if (audioConfigData.isConfig())
						toChild(audioConfigData.getConfig(data.getTimeStampMus()));
				}

				if (((DataByteBuffer) data).getBuffer() == null)
					return null;
			}

			return data;
		}
	}

	public DataByteBufferConfigVideo getVideoConfigData() {
		// Returns the stored config stamped 0; the cast assumes the store holds video config.
		return (DataByteBufferConfigVideo) videoConfigData.getConfig(0L);
	}

	public DataByteBufferConfigAudio getAudioConfigData() {
		return (DataByteBufferConfigAudio) audioConfigData.getConfig(0L);
	}

	@Override
	public void setChild(Stream child) {
		synchronized (this) {
			// The old child's close calls back into removeChild and clears the link; the explicit
			// null is needed anyway, because StreamEnd.setChild throws if a child is still set.
			initFlag = true;
			if (this.child != null) {
				this.child.close();
				this.child = null;
			}
			super.setChild(child);
		}
	}
}
