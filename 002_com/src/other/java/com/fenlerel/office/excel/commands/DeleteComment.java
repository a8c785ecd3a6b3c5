/*
 * Undoable removal of a cell comment, keeping its text, author and a record list for undo.
 * deleteComment finds the row and cell and reads the comment there. It keeps the text and author,
 * empties the text, calls gA for the cell and passes the list from b on bSg to H. redo repeats the
 * emptying and H with the same kept list. undo builds a new comment from the saved strings,
 * attaches it with a and hands the list to G. Only the sheet, row and column are persisted, and
 * readState replays the deletion from them.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.exceptions.ExceptionReporter;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.apache.poi.hssf.comment.n;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.usermodel.ah;
import org.apache.poi.hssf.usermodel.ai;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.j;
import org.apache.poi.hssf.usermodel.t;

public class DeleteComment extends ExcelUndoCommand
{
	at _workbook;
	int _sheetId;
	int _row;
	int _col;
	String _text;
	String _author;
	ArrayList<Record> _commentRecords;

	public DeleteComment()
	{
	}
	
	@Override
	public void clear() {
		_workbook = null;
	}

	public void deleteComment(ExcelViewer xls, at wb, am sheet,
			int r, int c)
	{
		_workbook = wb;
		// The sheet is stored as the index returned by r, and every later step looks it up again
		// with LB.
		_sheetId = _workbook.r(sheet);
		_row = r;
		_col = c;
		// Both strings are reset, so a cell without a comment leaves them null.
		_text = null;
		_author = null;
		
		try
		{
			ai sdRow = sheet.Lr(_row);
			// A missing row or cell ends the method quietly, so no text, author or records are
			// recorded.
			if (sdRow == null)
				return;
			
			j cell = sdRow.Ln(_col);
			if (cell == null)
				return;
			
			t cn = sheet.az(_row, _col);
			if (cn != null)
			{
				// Once a comment exists, both strings are empty rather than null, so undo has
				// values even when the text or author is missing.
				_author = "";
				_text = "";
				ah txt = cn.bSr();
				if (txt != null)
				{
					_text = txt.getString();
				}
				if (cn.ajQ() != null)
				{
					_author = cn.ajQ();
				}
								
				cn.e(new ah(""));
				sheet.gA(_row, _col);
	
				n sh = sheet.bSg();
				// The list from b is kept because redo and undo reuse this exact list rather than
				// computing it again.
				_commentRecords = sh.b(cn);
				sh.H(_commentRecords);				
			}
		}
		catch (Throwable e)
		{
			if (xls != null)
				ExceptionReporter.report(xls,e);
		}
	}
				
	@Override
	public void redo()
	{
		try
		{
			am sheet = _workbook.LB(_sheetId);
			// The row and cell must still exist; if they do not, redo silently does nothing.
			ai sdRow = sheet.Lr(_row);
			if (sdRow == null)
				return;
			
			j cell = sdRow.Ln(_col);
			if (cell == null)
				return;
			
			t cn = sheet.az(_row, _col);
			if (cn != null)
			{
				cn.e(new ah(""));
				sheet.gA(_row, _col);
				n sh = sheet.bSg();
				sh.H(_commentRecords);
			}
		}
		catch (Throwable e) {}
	}

	@Override
	public void undo()
	{
		try
		{
			am sheet = _workbook.LB(_sheetId);
			ai row = sheet.Lr(_row);
			if (row == null)
				return;
			
			j cell = row.Ln(_col);
			if (cell == null)
				return;
			
			// A new object is built from the saved strings rather than reusing the old one; these
			// strings are null if the deletion found no comment.
			t cn = new t(_text);
			cn.ju(_author);
			sheet.a(cell, _row, _col, cn);			
			n sh = sheet.bSg();
			sh.G(_commentRecords);			
		}
		catch (Throwable e) {}
	}
	
	@Override
	public int getTypeId()
	{
		return 26;
	}
	
	@Override
	public void readState(ExcelViewer excelViewer, at wb, RandomAccessFile f) throws IOException
	{
		int sheetIndex = f.readInt();
		int row = f.readInt();
		int column = f.readInt();
		am sheetData = wb.LB(sheetIndex);
		deleteComment(excelViewer, wb, sheetData, row, column);
	}
	
	@Override
	public void writeState(RandomAccessFile f) throws IOException
	{
		f.writeInt(_sheetId);
		f.writeInt(_row);
		f.writeInt(_col);
	}	

}
