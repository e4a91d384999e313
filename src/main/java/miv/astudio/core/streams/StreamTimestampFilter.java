/*
 * Keeps timestamps non-decreasing. Late DataShortArray packets are dropped, while other late data
 * is restamped to the newest timestamp seen, which only rises.
 */
package miv.astudio.core.streams;

import miv.astudio.core.streams.data.Data;
import miv.astudio.core.streams.data.DataShortArray;

public class StreamTimestampFilter extends Stream {
	private long lastTimeStampMus;

	public StreamTimestampFilter(Stream child) {
		super(child);
	}

	@Override
	synchronized protected Data process(Data data) {
		long timeStampMus = data.getTimeStampMus();
		if (lastTimeStampMus > timeStampMus) {
			if (data instanceof DataShortArray)
				return null;

			data.setTimeStampMus(lastTimeStampMus);
		} else
			lastTimeStampMus = timeStampMus;

		return data;
	}
}
