/*
 * Codec configuration item that adds mime type, bitrate, encoder controls and a media format to
 * the flagged buffer. Copies go through set, which copies these fields and then hands off to the
 * buffer-level set for timestamp, flags and buffer; dup builds an empty instance and fills it that
 * way. Equality covers mime type, flags and buffer only, not bitrate, controls or format.
 */
package miv.astudio.core.streams.data;

import android.media.MediaFormat;

import miv.astudio.core.encoders.EncoderControls;

public class DataByteBufferConfig extends DataByteBuffer {
	private String mimeType;
	private int bitrate = 0;
	private EncoderControls encoderControls;
    private volatile MediaFormat mediaFormat;
	
	/**
	 * Leaves flags at FLAG_NOT_SET; dup relies on set to fill them in.
	 */
	public DataByteBufferConfig(){
	};
	
	public DataByteBufferConfig(String mimeType, int bitrate, EncoderControls encoderControls){
		// Starts with timestamp 0, flags 0 and no buffer, so toString prints "flags: 0" rather
		// than leaving flags out.
		super(0,0,null);
		this.mimeType=mimeType;
		this.bitrate=bitrate;
		this.encoderControls = encoderControls;
	}
	
	//DataByteBuffer overrides
	@Override
	public DataByteBufferConfig dup(){
		DataByteBufferConfig data = new DataByteBufferConfig();
		data.set(this);
		return data;
	}
	public void set(DataByteBufferConfig data){
		this.mimeType=data.mimeType;
		this.mediaFormat=data.mediaFormat;
		this.bitrate=data.bitrate;
		this.encoderControls = data.encoderControls;;
		super.set(data);
	}

	public EncoderControls getEncoderControls(){
		return encoderControls;
	}
	public void setEncoderControls(EncoderControls encoderControls){
		this.encoderControls=encoderControls;
	}
	public int getBitrate(){
		return bitrate;
	}
	public void setBitrate(int bitrate){
		this.bitrate = bitrate;
	}
	public void setMediaFormat(MediaFormat mediaFormat){
		this.mediaFormat = mediaFormat;
	}
	public MediaFormat getMediaFormat(){
		return mediaFormat;
	}
	public void setMimeType(String mimeType){
		this.mimeType=mimeType;
	}
	public String getMimeType(){
		return mimeType;
	}
	
	public boolean equals(DataByteBufferConfig data) {
		return (data!=null && data.getMimeType().equals(mimeType)) ? super.equals(data) : false;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.toString());
		if (mimeType!=null)
			sb.append(", type: "+mimeType);
		if (mediaFormat!=null)
			sb.append(", format: set");
		return sb.toString();
	}
}
