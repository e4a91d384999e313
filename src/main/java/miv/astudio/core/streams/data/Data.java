/*
 * Base stream item carrying a timestamp, copied with dup and set, and printed relative to a start
 * time shared by all instances.
 */
package miv.astudio.core.streams.data;

public class Data {
	private static volatile long toStringStartTime;
	protected long timeStampMus = 0;
	
	public Data(){ };
	
	public Data(long timeStampMus){
		this.timeStampMus = timeStampMus;
	}
	public long getTimeStampMus(){
		return timeStampMus;
	}
	public void setTimeStampMus(long timeStampMus){
		this.timeStampMus = timeStampMus;
	}
	
	public Data dup(){
		return new Data(timeStampMus);
	}
	public void set(Data data){
		this.timeStampMus = data.timeStampMus;
	}
	@Override
	public String toString() {
		// The first stamp above 100000 becomes the shared zero for every instance; e.g. start
		// 5000000 and stamp 7500000 print "stamp: 2500 Ms".
		if (timeStampMus > 0){
			if (toStringStartTime == 0 && timeStampMus > 100000)
				toStringStartTime = timeStampMus;
			return "stamp: "+((timeStampMus-toStringStartTime)/1000)+" Ms";
		}else{
			return "0 Ms";
		}
	}
}
