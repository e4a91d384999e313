/*
 * Logs every passing packet through L.s and forwards it unchanged.
 */
package miv.astudio.core.streams;

import miv.astudio.common.L;
import miv.astudio.core.streams.data.Data;

public class StreamShowData extends Stream {
	private int count = 0;

	public StreamShowData(Stream child) {
		super(child);
	}

	@Override
	protected Data process(Data data) {
		L.s("### Data: " + data);
		return data;
	}
}
