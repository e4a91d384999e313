/*
 * Error item carrying a message and a critical flag through the stream, with no payload buffer.
 */
package miv.astudio.core.streams.data;

public class DataByteBufferError extends DataByteBuffer {
	private boolean criticalError;
	private String errorStr;
	
	public DataByteBufferError() {
		super();
	}
	
	public DataByteBufferError(String error) {
		// Errors default to critical.
		this(error,true);
	}
	
	public DataByteBufferError(String error, boolean isCriticalError) {
		// Stamp comes from the monotonic nanosecond clock divided by 1000, with flags 0 and no
		// buffer.
		super(System.nanoTime()/1000,0,null);
		this.errorStr = error;
		this.criticalError = isCriticalError;
	}
	
	public boolean isCriticalError(){
		return this.criticalError;
	}
	
    //DataByteBuffer overrides
    @Override
	public DataByteBufferError dup(){
    	// The blank instance starts with FLAG_NOT_SET; set then copies the flags and all other
    	// fields.
    	DataByteBufferError data = new DataByteBufferError();
		data.set(this);
		return data;
	}
	public void set(DataByteBufferError data){
		this.errorStr = data.errorStr;
		this.criticalError = data.criticalError;
		super.set(data);
	}
	
	private void setError(String error){
		this.errorStr = error;
	}

	public String getError() {
		return this.errorStr;
	}
	
}
