/*
 * Audio codec configuration adding sample rate and channel count to the mime type and bitrate,
 * with no encoder controls. Its set copies these two fields and then chains up through each parent
 * set, and equals checks them before the inherited mime type, flags and buffer comparison.
 */
package miv.astudio.core.streams.data;

public class DataByteBufferConfigAudio extends DataByteBufferConfig {
	private int sampleRate;
	private int channelCount;
	

	public DataByteBufferConfigAudio(String mimeType, int bitrate, int sampleRate, int channelCount){
		super(mimeType,bitrate,null);
		this.sampleRate = sampleRate;
		this.channelCount = channelCount;
	}
		
	//DataByteBuffer overrides
	@Override
	public DataByteBufferConfigAudio dup(){
		// The placeholder constructor values are all overwritten by set.
		DataByteBufferConfigAudio data = new DataByteBufferConfigAudio(null,0,0,0);
		data.set(this);
		return data;
	}
	public void set(DataByteBufferConfigAudio data){
		this.sampleRate = data.sampleRate;
		this.channelCount = data.channelCount; 
		super.set(data);
	}
	
	//getters/setters
	public int getSampleRate() {
		return sampleRate;
	}
	
	private void setSampleRate(int sampleRate){
		this.sampleRate = sampleRate;
	}
	
	public int getChannelCount() {
		return channelCount;
	}
	
	private void setChannelCount(int channelCount) {
		this.channelCount = channelCount;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.toString());
		// e.g. 44100 Hz with 2 channels appends ", rate: 44100, channel: 2".
		sb.append(", rate: "+sampleRate+", channel: "+channelCount);
		return sb.toString();
	}
	
	public boolean equals(DataByteBufferConfigAudio data) {
		return data!=null && (sampleRate==data.getSampleRate()) && (channelCount==data.getChannelCount()) && super.equals(data);
	}
}
