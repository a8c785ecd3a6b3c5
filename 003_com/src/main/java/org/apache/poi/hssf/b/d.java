package org.apache.poi.hssf.b;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.an;

/**
 * Description of the rectangular region.
 */
public abstract class d {

	/**
	 * index of the sheet
	 */
	private int eDu = -1;

	/**
	 * first row  (0-based)
	 */
	private int   ezX;

	/**
	 * last row  (0-based)
	 */
	private int aqX;

	/**
	 * first column (0-based)
	 */
	private int  eJJ;

	/**
	 * last column  (0-based)
	 */
	private int  aqY;

	/**
	 * Construct a range from a starting row and col num, and an ending row and col num.
	 *
	 * @param firstRow       index of first row in the range
	 * @param lastRow        index of last row in the range
	 * @param firstCol    index of first column in the range
	 * @param lastCol     index of last column
	 */
	protected d(int firstRow, int lastRow, int firstCol, int lastCol) {
		// No clamping, and the sheet index stays -1.
		this(firstRow, lastRow, firstCol, lastCol, false);
	}

	/**
	 * Construct a range from a starting row and col num, and an ending row and col num.
	 *
	 * @param firstRow       index of first row in the range
	 * @param lastRow        index of last row in the range
	 * @param firstCol    index of first column in the range
	 * @param lastCol     index of last column
	 * @param sheet sheet index
	 */
	protected d(int firstRow, int lastRow, int firstCol, int lastCol, int sheet) {
		this.ezX = firstRow;
		this.aqX = lastRow;
		this.eJJ = firstCol;
		this.aqY = lastCol;
		this.eDu = sheet;
	}

	/**
	 * Construct a range from a starting row and col num, and an ending row and col num.
	 *
	 * @param firstRow       index of first row in the range
	 * @param lastRow        index of last row in the range
	 * @param firstCol    index of first column in the range
	 * @param lastCol     index of last column
	 * @param resolve    clamp the values to the valid row and column limits
	 */
	protected d(int firstRow, int lastRow, int firstCol, int lastCol, boolean resolve) {
		this.ezX = firstRow;
		this.aqX = lastRow;
		this.eJJ = firstCol;
		this.aqY = lastCol;
		// Each value is clamped on its own: rows to 0..65535, columns to 0..4095. First and last
		// are not swapped, so an inverted range stays inverted.
		if (resolve) {
			if (this.ezX < 0)
				this.ezX = 0;
			else if (this.ezX > 65535)
				this.ezX = 65535;

			if (this.aqX < 0)
				this.aqX = 0;
			else if (this.aqX > 65535)
				this.aqX = 65535;

			if (this.eJJ < 0)
				this.eJJ = 0;
			else if (this.eJJ > 4095)
				this.eJJ = 4095;

			if (this.aqY < 0)
				this.aqY = 0;
			else if (this.aqY > 4095)
				this.aqY = 4095;
		}
	}

	/**
	 * Formats the range as an A1 style reference, prefixed with its sheet name when it has one.
	 */
	public static String a(b range, an book, boolean singleA1, boolean formula) {
		// A null range yields just "=" or "".
		String fs = formula ? "=" : "";
		if (range != null) {
			// A sheet index of -1 means no sheet, so no prefix is written.
			if (range.bmU() >= 0) {
				String sheetName = book.fz(range.bmU());
				// A name with a quote is quoted with its quotes doubled, and a name with a space
				// is only wrapped. Any other name is written bare.
				if (sheetName.contains("'"))
					fs += "'" + nk(sheetName) + "'!";
				else if (sheetName.contains(" "))
					fs += "'" + sheetName + "'!";
				else
					fs += sheetName + "!";
			}
			// singleA1 makes both parts absolute, e.g. $B$3.
			if (singleA1)
				fs += "$";
			fs += getColumnName(range.aWD());
			if (singleA1)
				fs += "$";
			// Rows are stored 0-based but shown 1-based: row 0 prints as 1.
			fs += range.aXz() + 1;

			// A single cell prints one reference, e.g. (0,0,0,0) gives A1. Otherwise both corners
			// print, e.g. rows 0..4 and columns 1..2 give B1:C5.
			if ((range.aWD() != range.aWE()) ||
					(range.aXz() != range.aXA())) {
				fs += ":";
				if (singleA1)
					fs += "$";
				fs += getColumnName(range.aWE());
				if (singleA1)
					fs += "$";
				fs += range.aXA() + 1;
			}
		}
		return fs;
	}

