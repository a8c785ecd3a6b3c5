/*
 * Holds only the SelectionListener interface, whose callbacks report a selected sheet, column, row
 * or range, or a cleared selection.
 */
package com.fenlerel.office.excel.ui;

public class SelectionCallbacks 
{
	public static interface SelectionListener
	{
		void onSheetSelected(int sheetIndex);
		
		void onColumnSelected(int column);
		
		void onRowSelected(int row);
		
		void onRangeSelected(int sheetIndex, int row, int column);
		
		void onSelectionCleared();
	}	

}
