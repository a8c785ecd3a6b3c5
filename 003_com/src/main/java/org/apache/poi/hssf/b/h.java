package org.apache.poi.hssf.b;

/**
 * Holds four long values that can be copied from another instance.
 */
public class h {

	public long eJX;
	public long eJY;
	public long eJZ;
	public long eKa;

	public h(long left, long top, long right, long bottom) {
		this.eJX = left;
		this.eJY = top;
		this.eJZ = right;
		this.eKa = bottom;

	}

	/**
	 * Copies all four values from layout, which must not be null.
	 */
	public void a(h layout) {
		this.eJX = layout.eJX;
		this.eJY = layout.eJY;
		this.eJZ = layout.eJZ;
		this.eKa = layout.eKa;

	}
}