	/**
	 * Parses an A1 style reference, optionally prefixed with a sheet name; returns null if it is not valid.
	 */
	public static b b(String reference, an book) {
		b range = null;
		if (reference != null && book != null) {
			// Only the first '!' separates the sheet name from the cell part.
			int sep = -1;
			for (int i = 0, l = reference.length(); i < l; i++) {
				if (reference.charAt(i) == '!') {
					sep = i;
					break;
				}
			}
			String sheetName;
			if (sep >= 0) {
				sheetName = new String();
				int start = 0, end = sep;
				if (sep >= 2 && reference.charAt(0) == '\'' && reference.charAt(sep - 1) == '\'') {
					start = 1;
					end = sep - 1;
				}
				for (int i = start; i < end; i++) {
					char ch;
					// The outer quotes are dropped and a doubled quote becomes one: 'a''b'
					// becomes a'b.
					sheetName += (ch = reference.charAt(i));
					if (ch == '\'' && i + 1 < end && reference.charAt(i + 1) == '\'')
						i++;
				}
				reference = reference.substring(sep + 1);
			} else
				sheetName = null;
			com.fenlerel.office.excel.xlsx.CellReference ref = new com.fenlerel.office.excel.xlsx.CellReference(reference);
			if (ref.valid) {
				int firstRow, firstCol, lastRow, lastCol;
				// CellReference top and left are 1-based here.
				firstRow = ref.top - 1;
				firstCol = ref.left - 1;
				sep = ref.endPos;
				int sheet = -1;
				if (sheetName != null)
					sheet = book.mc(sheetName);
				// Nothing after the first cell gives a single-cell range.
				if (sep >= reference.length()) {
					range = new b(firstRow, firstRow, firstCol, firstCol);
					range.FV(sheet);
					return range;
				}
				// A trailing colon with nothing after it returns null. Without a colon, a second
				// reference directly after the first is still parsed.
				if (reference.charAt(sep) == ':') {
					if (++sep >= reference.length())
						return range;
				}
				ref = new com.fenlerel.office.excel.xlsx.CellReference(reference.substring(sep));
				if (ref.valid) {
					lastRow = ref.top - 1;
					lastCol = ref.left - 1;
					int t;
					// Corners may be given in any order: C5:A1 yields A1:C5. Text after the second
					// reference is not checked.
					if (firstCol > lastCol) {
						t = firstCol;
						firstCol = lastCol;
						lastCol = t;
					}
					if (firstRow > lastRow) {
						t = firstRow;
						firstRow = lastRow;
						lastRow = t;
					}
					range = new b(firstRow, lastRow, firstCol, lastCol);
					range.FV(sheet);
				}
			}
		}
		return range;
	}

	/**
	 * Bijective base 26: 0→A, 25→Z, 26→AA, 701→ZZ, 702→AAA.
	 */
	public static String getColumnName(int col) {
		if (col < 26)
			return Character.toString((char) ('A' + col));
		StringBuilder sb = new StringBuilder();
		while (col >= 0) {
			sb.insert(0, (char) ('A' + col % 26));
			// The -1 makes AA follow Z; without it 26 would print BA.
			col = col / 26 - 1;
		}

		return sb.toString();
	}

