/*
 * Fans one input out to many children. New children wait in configureSet until configDataStoreI
 * has an original config; each then gets a copy stamped with the current data time and moves to
 * workingSet, which receives every packet. When the last child leaves, a delayed task closes the
 * distributor and runs closeLastCall unless a child attaches first. workFlag false means closed,
 * and attachChild then refuses new children.
 */
package miv.astudio.core.streams;

import java.util.HashSet;
import java.util.Timer;

import miv.astudio.common.L;
import miv.astudio.common.calls.Call;
import miv.astudio.common.thread.ThreadEx;
import miv.astudio.core.streams.data.Data;
import miv.astudio.core.streams.misc.ConfigDataStoreI;

public class StreamDistributor extends StreamEnd {
	private static final String TAG = "StreamDistributor";
	private Timer timer;

	private final HashSet<Stream> workingSet = new HashSet<>();
	private final HashSet<Stream> configureSet = new HashSet<>();

	private boolean workFlag = true;

	private final int closeTimeout;
	private final Call closeLastCall;
	private final ConfigDataStoreI configDataStoreI;

	public StreamDistributor(int closeTimeout, Call closeLastCall, ConfigDataStoreI configDataStoreI, Stream child) {
		this.closeTimeout = closeTimeout;
		this.closeLastCall = closeLastCall;
		this.configDataStoreI = configDataStoreI;
		attachChild(child);
	}

	@Override
	public void send(Data data) {
		// The store may consume the data and return null, in which case nothing is forwarded.
		data = configDataStoreI.process(data);

		if (data == null)
			return;

		synchronized (this) {
			if (configureSet.size() > 0) {
				Data origConfig = configDataStoreI.getOrigConfig(data);
				// With no original config yet, waiting children stay in configureSet and receive
				// nothing this round.
				if (origConfig != null) {

					for (Stream s : configureSet) {

						Data d = origConfig.dup();
						d.setTimeStampMus(data.getTimeStampMus());
						s.send(d);

						workingSet.add(s);
					}
					configureSet.clear();
				}
			}

			int sz = workingSet.size();
			if (sz > 0) {
				if (sz == 1) {
					for (Stream s : workingSet) {
						s.send(data);
					}
				} else {
					int i = 0;
					for (Stream s : workingSet) {
						// Example: with 3 children the first two get copies and the third gets the
						// original, saving one copy.
						s.send(++i != sz ? data.dup() : data);
					}
				}
			}
		}
	}

	public boolean attachChild(Stream child) {
		synchronized (this) {
			if (workFlag) {
				// A child that already has a parent makes the base setParent throw before it is
				// added.
				child.setParent(this);

				configureSet.add(child);

				// A pending close is cancelled, since the distributor has a child again.
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
			}
			return workFlag;
		}

	}

	@Override
	public void removeChild(Stream child) {
		synchronized (this) {
			configureSet.remove(child);
			workingSet.remove(child);

			if (configureSet.size() == 0 && workingSet.size() == 0) {

				// The task rechecks under the lock because a child may attach, or close may run,
				// before the delay ends.
				timer = ThreadEx.startDelay(TAG, closeTimeout, new Runnable() {
					@Override
					public void run() {
							// Only the check holds this stage's lock: closeLastCall takes the holder's lock, which
							// StreamHolder.close holds while it closes this stage.
							boolean flag = false;
							synchronized (StreamDistributor.this) {
								if (StreamDistributor.this.workFlag && StreamDistributor.this.configureSet.size() == 0
										&& StreamDistributor.this.workingSet.size() == 0) {
									workFlag = false;
									flag = true;
								}
							}

							if (flag)
								try {
									closeLastCall.back();
									synchronized (StreamDistributor.this) {
										StreamDistributor.super.close();
									}
								} catch (Exception e) {
									L.e(TAG, "closeTimeout", e);
								}
					}
				});
			}
		}
	}

	public int getDistributorSize() {
		synchronized (this) {
			return configureSet.size() + workingSet.size();
		}
	}

	@Override
	public void close() {
		synchronized (this) {
			if (workFlag) {
				workFlag = false;
				// Stream.close clears the child and detaches from the parent; workFlag makes
				// repeat calls do nothing.
				super.close();
			}
		}
	}

	public boolean isClose() {
		synchronized (this) {
			return !workFlag;
		}
	}
}
