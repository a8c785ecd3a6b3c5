package com.fenlerel.office.OOXML.shape.theme;

import com.fenlerel.office.OOXML.theme.FillStyle;
import com.fenlerel.office.OOXML.theme.TableCellStyle;

/**
 * A table style of the presentation (an a:tblStyle of tableStyles.xml), looked up by its id: the
 * style of each of its parts and the fill behind the table (tblBg). Parts by number: 0 wholeTbl,
 * 1 band2H, 2 band1H, 3 band2V, 4 band1V, 5 firstCol, 6 lastCol, 7 firstRow, 8 lastRow, 9 seCell,
 * 10 swCell, 11 neCell, 12 nwCell.
 */
public class TableStyle {
	public static final String[] PART_NAMES = { "wholeTbl", "band2H", "band1H", "band2V", "band1V", "firstCol",
			"lastCol", "firstRow", "lastRow", "seCell", "swCell", "neCell", "nwCell" };

	protected TableCellStyle[] parts = new TableCellStyle[PART_NAMES.length];
	protected FillStyle backgroundFill;

	/**
	 * The part's number, or -1 for an element that is no part.
	 */
	public static int getPartIndex(String name) {
		for (int i = 0; i < PART_NAMES.length; i++) {
			if (PART_NAMES[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The style of a part, or null when the table style does not have it.
	 */
	public TableCellStyle getTableStyleCellStyle(int part) {
		return parts[part];
	}

	public void setTableStyleCellStyle(int part, TableCellStyle style) {
		parts[part] = style;
	}

	public FillStyle getBackgroundFill() {
		return backgroundFill;
	}

	public void setBackgroundFill(FillStyle fill) {
		backgroundFill = fill;
	}
}
