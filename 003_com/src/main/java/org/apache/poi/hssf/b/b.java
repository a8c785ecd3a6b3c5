package org.apache.poi.hssf.b;

import org.apache.poi.util.LittleEndian;

/**
 * Description of the rectangular region.
 */
public final class b extends d {

	public b(int firstRow, int lastRow, int firstCol, int lastCol) {
		super(firstRow, lastRow, firstCol, lastCol);
	}

	/**
	 * Construct object from its coordinates and a sheet index
	 *
	 * @param firstRow the first row
	 * @param lastRow the last row
	 * @param firstCol the first column
	 * @param lastCol the last column
	 * @param sheet sheet index
	 */
	public b(int firstRow, int lastRow, int firstCol, int lastCol, int sheet) {
		super(firstRow, lastRow, firstCol, lastCol, sheet);
	}

	public b(int firstRow, int lastRow, int firstCol, int lastCol, boolean resolve){
		super(firstRow, lastRow, firstCol, lastCol, resolve);
	}

	/**
	 * Construct object from a input stream.
	 *
	 * @param in the record stream to read the record from
	 */
	public b(org.apache.poi.hssf.record.RecordInputStream in) {
		// Java evaluates arguments left to right, so n runs its length check before the other
		// three reads. Fields are read as first row, last row, first column, last column, with no
		// clamping.
		super(n(in), in.eV(), in.eV(), in.eV(), false);
	}

	/**
	 * Eight bytes per range, e.g. 3 ranges take 24 bytes.
	 */
	public static int FU(int numberOfRanges){
		return numberOfRanges * 8;
	}

	private static int n(org.apache.poi.hssf.record.RecordInputStream in) {
		// Fails before any field is read, so a short record never yields a partly read range.
		if(in.available() < 8) {
			throw new RuntimeException("Ran out of data reading CellRangeAddress");
		}
		return in.eV();
	}

	/**
	 * The copy's sheet index stays -1; use bmP to keep it.
	 */
	public b bmO(){
		return new b(aXz(), aXA(), aWD(), aWE());
	}

	public b bmP(){
		b ca = new b(aXz(), aXA(), aWD(), aWE());
		ca.FV(bmU());
		return ca;
	}

	@Override
	public d bmQ() {
		return bmP();
	}

	@Override
	public Object clone() {
		return bmP();
	}

	/**
	 * Writes the content to <tt>data</tt>.
	 *
	 * @param offset   the offset at which writing starts
	 * @param data the buffer to write to.
	 *
	 * @return num bytes written.
	 */
	public int g(int offset, byte[] data) {
		// Fields go at offsets 0, 2, 4 and 6 in read order. The caller must leave 8 bytes from
		// offset. The return value is always 8.
		int k = offset;
		LittleEndian.E(data, k + 0, aXz());
		LittleEndian.E(data, k + 2, aXA());
		LittleEndian.E(data, k + 4, aWD());
		LittleEndian.E(data, k + 6, aWE());
		return FU(1);
	}
}
