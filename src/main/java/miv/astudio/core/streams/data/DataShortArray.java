/*
 * Timestamped short sample array; dup and set share the array reference rather than copying the
 * samples.
 */
package miv.astudio.core.streams.data;

public class DataShortArray extends Data {
	private short[] buffer;
	
	public DataShortArray(short[] buffer, long timeStampMus){
		super(timeStampMus);
		this.buffer = buffer;
	}
	public DataShortArray dup(){
		return new DataShortArray(buffer,getTimeStampMus());
	}
	@Override
	public void set(Data data){
		// The argument must be a DataShortArray or the cast throws ClassCastException.
		this.buffer = ((DataShortArray)data).buffer;
		super.set(data);
	}
	public short[] getShortData(){
		return this.buffer;
	}
}
