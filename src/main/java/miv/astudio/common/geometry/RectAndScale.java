/*
 * Pairs an integer rectangle with a scale kept at 1 or more; equality compares both, while the
 * hash uses only the scale, so equal objects always hash alike.
 */
package miv.astudio.common.geometry;

import miv.astudio.common.Utils;

public class RectAndScale {
	public RectI rect;
	public int scale;
	
	public RectAndScale(int scale, RectI rect)
	{
		// Zero or negative scales become 1.
		this.scale = scale < 1 ? 1 : scale;
		this.rect = rect;
	}
	
	public RectAndScale(int scale, Size size) {
		this(scale, new RectI(0, 0, size.getWidth(), size.getHeight()));
	}
	
	public boolean equals(RectAndScale o) {
		return o != null && scale == o.scale && Utils.equals(rect, o.rect);
	}
	
	@Override
	public boolean equals(Object o) {
		return o instanceof RectAndScale && equals((RectAndScale) o);
	}
	
	@Override
	public int hashCode() {
		return scale;
	}
	
	@Override
	public String toString()
	{
		return "RectAndScale{" +
				"rect=" + rect +
				", scale=" + scale +
				'}';
	}
}
