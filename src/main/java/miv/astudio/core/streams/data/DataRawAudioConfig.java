/*
 * Raw audio format item holding a channel count and sample rate at a timestamp.
 */
package miv.astudio.core.streams.data;

public class DataRawAudioConfig extends DataConfig {
	private int channelCount,sampleRate;
	
	/**
	 * The argument order is channels, rate, then timestamp, unlike the encoded audio config, which
	 * takes rate before channels.
	 */
	public DataRawAudioConfig(int channelCount, int sampleRate, long timeStampMus){
		super(timeStampMus);
		this.channelCount = channelCount;
		this.sampleRate = sampleRate;
	}
	
	public int getChannelCount() {
		return channelCount;
	}

	public int getSampleRate() {
		return sampleRate;
	}
	
	@Override
	public Data dup(){
		// Returned as Data, so callers need a cast to reach the audio fields.
		return new DataRawAudioConfig(channelCount, sampleRate, getTimeStampMus());
	}

	public void set(DataRawAudioConfig data){
		this.channelCount = data.channelCount;
		this.sampleRate = data.sampleRate;
		super.set(data);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("channelCount: "+channelCount);
		sb.append(", sampleRate: "+sampleRate);
		sb.append(", "+super.toString());
		return sb.toString();
	}
	public boolean equals(DataRawAudioConfig data) {
		// The timestamp is not compared, so the same format at different times counts as equal.
		return data!=null && (data.channelCount == this.channelCount) && (data.sampleRate == this.sampleRate);
	}
}
