/*
 * Supplies per-cell painters for rendering one sheet to PDF, bound to the PdfCanvas set through
 * setPdfDrawer at the time each painter is built. getCellView and createCellDrawable look up the
 * row and cell, then call createCellView for stored cells or createEmptyCellView for missing ones.
 * The result goes through applyConditionalFormat when the registry's gg check matches. Text,
 * numbers, errors and booleans become TextCellPainter objects, while styled blank cells become
 * ChartElement objects that draw only fill and borders. Styled empty columns below 256 share
 * painters kept in columnCellViews until refreshView clears them, and the editing, scrolling and
 * selection overrides are empty.
 */
package com.fenlerel.office.excel.pdf;

import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.border.SheetDataAdapter;
import com.fenlerel.office.excel.commands.ExcelUndoCommand;
import com.fenlerel.office.excel.shapes.ShapeController;
import com.fenlerel.office.excel.tableView.CellContent;
import com.fenlerel.office.excel.tableView.CellPainter;
import com.fenlerel.office.excel.tableView.ScreenMetrics;
import com.fenlerel.office.excel.tableView.Selection;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.ai;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.b;
import org.apache.poi.hssf.usermodel.d;
import org.apache.poi.hssf.usermodel.g;
import org.apache.poi.hssf.usermodel.j;
import org.apache.poi.hssf.usermodel.k;
import org.apache.poi.hssf.usermodel.v;

public class PdfSheetView extends SheetDataAdapter
{
	/**
	 * Drawer handed to painters as they are created. Painters keep the reference they got, so
	 * cached column painters keep an earlier drawer until refreshView.
	 */
	protected PdfCanvas pdfDrawer = null;

	public PdfSheetView( ExcelViewer host, am sheet )
	{
		super( host, sheet );
	}

	/**
	 * Set this before requesting cell views; a drawer set later reaches cached column painters
	 * only after refreshView.
	 */
	public void setPdfDrawer( PdfCanvas drawer )
	{
		pdfDrawer = drawer;
	}

	@Override
	public CellContent getCellView( int rowIndex, int columnIndex, CellPainter cell, ScreenMetrics screenMetrics, float maxHeight )
	{
		// An exception while building a painter is printed and leaves res null, and that null is
		// still passed on to conditional formatting.
		CellContent res = null;
		ai row = _sheet.Lr( rowIndex );
		j cc = null;
		if (row != null) {
			cc = row.Ln( columnIndex );
			if (cc != null) {
				try {
					res = createCellView( cc, cell, screenMetrics,  _sheet.Qb().bSH().byd(), maxHeight );
				} catch( Exception e1 ) {
					e1.printStackTrace();
				}
			} else {
				try {
					res = createEmptyCellView( columnIndex, row, cell, screenMetrics );
				} catch( Exception e1 ) {
					e1.printStackTrace();
				}
			}
		} else {
			try {
				res = createEmptyCellView( columnIndex, row, cell, screenMetrics );
			} catch( Exception e1 ) {
				e1.printStackTrace();
			}
		}

		d registry = _sheet.bSl();
		// Conditional formatting applies even when res is null or the cell does not exist; cc is
		// then passed as null.
		if( registry != null && registry.gg( rowIndex, columnIndex ) ) {
			return applyConditionalFormat( rowIndex, columnIndex, cc, res, registry, screenMetrics );
		}

		return res;
	}

	@Override
	public CellContent createCellDrawable( ai row, int rowIndex, int columnIndex, CellPainter cell, ScreenMetrics screenMetrics,
			float maxHeight )
	{
		CellContent res = null;
		j cc = null;
		// Unlike getCellView, no painter is built when bIf() is true for the row, or when an
		// existing cell's column makes _sheet.jQ true. res stays null, yet conditional formatting
		// below can still apply.
		if ((row != null) && !row.bIf()) {
			cc = row.Ln( columnIndex );
			if ((cc != null) && !_sheet.jQ( columnIndex )) {
				try {
					res = createCellView( cc, cell, screenMetrics, _sheet.Qb().bSH().byd(), maxHeight );
				} catch( Exception e1 ) {
					e1.printStackTrace();
				}
			} else if (cc == null) {
				try {
					res = createEmptyCellView( columnIndex, row, cell, screenMetrics );
				} catch( Exception e1 ) {
					e1.printStackTrace();
				}
			}
		} else if (row == null) {
			try {
				res = createEmptyCellView( columnIndex, row, cell, screenMetrics );
			} catch( Exception e1 ) {
				e1.printStackTrace();
			}
		}

		d registry = _sheet.bSl();
		if( registry != null && registry.gg( rowIndex, columnIndex ) ) {
			return applyConditionalFormat( rowIndex, columnIndex, cc, res, registry, screenMetrics );
		}

		return res;
	}

	@Override
	protected CellContent createDefaultCellView()
	{
		// The default painter gets neither a drawer nor a cell, so its fill and border methods
		// return without drawing.
		ChartElement res = new ChartElement();
		res.update( null, null, null, null, _sheet.Qb().bSK(), _sheet );
		return res;
	}

