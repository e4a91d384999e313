/*
 * Audio payload type whose dup keeps the subclass type and gives the copy its own duplicate of the
 * buffer.
 */
package miv.astudio.core.streams.data;

import java.nio.ByteBuffer;

public class DataByteBufferAudio extends DataByteBuffer {

	public DataByteBufferAudio(long timeStampMus, int flags, ByteBuffer buffer) {
		super(timeStampMus,flags,buffer);
	}
	@Override
	public DataByteBufferAudio dup(){
		return new DataByteBufferAudio(getTimeStampMus(),getFlags(),getBuffer().duplicate());
	}

}
