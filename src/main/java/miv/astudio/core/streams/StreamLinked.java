/*
 * Passes all data through, setting the encoder controls of config packets to null before
 * forwarding.
 */
package miv.astudio.core.streams;

import miv.astudio.core.streams.data.Data;
import miv.astudio.core.streams.data.DataByteBufferConfig;

public class StreamLinked extends Stream {
	public StreamLinked(Stream child) {
		super(child);
	}

	@Override
	protected Data process(Data data) {
		if (data instanceof DataByteBufferConfig)
			((DataByteBufferConfig) data).setEncoderControls(null);
		return data;
	}
}
