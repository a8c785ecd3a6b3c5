/*
 * Takes a snapshot of the cell value records inside a selection so that undo can put them back.
 * captureSelection walks the existing rows and cells of the sheet and keeps those inside the
 * selection bounds. Each record is stored in a sparse array keyed by row, then by column. A cell
 * whose bic() is not null also adds that range's bmP() to affectedRows. save writes only the sheet
 * id and the four bounds, so load rebuilds the snapshot by capturing the sheet again. undo removes
 * every cell in the bounds and re-adds the captured records.
 */
package com.fenlerel.office.excel.commands;

import android.util.SparseArray;

import com.fenlerel.office.excel.ExcelViewer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.poi.hssf.b.b;
import org.apache.poi.hssf.b.d;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.f;

public class SaveCellsRangeCommand extends ExcelUndoCommand 
{
	protected transient an _workbook;
    int _sheetId;
	d _selection;
	
	transient Set<b> affectedRows;
	transient SparseArray<SparseArray<CellValueRecordInterface>> cellValues;


	/**
	 * SparseArray keeps its keys in ascending order, so the last key is the largest one; null or
	 * empty gives 0.
	 */
	private <E> int getMaxKey(SparseArray<E> sa) {
		return sa==null||sa.size()==0?0:sa.keyAt(sa.size()-1);
	}
    
	private void storeCell(int rowId, int colId, f cell) {
		
		// Each row gets one inner array, made when the first cell of that row is stored.
		SparseArray<CellValueRecordInterface> row = cellValues.get(rowId);
		if(row == null) {
			row = new SparseArray<CellValueRecordInterface>();
			cellValues.append(rowId, row);
		}
		row.append(colId, cell.biu());

		//cells belonging to arrays need to be saved separately
		b arrayRangeAddress = cell.bic();
		if(arrayRangeAddress != null) {
			affectedRows.add(arrayRangeAddress.bmP());
		}
	}

	/**
	 * captures <code>selection</code> of cells in <code>sheet</code>
	 */
	public void captureSelection(ExcelViewer xlsView, aj sheet, d selection){
		cellValues = new SparseArray<SparseArray<CellValueRecordInterface>>();
		affectedRows = new HashSet<b>();
		_workbook = sheet.getWorkbook();
    	_sheetId = _workbook.f(sheet);
		_selection = selection.bmQ();
		Iterator<af> rowIterator = sheet.blT();
        while(rowIterator.hasNext()) {
        	af row = rowIterator.next();
        	
        	int rowId = row.blw();
    		// When bmS() is false, rows outside aXz()..aXA() inclusive are skipped; for example,
    		// bounds 2..5 keep rows 2, 3, 4 and 5. When it is true, every row is kept. Columns
    		// follow the same rule with bmT(), aWD() and aWE().
    		if(!selection.bmS() && (selection.aXz() > rowId || rowId > selection.aXA()))
    			continue;
    		
			for(Iterator cills = row.iterator();cills.hasNext();) {
				f cell = (f) cills.next();

				int colId = cell.bif();
				if(!selection.bmT() && (selection.aWD() > colId || colId > selection.aWE()))
					continue;
				
				storeCell(rowId, colId, cell);
			}
        }
        _workbook.eJu = true;
	}
	
	
	@Override
	public void load(ExcelViewer xlsView, an workbook, RandomAccessFile raf) throws IOException 
	{
    	_sheetId = raf.readInt();
    	// The read order matches save: sheet id, first row, last row, first column, last column.
    	int firstRow = raf.readInt(),
    		lastRow = raf.readInt(), 
    		firstCol = raf.readInt(),
    		lastCol = raf.readInt(); 
    	
    	b sel = new b(	firstRow, lastRow, 
    					firstCol, lastCol );

        aj sheet = workbook.FP(_sheetId);    	
        // The snapshot is taken from the sheet as it stands at load time, not from what was saved,
        // since only the bounds are stored.
        captureSelection(xlsView, sheet, sel );
	}

	@Override
	public void save(RandomAccessFile raf) throws IOException 
	{
        raf.writeInt(_sheetId);
        raf.writeInt(_selection.aXz());
        raf.writeInt(_selection.aXA());
        raf.writeInt(_selection.aWD());
        raf.writeInt(_selection.aWE());
	}
	
	@Override
	public void clear() 
	{
		_workbook = null;
		
		cellValues = null;
		affectedRows = null;
	}

	@Override
	public void undo() 
	{
		int firstRow = _selection.aXz();
		int lastRow = _selection.aXA();
		int firstCol = _selection.aWD();
		int lastCol = _selection.aWE();

		aj sheet = _workbook.FP(_sheetId);
		_workbook.eJu = true;

		//if we selected whole column then last row can be greater than lastrow from _selection
		if(_selection.bmS()) {
			// For example, a sheet whose last row is 40 and a largest captured row of 55 gives a
			// loop end of 55.
			lastRow = Math.max(sheet.getLastRowNum(), getMaxKey(cellValues));
		}
		
		for(int rowId=firstRow;rowId<=lastRow;rowId++) {
			af excelRow = sheet.FJ(rowId);
			SparseArray<CellValueRecordInterface> row = cellValues.get(rowId);
			// Without a column bound, a row that has no captured cells is dropped through sheet.b.
			// Otherwise the loop runs up to the larger of the last captured column and
			// excelRow.bly().
			if(_selection.bmT()) {
				if(row == null) {
					if(excelRow != null) {
						sheet.b(excelRow);
					}
					continue;
				}
				lastCol = getMaxKey(row);
				if(excelRow != null)
					lastCol = Math.max(lastCol, excelRow.bly());
			}
			// A row is only made when a captured value needs a place, so empty rows in the range
			// stay absent.
			af _excelRow = excelRow;
			for(int colId=firstCol;colId<=lastCol;colId++) {
				if(excelRow != null) {
				    // Every existing cell in range is removed first. Cells added after the capture
				    // disappear and captured cells come back.
				    f cell = excelRow.fI(colId, 0);
					if(cell != null) {
						excelRow.removeCell(cell);
					}
				}
				if(row != null) {
					CellValueRecordInterface cellValue = row.get(colId);
					if(cellValue != null) {
						if(_excelRow == null) {
							_excelRow = sheet.FG(rowId);
						}
						_excelRow.f(cellValue);						
						sheet.blU().a(rowId, cellValue);
					}
				}
			}
		}
		
		// The ranges gathered during capture are handed to sheet.m after all values are back in
		// place.
		for(b cellRange:affectedRows) {			
			sheet.m(cellRange.bmP());
		}		
		// the formulas that read the restored cells are calculated again, as the redo of a clear
		// or paste does
		try {
			_workbook.bmv();
		} catch (Throwable th) {
		}
	}
	
	@Override
	public void redo() 
	{
	}

	@Override
	public int getCommandId() 
	{
		return 2;
	}	
}
