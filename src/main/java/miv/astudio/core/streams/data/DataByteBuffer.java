/*
 * Wraps a byte buffer with codec flags and a timestamp; copies hold duplicates of the buffer, so
 * each has its own position and limit over the same content.
 */
package miv.astudio.core.streams.data;

import java.nio.ByteBuffer;

import android.media.MediaCodec;

import miv.astudio.common.Utils;

public class DataByteBuffer extends Data {
	/**
	 * Default flags value (32768); toString leaves flags out while it is unchanged.
	 */
	public static final int FLAG_NOT_SET = 1<<15;
	
	private ByteBuffer buffer = null;
	private int flags = FLAG_NOT_SET;
	
	public DataByteBuffer() {
		super();
	};
	
	public DataByteBuffer(long timeStampMus, int flags, ByteBuffer buffer) {
		super(timeStampMus);
		this.flags = flags;
		this.buffer = buffer;
	};
	
	public int getFlags() {
		return this.flags;
	}
	public ByteBuffer getBuffer() {
		return buffer;
	}
	
	public void set(int flags, ByteBuffer buffer){
		this.flags = flags;
		// A null buffer keeps the current one in place rather than clearing it.
		if (buffer != null)
			this.buffer = buffer.duplicate();
	}
	@Override
	public DataByteBuffer dup(){
		return new DataByteBuffer(timeStampMus,flags,buffer!=null ? buffer.duplicate() : null);
	}
	public void set(DataByteBuffer data){
		super.set(data);
		set(data.flags,data.buffer);
	}
	
	
	public boolean equals(DataByteBuffer data) {
		return flags == data.getFlags() && Utils.compareByteBuffer(buffer, data.getBuffer());
	}
	
	public boolean isInitData(){
		// Exact match, so config flags combined with any other bit return false.
		return flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
	}

	public boolean isKeyData(){
		// Bit test, so a key frame flag combined with other flags still counts.
		return (flags & MediaCodec.BUFFER_FLAG_KEY_FRAME ) > 0;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Data: "+getClass().getSimpleName());
		if (flags!= FLAG_NOT_SET)
			sb.append(", flags: "+flags);
		if (buffer!=null)
			sb.append(", size: "+Utils.getSizeStr(buffer.remaining()));
		sb.append(", "+super.toString());
		return sb.toString();
	}
}