	@Override
	protected CellContent createCellView( final j cc, final CellPainter cell, ScreenMetrics screenMetrics, final v dataFormat,
			float maxHeight )
	{
		int rindex = cc.getRowIndex();
		ai row = _sheet.Lr( rindex );
		k cs = cc.bOR();
		k rowStyle = (row != null) ? row.bRN() : null;
		int cellType = cc.bOE();
		// formula cells are shown by their cached result type
		if( cellType == 2 )
			cellType = cc.bOW();
		switch( cellType ) {
		case 1: { // string
			TextCellPainter txtCell = new TextCellPainter();
			txtCell.setPdfDrawer( pdfDrawer );
			txtCell.update( cc, cs, rowStyle, null, _sheet.Qb().bSK(), _sheet );
			txtCell.setText( cc.bON(), _sheet.Qb(), screenMetrics );
			return txtCell;
		}
		case 3: { // blank
			// A blank cell gets a painter only if a cell, row or column style exists, with the
			// column style passed in the fourth slot. With none of them, break leads to the null
			// return below.
			if ((cs != null) || (rowStyle != null)) {
				// пустая ячейка со стилем.
				final ChartElement result = new ChartElement();
				result.setPdfDrawer( pdfDrawer );
				result.update( cc, cs, rowStyle, null, _sheet.Qb().bSK(), _sheet );
				return result;
			}
			k cellStyle = getCellStyleAt(cc.getColumnIndex());
			if (cellStyle != null)
			{
				// пустая ячейка со стилем.
				final ChartElement result = new ChartElement();
				result.setPdfDrawer( pdfDrawer );
				result.update( cc, cs, rowStyle, cellStyle, _sheet.Qb().bSK(), _sheet );
				return result;
			}
			break;
		}
		case 5: { // error
			TextCellPainter txtCell = new TextCellPainter();
			txtCell.setPdfDrawer( pdfDrawer );
			txtCell.update( cc, cs, rowStyle, null, _sheet.Qb().bSK(), _sheet );
			txtCell.setText( org.apache.poi.hssf.record.formula.eval.j.getText( cc.bOQ() ), _sheet.Qb(), screenMetrics );
			return txtCell;
		}
		case 0: { // numeric
			final String text;
			// длинные числа всегда показываем в scientific формате
			if (HSSFDataFormatter.a( cc, dataFormat ))
				text = dataFormatter.l( cc );
			else {
				double num = cc.bOK();
				// Magnitudes of 1e11 or more go to the scientific formatter fzR when bOY() holds.
				// Example: 123456789012 takes that path, while 99999999999 uses dataFormatter.m.
				if ((Math.abs( num ) >= 100000000000L) && cc.bOY())
					text = HSSFDataFormatter.fzR.format( num );
				else
					text = dataFormatter.m( cc );
			}

			TextCellPainter txtCell = new TextCellPainter();
			txtCell.setPdfDrawer( pdfDrawer );
			txtCell.update( cc, cs, rowStyle, null, _sheet.Qb().bSK(), _sheet );
			txtCell.setText( text, _sheet.Qb(), screenMetrics );
			return txtCell;
		}
		case 4: { // boolean
			TextCellPainter txtCell = new TextCellPainter();
			txtCell.setPdfDrawer( pdfDrawer );
			txtCell.update( cc, cs, rowStyle, null, _sheet.Qb().bSK(), _sheet );
			txtCell.setText( cc.bOP() ? "TRUE" : "FALSE", _sheet.Qb(), screenMetrics );
			return txtCell;
		}
		}
		// Reached for blank cells without any style and for type codes that no case handles.
		return null;
	}

	/**
	 * Возвращает содержимое пустой ячейки.
	 * 
	 * @param columnIndex колонка.
	 * @param row строка.
	 * @param cell объект для вычисления текста ячейки.
	 * @param screenMetrics для получения размеров шрифтов.
	 * @return объект отрисовки содержимого ячейки.
	 */
	@Override
	protected CellContent createEmptyCellView( int columnIndex, ai row, CellPainter cell, ScreenMetrics screenMetrics )
	{
		// A row style wins and gives a new painter on every call. Without one, columns below 256
		// come from the shared column cache, and higher columns are built on each call.
		k rowStyle = (row != null) ? row.bRN() : null;
		if (rowStyle == null) {
			// The 256-column cache is built on the first empty-cell request without a row style,
			// using the drawer set at that moment.
			if (!columnsCached)
				fillColumnCache();
			// rowStyle is null on this branch, so the new painter carries only the column style.
			if( columnIndex >= 256 ) {
				k cellStyle = getCellStyleAt(columnIndex);
				if (cellStyle == null)
					return null;
				final ChartElement result = new ChartElement();
				result.setPdfDrawer( pdfDrawer );
				result.update( null, null, rowStyle, cellStyle, _sheet.Qb().bSK(), _sheet );
				return result;
			}
			// The same cached painter object is returned for every row of this column. It is null
			// when the column has no style.
			return columnCellViews[columnIndex];
		} else {
			ChartElement result = new ChartElement();
			result.setPdfDrawer( pdfDrawer );
			result.update( null, null, rowStyle, null, _sheet.Qb().bSK(), _sheet );
			return result;
		}
	}

