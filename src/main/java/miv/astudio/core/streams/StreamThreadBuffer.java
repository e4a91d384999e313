/*
 * Decouples the sender from downstream work. send only queues data and wakes a worker thread
 * started in the constructor, which forwards items in arrival order through the base send, running
 * process and then the child. close interrupts that thread.
 */
package miv.astudio.core.streams;

import java.util.LinkedList;

import miv.astudio.common.L;
import miv.astudio.common.thread.ThreadEx;
import miv.astudio.core.streams.data.Data;

public class StreamThreadBuffer extends Stream implements Runnable {
	private static final String TAG = "StreamThreadBuffer";

	private final LinkedList<Data> buffer = new LinkedList<>();

	private final Thread thread;

	public StreamThreadBuffer(Stream child) {
		super(child);

		thread = ThreadEx.start(TAG, this);
	}

	@Override
	public void send(Data data) {
		synchronized (this) {
			// Once 101 items are pending, all of them are discarded before the new one is added.
			if (buffer.size() > 100) {
				L.eu(TAG, "buffer.size() > 100");
				buffer.clear();
			}

			buffer.add(data);
			notify();
		}
	}

	@Override
	public void run() {
		try {
			Thread thisThread = Thread.currentThread();
			while (!thisThread.isInterrupted()) {
				Data data;
				synchronized (this) {
					// wait releases the lock; an interrupt during it throws InterruptedException,
					// which ends the loop without logging.
					while (buffer.isEmpty())
						this.wait();

					data = buffer.removeFirst();
				}

				// Called outside the lock, so a slow child does not block senders.
				super.send(data);
			}
		} catch (Exception e) {
			if (!(e instanceof InterruptedException))
				L.e(TAG, "run", e);
		}
	}

	@Override
	public void close() {
		thread.interrupt();
		super.close();
	}
}