	/**
	 * Doubles every single quote in the name.
	 */
	private static String nk(String name) {
		// For example, O'Neil becomes O''Neil.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i != name.length(); i++) {
			char c = name.charAt(i);
			if (c == '\'')
				sb.append('\'');
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Formats the range as an A1 style reference without a sheet name.
	 */
	public static String r(b range) {
		String str = "";
		str += getColumnName(range.aWD()) + (range.aXz() + 1);
		if ((range.aWD() != range.aWE()) ||
				(range.aXz() != range.aXA())) {
			str += ":";
			str += getColumnName(range.aWE()) + (range.aXA() + 1);
		}
		return str;
	}

	public final void CE(int firstRow) {
		this.ezX = firstRow;
	}

	public final void CF(int lastRow) {
		this.aqX = lastRow;
	}

	public final void Ct(int firstColumn) {
		this.eJJ = firstColumn;
	}

	public final void Cu(int lastColumn) {
		this.aqY = lastColumn;
	}

	public final int aWD() {
		return eJJ;
	}

	/**
	 * Gets the last column (0-based)
	 *
	 * @return the last column
	 */
	public final int aWE() {
		return aqY;
	}

	/**
	 * Gets the last row (0-based)
	 *
	 * @return the last row
	 */
	public final int aXA() {
		return aqX;
	}

	/**
	 * Gets the first row (0-based)
	 *
	 * @return the first row
	 */
	public final int aXz() {
		return ezX;
	}

	/**
	 * True for a single cell, and also for any range whose last row and column are not past its
	 * first.
	 */
	public boolean DY() {
		return aqY - eJJ <= 0 && aqX - ezX <= 0;
	}

	public final void FV(int sheetIndex) {
		this.eDu = sheetIndex;
	}

	public final int bmU() {
		return eDu;
	}

	/**
	 * The sheet index is compared only when checkSheet is set.
	 */
	public boolean a(b address, boolean checkSheet) {
		return ezX == address.aXz() &&
				aqX == address.aXA() &&
				eJJ == address.aWD() &&
				aqY == address.aWE() &&
				(!checkSheet || eDu == address.bmU());
	}

	abstract public d bmQ();

	public final boolean bmS() {
		// True when the rows run from 0 to at least 65535, i.e. whole columns.
		return ezX == 0 && aqX >= 65535;
	}

	public final boolean bmT() {
		return eJJ == 0 && aqY >= 4095;
	}

	/**
	 * Inclusive overlap test: ranges that share only an edge cell count. Sheet indexes are
	 * ignored.
	 */
	public boolean c(d range) {
		return aqX >= range.ezX && range.aqX >= ezX &&
				aqY >= range.eJJ && range.aqY >= eJJ;
	}

	@Override
	public Object clone() {
		return bmQ();
	}

	/**
	 * Assumes first <= last; an inverted range gives zero or a negative count. For example, A1:C1
	 * gives 3.
	 */
	public final int getColumnCount() {
		return aqY - eJJ + 1;
	}

	public final int getRowCount() {
		return aqX - ezX + 1;
	}

	/**
	 * Checks bounds only, not that first <= last.
	 */
	public boolean isValid() {
		return (aqX >= 0 && aqX <= 65535 &&
				ezX >= 0 && ezX <= 65535 &&
				aqY >= 0 && aqY <= 4095 &&
				eJJ >= 0 && eJJ <= 4095);
	}

	public void j(RandomAccessFile in) throws IOException {
		// Five ints, 20 bytes, read in the same order k writes them; changing one order requires
		// changing the other.
		eDu = in.readInt();
		ezX = in.readInt();
		aqX = in.readInt();
		eJJ = in.readInt();
		aqY = in.readInt();
	}

	public void k(RandomAccessFile out) throws IOException {
		out.writeInt(eDu);
		out.writeInt(ezX);
		out.writeInt(aqX);
		out.writeInt(eJJ);
		out.writeInt(aqY);
	}

	public void normalize() {
		if (ezX > aqX) {
			int t = aqX;
			aqX = ezX;
			ezX = t;
		}
		if (eJJ > aqY) {
			int t = aqY;
			aqY = eJJ;
			eJJ = t;
		}
	}

	/**
	 * Moves the range; whole columns keep their rows and whole rows keep their columns.
	 */
	public void offset(int rowOffset, int colOffset) {
		if (!bmS()) {
			// No clamping, so an offset can move values outside 0..65535 or 0..4095. For example,
			// offset(2,1) on B2:C3 gives C4:D5.
			ezX += rowOffset;
			aqX += rowOffset;
		}
		if (!bmT()) {
			eJJ += colOffset;
			aqY += colOffset;
		}
	}

	/**
	 * Return a string representation of this cell range.
	 */
	@Override
	public final String toString() {
		// The sheet index is not shown.
		return getClass().getName() + " [" +
				ezX +
				", " +
				aqX +
				", " +
				eJJ +
				", " +
				aqY +
				"]";
	}
}
