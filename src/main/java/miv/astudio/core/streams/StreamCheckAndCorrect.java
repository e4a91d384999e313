/*
 * Guards timestamp order in a stream. Non-error data older than the newest timestamp seen is
 * logged and dropped, and late error packets are pulled forward to that timestamp. checkTimeout
 * injects one error packet once more than 60 s pass after the newest timestamp.
 */
package miv.astudio.core.streams;

import miv.astudio.common.L;
import miv.astudio.core.streams.data.Data;
import miv.astudio.core.streams.data.DataByteBufferError;

public class StreamCheckAndCorrect extends Stream {
	private static final String TAG = "StreamCheckAndCorrect";
	/**
	 * Newest timestamp seen; it only rises.
	 */
	private volatile long lastTimeStampMus = 0;
	private final String name;
	private boolean sendTimeoutFlag;

	public StreamCheckAndCorrect(String name, Stream child) {
		super(child);
		this.name = name;
	}

	@Override
	synchronized protected Data process(Data data) {
		long dataTimeStampMus = data.getTimeStampMus();
		// A zero timestamp is logged but still passed on, and it cannot lower lastTimeStampMus.
		if (dataTimeStampMus != 0) {
			if (lastTimeStampMus > dataTimeStampMus) {
				if (data instanceof DataByteBufferError)
					data.setTimeStampMus(lastTimeStampMus);
				else {
					L.e(TAG, name + " dataCheck prev > dataTimeMus " + (lastTimeStampMus - dataTimeStampMus) + " " + lastTimeStampMus + " " + dataTimeStampMus + "Mus " + data);
					return null;
				}
			}
		} else
			L.e(TAG, name + " dataCheck timestamp = 0 " + data);

		lastTimeStampMus = Math.max(lastTimeStampMus, dataTimeStampMus);
		return data;
	}

	public void checkTimeout() {
		// 60*1000*1000 µs is 60 s; sendTimeoutFlag is never reset, so at most one timeout error is
		// sent.
		if (System.nanoTime() / 1000 - lastTimeStampMus > 60 * 1000 * 1000 && !sendTimeoutFlag) {
			sendTimeoutFlag = true;
			send(new DataByteBufferError("Stream timeout " + (System.nanoTime() / 1000 - lastTimeStampMus) / 1000000, false));
		}
	}
}
