/*
 * H265 variant adding a vps buffer to sps and pps, stored and returned as duplicates like the
 * others.
 */
package miv.astudio.core.streams.data;

import java.nio.ByteBuffer;

import miv.astudio.common.Utils;

public class DataByteBufferConfigVideoHCodecH265 extends DataByteBufferConfigVideoHCodec {
	public ByteBuffer vps;
	/**
	 * A null vps clears the stored one.
	 */
	public void setParams(ByteBuffer sps, ByteBuffer pps, ByteBuffer vps){
		this.vps = vps!=null ? vps.duplicate() : null;
		this.setParams(sps, pps);
	}

	//DataByteBuffer overrides
	@Override
	public DataByteBufferConfigVideoHCodecH265 dup(){
		DataByteBufferConfigVideoHCodecH265 data = new DataByteBufferConfigVideoHCodecH265();
		data.set(this);
		return data;
	}
	public void set(DataByteBufferConfigVideoHCodecH265 data){
		// vps is copied here; the inherited set then copies sps and pps again through the
		// two-argument overload, which leaves vps untouched.
		this.setParams(data.sps, data.pps, data.vps);
		super.set(data);
	}

	public ByteBuffer getVPSParam(){
		return vps != null ? vps.duplicate() : null;
	}

	@Override
	public String toString() {
		StringBuffer res = new StringBuffer();
		res.append(super.toString());
		res.append(", vps: "+(vps!=null ? "set" : "none"));
		return res.toString();
	}
	
	public boolean equals(DataByteBufferConfigVideoHCodecH265 data) {
		return data!=null && Utils.compareByteBuffer(vps, data.getVPSParam()) && super.equals(data);
	}
}
