/*
 * Links stages into a chain in which each stage holds one child and one parent. send runs process
 * and forwards any non-null result to the child, so data flows from the outermost stage to the
 * innermost one. Closing a stage clears its child and calls the parent's removeChild, which in
 * this base class closes the parent too, so a close climbs up the chain.
 */
package miv.astudio.core.streams;

import miv.astudio.core.streams.data.Data;

public class Stream {
	private Stream parent;
	protected Stream child;

	public Stream(Stream child) {
		if (child != null) {
			this.child = child;
			child.setParent(this);
		}
	}

	protected void setParent(Stream parent) {
		// A second non-null parent is refused, but passing null to clear the link is always
		// accepted.
		if (this.parent != null && parent != null) {
			throw new RuntimeException("parent already exists");
		}
		this.parent = parent;
	}

	public void send(Data data) {
		Data processedData = process(data);
		if (processedData != null)
			toChild(processedData);
	}

	protected void toChild(Data data) {
		if (child != null)
			child.send(data);
	}

	/**
	 * Closing this stage here is what makes a child's close cascade upward.
	 */
	protected void removeChild(Stream stream) {
		if (child == stream)
			close();
	}

	@Override
	public String toString() {
		return "parent: " + (parent != null ? parent.getClass().getName() : "null") + " child: "
				+ (child != null ? child.getClass().getName() : "null");
	}

	public void close() {
		child = null;
		if (parent != null) {
			parent.removeChild(this);
			parent = null;
		}
	}

	/**
	 * Returning null drops the data; the default passes it on unchanged.
	 */
	protected Data process(Data data) {
		return data;
	}
}
