package org.apache.poi.hssf.b;

import org.apache.poi.util.LittleEndian;

/**
 * Description of the rectangular region, with the columns stored in single bytes.
 */
public final class c extends d {

	public c(int firstRow, int lastRow, int firstCol, int lastCol) {
		super(firstRow, lastRow, firstCol, lastCol);
	}

	/**
	 * Construct object from a input stream.
	 *
	 * @param in the record stream to read the record from
	 */
	public c(org.apache.poi.hssf.record.RecordInputStream in) {
		// Same field order as b, but the two columns are read with bck.
		super(n(in), in.eV(), in.bck(), in.bck(), false);
	}

	public static int FU(int numberOfRanges){
		// Six bytes per range, e.g. 3 ranges take 18 bytes.
		return numberOfRanges * 6;
	}

	private static int n(org.apache.poi.hssf.record.RecordInputStream in) {
		// Checks all 6 bytes up front, so a short record fails before any field is read.
		if(in.available() < 6) {
			throw new RuntimeException("Ran out of data reading CellRangeAddress");
		}
		return in.eV();
	}
	@Override
	public d bmQ() {
		return bmR();
	}

	public c bmR(){
		c ca = new c(aXz(), aXA(), aWD(), aWE());
		ca.FV(bmU());
		return ca;
	}

	@Override
	public Object clone() {
		return bmR();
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
		// Rows go at offsets 0 and 2 and columns in single-byte slots at 4 and 5. The return value
		// is always 6.
		int k = offset;
		LittleEndian.E(data, k + 0, aXz());
		LittleEndian.E(data, k + 2, aXA());
		LittleEndian.D(data, k + 4, aWD());
		LittleEndian.D(data, k + 5, aWE());
		return FU(1);
	}
}
