/*
 * Walks a rectangular range of one sheet cell by cell, left to right and then row by row, and
 * reads the current cell as a number, text, type code or blank flag. The constructor looks up the
 * sheet by the range's sheet index, normalizes the range and moves to its top-left cell through
 * bna. bmZ advances the row, the column and the cached row and cell together. Readers assert
 * isValid, which is false if the sheet was not found or once the cursor passes the last row.
 */
package org.apache.poi.hssf.b;

import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.ae;
import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;

/**
 * Walks the cells of a range row by row.
 */
public class f {
	protected d eJK = null;
	protected HSSFDataFormatter eJL = null;
	private aj _sheet = null;
	private af eJM = null;
	private org.apache.poi.hssf.usermodel.f eJN = null;
	private int eBP, eJO;

	public f(d range, an book) {
		a(range, book);
	}

	private void a(d range, an book) {
		try {
			_sheet = book.FP(range.bmU());
			if (_sheet != null) {
				this.eJK = range;
				// Swaps reversed bounds so bmZ's stepping works; this also changes the caller's
				// range object.
				this.eJK.normalize();
				bna();
			}
		} catch (Throwable e) {
			// the cursor stays invalid
		}
	}

	/**
	 * With castToString, type 3 gives 0 and a boolean gives 1 or 0; other types and a missing cell
	 * give zeroValue.
	 */
	public double b(double zeroValue, boolean castToString) {
		assert isValid();
		double val = 0;
		if (eJN != null) {
			int ct = eJN.big();
			// a formula cell reports the type of its cached result
			if (ct == 2)
				ct = eJN.bix();
			if (ct == 0) {
				val = eJN.bil();
			} else if (castToString && ct == 3)
				val = 0;
			else if (castToString && ct == 4)
				val = eJN.biq() ? 1 : 0;
			else
				val = zeroValue;
		} else
			val = zeroValue;
		return val;
	}

	public int bmY() {
		assert isValid();
		int t;
		// A missing cell reports 3, the type hJ treats as blank.
		if (eJN == null)
			t = 3;
		else {
			t = eJN.big();
			if (t == 2)
				t = eJN.bix();
		}
		return t;
	}

	public void bmZ() {
		// Example: for B2:C3 the cursor visits B2, C2, B3, C3, and after C3 isValid turns false.
		if (eJO == eJK.aWE()) {
			eBP++;
			if (eBP <= eJK.aXA()) {
				eJM = _sheet.FJ(eBP);
				eJO = eJK.aWD();
			} else {
				eJM = null;
			}
		} else
			eJO++;
		// A row or cell the sheet lacks leaves eJN null, which the readers treat as blank.
		eJN = eJM != null ? eJM.FF(eJO) : null;
	}

	public void bna() {
		eBP = eJK.aXz();
		eJO = eJK.aWD();
		eJM = _sheet.FJ(eBP);
		eJN = eJM != null ? eJM.FF(eJO) : null;
	}

	public String hI(boolean booleanAsNumber) {
		assert isValid();
		if (eJN == null)
			return "";
		int cellType = eJN.big();
		if (cellType == 2)
			cellType = eJN.bix();
		switch (cellType) {
			case 0:
				if (eJL == null) {
					return Double.toString(eJN.bil());
				} else {
					if (HSSFDateUtil.g(eJN))
						return eJL.c(eJN);
					return eJL.d(eJN);
				}
			case 1:
				ae cellValue = eJN.bio();
				if (cellValue != null) {
					return cellValue.getString();
				}
				break;
			case 4:
				if (booleanAsNumber) {
					return eJN.biq() ? "1" : "0";
				} else {
					return eJN.biq() ? "TRUE" : "FALSE";
				}
			case 3:
				break;
		}
		return "";
	}

	public boolean hJ(boolean zeroAsBlank) {
		assert isValid();
		boolean blank = false;
		if (eJN == null || eJN.big() == 3)
			blank = true;
		else if (zeroAsBlank) {
			int ct = eJN.big();
			if (ct == 2)
				ct = eJN.bix();
			if (ct == 1) {
				ae rtf = eJN.bio();
				if (rtf.length() == 0)
					blank = true;
			}
		}
		return blank;
	}

	public boolean isValid() {
		return _sheet != null && eBP <= eJK.aXA();
	}
}