	@Override
	public void refreshView()
	{
		// Empties cellViewCache and columnCellViews and resets columnsCached, so
		// createEmptyCellView rebuilds the column painters on its next call with the current
		// drawer.
		cellViewCache.clear();
		Arrays.fill( columnCellViews, null );
		columnsCached = false;
	}

	/**
	 * Like the other overrides marked not supported, this one is empty, so scroll, selection and
	 * edit calls leave the rendered output unchanged.
	 */
	@Override
	public void scrollBy( int dx, int dy )
	{
		// not supported
	}

	@Override
	public void selectRange( int column, int row, boolean toEnd, boolean isRepeat )
	{
		// not supported
	}

	/**
	 * Always 0, so the view reports an unscrolled origin on both axes.
	 */
	@Override
	public int  getScrollX()
	{
		// not supported
		return 0;
	}

	@Override
	public int  getScrollY()
	{
		// not supported
		return 0;
	}

	@Override
	public void shrinkSelectionTo( int rowIndex, int columnIndex )
	{
		// not supported
	}

	@Override
	public void hideRow( int rowIndex )
	{
		// not supported
	}

	@Override
	public void showRow( int rowIndex )
	{
		// not supported
	}

	/**
	 * Reports the sheet as unprotected in every case.
	 */
	@Override
	public boolean isSheetProtected()
	{
		// not supported
		return false;
	}

	@Override
	public void scrollToTop()
	{
		// not supported
	}

	@Override
	public void scrollToBottom()
	{
		// not supported
	}

	@Override
	public void scrollToLeft()
	{
		// not supported
	}

	@Override
	public void moveSelectionBy( int dColumn, int dRow )
	{
		// not supported
	}

	@Override
	public void extendSelectionTo( int column, int row )
	{
		// not supported
	}

	@Override
	public void scrollToRight()
	{
		// not supported
	}

	@Override
	public void setGridVisible( boolean isVisible, int sx, int sy )
	{
		// not supported
	}

	@Override
	public void showDateCell( int sx, int sy, String text, DateFormat df )
	{
		// not supported
	}

	@Override
	public void showFormattedText( CharSequence text, int r, int c, DateFormat df )
	{
		// not supported
	}

	@Override
	public void showCellText( String text, int cell, int row )
	{
		// not supported
	}

	@Override
	public void hideColumn( int cell )
	{
		// not supported
	}

	@Override
	public void showColumn( int cell )
	{
		// not supported
	}

	@Override
	public void pushUndoCommand( ExcelUndoCommand command )
	{
		// not supported
	}

	@Override
	public void setSelection( Selection selection )
	{
		// not supported
	}

	@Override
	public void setActiveSelection( Selection selection )
	{
		// not supported
	}

	@Override
	public void clearSelectionArea( Selection selection )
	{
		// not supported
	}

	/**
	 * Undo commands passed here are dropped without being run.
	 */
	@Override
	protected void executeCommands( ArrayList<ExcelUndoCommand> undoList )
	{
		// not supported
	}

	@Override
	public void invalidateSelection()
	{
		// not supported
	}

	@Override
	public void applyRangeFormat( Selection selection, at book, int fmtId, int range, am sheet )
	{
		// not supported
	}

	@Override
	public void applyStyleToSelection( at wBook, Selection selection )
	{
		// not supported
	}

	@Override
	public void applyCellValue( k formatBase, org.apache.poi.hssf.b.b range, g filter )
	{
		// not supported
	}

	@Override
	public void applyCellStyle( b flaggedCellProperties, org.apache.poi.hssf.b.b range )
	{
		// not supported
	}

	@Override
	public void applyCellFlag( k formatBase, boolean canIncreaseFontSize, org.apache.poi.hssf.b.b range )
	{
		// not supported
	}

	/**
	 * Returns an empty description whatever the selection.
	 */
	@Override
	public CharSequence describeSelection( Selection selection, CellPainter cellPainter, ScreenMetrics screenMetrics, float maxHeight )
	{
		// not supported
		return "";
	}

	@Override
	public am getSheet()
	{
		return _sheet;
	}

	@Override
	protected void fillColumnCache()
	{
		// Columns 0 to 255 each get a ChartElement built from the column style alone, or null when
		// the column has none. columnsCached is set only after the loop, so an exception partway
		// through leaves the cache to be rebuilt on the next call.
		for (int i = 0; i < 256; ++i) {
			final k cellStyle = getCellStyleAt(i);
			if (cellStyle == null)
				columnCellViews[i] = null;
			else {
				final ChartElement result = new ChartElement();
				result.setPdfDrawer( pdfDrawer );
				result.update( null, null, null, cellStyle, _sheet.Qb().bSK(), _sheet );
				columnCellViews[i] = result;
			}
		}
		columnsCached = true;
	}

	@Override
	public ShapeController getDialogHost()
	{
		return _sheet.Ub();
	}
}
