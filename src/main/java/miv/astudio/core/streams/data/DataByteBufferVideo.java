/*
 * Video payload type whose dup keeps the subclass type and gives the copy its own duplicate of the
 * buffer.
 */
package miv.astudio.core.streams.data;

import java.nio.ByteBuffer;

public class DataByteBufferVideo extends DataByteBuffer {

	public DataByteBufferVideo(long timeStampMus, int flags, ByteBuffer buffer) {
		super(timeStampMus,flags,buffer);
	}
	@Override
	public DataByteBufferVideo dup(){
		return new DataByteBufferVideo(getTimeStampMus(),getFlags(),getBuffer().duplicate());
	}
}
