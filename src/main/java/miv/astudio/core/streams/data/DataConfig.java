/*
 * Base type for timestamped configuration items, adding nothing beyond the timestamp.
 */
package miv.astudio.core.streams.data;

public class DataConfig extends Data {
	public DataConfig(long timeStampMus){
		super(timeStampMus);
	}
}
