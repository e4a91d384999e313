/*
 * Video configuration that also holds sps and pps buffers. Each is stored and handed out as a
 * duplicate, so readers can consume a returned buffer without moving the stored one's position,
 * and null arguments clear a stored buffer.
 */
package miv.astudio.core.streams.data;

import java.nio.ByteBuffer;

import miv.astudio.common.Utils;

public class DataByteBufferConfigVideoHCodec extends DataByteBufferConfigVideo {
	public ByteBuffer sps,pps;
	public void setParams(ByteBuffer sps, ByteBuffer pps){
		this.sps = sps!=null ? sps.duplicate() : null;
		this.pps = pps!=null ? pps.duplicate() : null;
	}

	//DataByteBuffer overrides
	@Override
	public DataByteBufferConfigVideoHCodec dup(){
		// The copy is created as the H264 subclass, then set copies the parameters and all parent
		// fields into it.
		DataByteBufferConfigVideoHCodecH264 data = new DataByteBufferConfigVideoHCodecH264();
		data.set(this);
		return data;
	}
	public void set(DataByteBufferConfigVideoHCodec data){
		this.setParams(data.sps, data.pps);
		super.set(data);
	}

	public ByteBuffer getSPSParam(){
		return sps != null ? sps.duplicate() : null;
	}

	public ByteBuffer getPPSParam(){
		return pps != null ? pps.duplicate() : null;
	}

	@Override
	public String toString() {
		StringBuffer res = new StringBuffer();
		res.append(super.toString());
		res.append(", sps: "+(sps!=null ? "set" : "none"));
		res.append(", pps: "+(pps!=null ? "set" : "none"));
		return res.toString();
	}
	
	public boolean equals(DataByteBufferConfigVideoHCodec data) {
		// Parameters are compared first, then the video size and the inherited fields.
		return data!=null && Utils.compareByteBuffer(sps, data.getSPSParam()) && Utils.compareByteBuffer(pps, data.getPPSParam()) && super.equals(data);
	}
}
