/*
 * H264 subtype of the codec configuration, adding no fields or behavior.
 */
package miv.astudio.core.streams.data;

public class DataByteBufferConfigVideoHCodecH264 extends DataByteBufferConfigVideoHCodec {
	
	public DataByteBufferConfigVideoHCodecH264() {
		super();
	}
	
}
