/*
 * Carries a fixed mute on/off switch with timestamp 0, so toString reads like "mute: true, 0 Ms".
 */
package miv.astudio.core.streams.data;

public class DataMute extends Data {
	private final boolean muteFlag;
	
	public DataMute(boolean muteFlag){
		super(0);
		this.muteFlag = muteFlag;
	}
	
	public boolean isMute(){
		return muteFlag;
	}
	
	@Override
	public DataMute dup(){
		return new DataMute(muteFlag);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("mute: "+muteFlag);
		sb.append(", "+super.toString());
		return sb.toString();
	}
}
