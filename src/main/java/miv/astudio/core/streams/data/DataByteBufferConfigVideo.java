/*
 * Video codec configuration adding frame size and key-frame interval to the shared codec settings.
 * dup and set copy every field down the chain, while equals compares only width, height and the
 * inherited mime type, flags and buffer, leaving key interval and bitrate out.
 */
package miv.astudio.core.streams.data;

import miv.astudio.core.encoders.EncoderControls;

public class DataByteBufferConfigVideo extends DataByteBufferConfig {
	private int width,height;
	private double keyInterval = 0;
	
	public DataByteBufferConfigVideo(String mimeType, int bitrate, int width, int height, double keyInterval, EncoderControls encoderControls) {
		super(mimeType,bitrate,encoderControls);
		this.width = width;
		this.height = height;
		this.keyInterval = keyInterval;
	}
	public DataByteBufferConfigVideo() {
		super();
	}

	public String getResolution() {
		// Joins with the multiplication sign, e.g. 1280×720, while toString uses a plain x.
		return width+"\u00D7"+height;
	}

	private void setResolution(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	public int getWidth(){
		return width;
	}
	
	public int getHeight(){
		return height;
	}
	
	public double getKeyInterval() {
		return keyInterval;
	}

	public void setKeyInterval(double keyInterval) {
		this.keyInterval = keyInterval;
	}

	//DataByteBuffer overrides
	@Override
	public DataByteBufferConfigVideo dup(){
		// The constructor arguments are placeholders; set replaces each of them from this
		// instance.
		DataByteBufferConfigVideo data = new DataByteBufferConfigVideo(null,0,0,0,0,null);
		data.set(this);
		return data;
	}
	public void set(DataByteBufferConfigVideo data){
		width = data.width;
		height = data.height;
		keyInterval = data.keyInterval;
		super.set(data);
	}
	@Override
	public String toString() {
		StringBuffer res = new StringBuffer();
		res.append(super.toString());
		res.append(", res: "+width+"x"+height);
		return res.toString();
	}
	public boolean equals(DataByteBufferConfigVideo data) {
		return data!=null && (data.getWidth()==width) && (data.getHeight()==height) && super.equals(data);
	}

	
}
