package com.fenlerel.office.excel.sorting;

import org.apache.poi.hssf.b.b;
import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.f;

/**
 * Checks made before a range is sorted.
 */
public class SortUtils
{
	/**
	 * True as soon as one cell within the range, clamped to the used part of the sheet, is part of
	 * a merged region, which rows cannot be sorted across. A null sheet or range gives false.
	 */
	public static boolean isSortBlocked(aj sheet, b range)
	{
		if (sheet == null || range == null)
			return false;
		int firstRow = range.aXz();
		int lastRow = Math.min(range.aXA(), sheet.getLastRowNum());
		int firstColumn = range.aWD();
		int lastColumn = Math.min(range.aWE(), sheet.blX());
		for (int r = firstRow; r <= lastRow; ++r)
		{
			af row = sheet.FJ(r);
			if (row == null)
				continue;
			for (int c = firstColumn; c <= lastColumn; ++c)
			{
				f cell = row.FF(c);
				if (cell != null && cell.bic() != null)
					return true;
			}
		}
		return false;
	}
}
