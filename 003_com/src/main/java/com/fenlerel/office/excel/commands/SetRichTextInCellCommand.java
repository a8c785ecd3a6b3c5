/*
 * Writes a rich text value into one cell and keeps the cell's record from before and after, so
 * that undo and redo can put back the matching record without rebuilding the text. applyRichText
 * makes the row and cell if they are absent. It takes biu().aVX() before and after calling d with
 * a new ae built from the text, then passes the cell to s. A nonzero bmu() result shows a
 * recalculation warning. save writes the sheet id, row, column and the text bytes with a length in
 * front. load reads these and calls applyRichText, which captures both records again from the
 * loaded sheet.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.ExcelViewer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.RecordInputStream;
import org.apache.poi.hssf.record.h;
import org.apache.poi.hssf.usermodel.ae;
import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.f;

import com.fenlerel.office.exceptions.ErrorDialogs;

public class SetRichTextInCellCommand extends ExcelUndoCommand 
{	
	protected transient an _workbook;
    int _sheetId;
    private int _rowId;
	private int _colId;
	CellValueRecordInterface _oldRecord;
	CellValueRecordInterface _newRecord;
	h _text;
	
	public void applyRichText(ExcelViewer xlsView, aj sheet, int row, int col, h text)
	{
		_workbook = sheet.getWorkbook();
		_sheetId = _workbook.f(sheet);
		_rowId = row;
	    _colId = col;
	    _text = text;
	    af r = sheet.FJ(_rowId);
	    if (r == null)
	    	r = sheet.FG(_rowId);
	    
	    f cell = r.FF(_colId);	    
	    if (cell == null)
	    	cell = r.FC(_colId);
	    
	    _oldRecord = cell.biu().aVX();
	    cell.d(new ae(text));	    
	    _newRecord = cell.biu().aVX();
	    
		try
        {
	        sheet.getWorkbook().s(cell);
	        
	        if (sheet.getWorkbook().bmu() != 0)	          
	        {
	        	if (xlsView != null)
	        		xlsView.showToastLater(AppResources.string.recalc_warning);
	        }	        
        } catch (Throwable t)
        {
        	if (xlsView != null)
        		ErrorDialogs.showError(xlsView, t);
        }
	}
	
	@Override
	public void load(ExcelViewer xlsView, an workbook, RandomAccessFile raf) throws IOException 
	{		
        _sheetId = raf.readInt();
        int rowId = raf.readInt();
        int colId = raf.readInt();
        int size = raf.readInt();
        
        // The payload is read starting at offset 2, leaving the first two bytes zero, and rs.bcp()
        // runs before h is built from the stream.
        byte[] bytes = new byte[size+2];
        
        raf.read(bytes, 2, size);
        RecordInputStream rs = new RecordInputStream(new ByteArrayInputStream(bytes));
		
		rs.bcp();
        h text = new h(rs);
        
        aj sheet = workbook.FP(_sheetId);
        applyRichText(xlsView, sheet, rowId, colId, text);
	}

	@Override
	public void save(RandomAccessFile raf) throws IOException 
	{
        raf.writeInt(_sheetId);
        raf.writeInt(_rowId);
        raf.writeInt(_colId);
        
        h.b ctx = new h.b();
        _text.a(ctx);
        // The first a(ctx) call fills ctx.eym, which sizes the array. The second call writes the
        // text into that array starting at offset 0.
        byte[] bytes = new byte[ctx.eym];
        
		_text.a(ctx, 0, bytes, false);

        raf.writeInt(bytes.length);
        raf.write(bytes);
	}
	
	@Override
	public void clear() 
	{
		_workbook = null;
	}

	@Override
	public void undo() 
	{
		aj sheet = _workbook.FP(_sheetId);
		
        af row = sheet.FJ(_rowId);
        if ( row == null )
            row = sheet.FG(_rowId);
        f cell = row.FF(_colId);
        if ( cell == null )
            cell = row.FC( _colId);
        // cell.e receives aVX() of the stored record rather than the stored object itself, the
        // same call used when the record was taken. The row and cell are made again if they were
        // removed since.
        cell.e(_oldRecord.aVX());
        sheet.getWorkbook().s(cell);
        try
		{
        	// The bmu() result is ignored here, unlike in applyRichText, so undo and redo show no
        	// warning, and anything it throws is dropped.
        	sheet.getWorkbook().bmu();            
        }catch (Throwable t) 
		{
		}
	}
	
	@Override
	public void redo() 
	{
        aj sheet = _workbook.FP(_sheetId);
		
        af row = sheet.FJ(_rowId);
        if ( row == null )
            row = sheet.FG(_rowId);
        f cell = row.FF(_colId);
        if ( cell == null )
            cell = row.FC( _colId );
        cell.e(_newRecord.aVX());
        sheet.getWorkbook().s(cell);
        try
		{
        	sheet.getWorkbook().bmu();            
        }catch (Throwable t) 
		{
		}
	}
	
	@Override
	public int getCommandId() 
	{
		return 16;
	}	
}
