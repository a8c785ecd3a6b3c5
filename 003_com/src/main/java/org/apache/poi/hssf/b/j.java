package org.apache.poi.hssf.b;

/**
 * Immutable holder of a position, two extents, a style byte and a flag.
 */
public class j {

	private boolean eKg = false;

	private short x;
	private short y;
	private short eKd;
	private short eKe;

	private byte eKf;

	/**
	 * Values are stored unchanged; nothing checks that right and bottom are not less than x and y.
	 */
	public j(short x, short y, short right, short bottom,byte style,boolean visible) {
		this.x = x;
		this.y = y;
		this.eKd = right;
		this.eKe = bottom;
		this.eKf = style;
		this.eKg = visible;
	}

	public short bnf() {
		return x;
	}

	public short bng() {
		return y;
	}

	public short bnh() {
		return eKd;
	}

	public short bni() {
		return eKe;
	}

	public byte bnj() {
		return eKf;
	}

	public boolean bnk() {
		return eKg;
	}
}
