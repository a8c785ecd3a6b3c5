/*
 * Callbacks through which chart-related UI reports a sheet being selected, a cell selected in a
 * sheet, a sheet toggled on or off, and a chart being chosen.
 */
package com.fenlerel.office.excel.ui;

import org.apache.poi.hssf.usermodel.a_2;

public interface ExcelChartActionListener {
	void onSheetSelected(org.apache.poi.hssf.usermodel.g sheet);
	void onSheetCellSelected(org.apache.poi.hssf.usermodel.g sheet, org.apache.poi.hssf.usermodel.c fms);
	void onSheetToggled(org.apache.poi.hssf.usermodel.g sheet, boolean activate);
	void onChartSelected(a_2 chart);
}
