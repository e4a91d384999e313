/*
 * Base for stages that get their child through setChild after construction instead of through the
 * constructor. Its removeChild only unlinks the child, so a child closing leaves this stage open.
 */
package miv.astudio.core.streams;

public class StreamEnd extends Stream {

	public StreamEnd() {
		super(null);
	}

	public StreamEnd(Stream child) {
		super(null);
		// Always throws; children must be attached with setChild.
		throw new RuntimeException("use Stream class");
	}

	protected void setChild(Stream child) {
		if (this.child != null) {
			throw new RuntimeException("child already exists");
		}
		if (child == null) {
			throw new RuntimeException("null child");
		}
		this.child = child;
		child.setParent(this);
	}

	@Override
	protected void removeChild(Stream child) {
		if (this.child == child)
			this.child = null;
	}
}
