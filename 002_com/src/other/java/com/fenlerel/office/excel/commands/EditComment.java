/*
 * Sets the text of a cell comment as an undoable step. setComment records the sheet id from r, the
 * row, the column and the new text, turning a null text into "", and makes sure the row and the
 * cell exist. An existing comment has its text replaced, with the previous text remembered.
 * Otherwise, a new comment with author "anonymous" is attached, and the records from a(cmnt) are
 * kept and handed to G. redo repeats this, undo removes the comment or restores the old text, and
 * only the sheet id, row, column and new text are persisted.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.exceptions.ExceptionHandledActivity;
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

public class EditComment extends ExcelUndoCommand
{

	@Override
	public void clear() {
		_workbook = null;
	}

	public void setComment(ExceptionHandledActivity excelViewer, at workbook, am sheet, int row, int col, String text) {
		_workbook = workbook;
		// Stores an id rather than the sheet, so that undo and redo look the sheet up again with
		// LB.
		_sheetId = _workbook.r(sheet);
		_row = row;
		_col = col;
		if (text == null)
			_newtext = "";
		else
			_newtext = text;
		// Stays "" when no comment existed or the existing comment had no text.
		_oldtext = "";
		try {
			// The row and the cell are created when they are missing, because a new comment is
			// attached to the cell c.
			ai r = sheet.Lr(_row);
			if (r == null)
				r = sheet.Lo(_row);
			j c = r.Ln(_col);
			if (c == null)
				c = r.Lk(_col);
			t cmnt = sheet.az(_row, _col);
			if (cmnt != null) {
				ah txt = cmnt.bSr();
				// When the existing comment has no text, _hasOldComment stays false, so undo
				// removes the comment entirely.
				if (txt != null) {
					_oldtext = txt.getString();
					_hasOldComment = true;
				}
				cmnt.e(new ah(_newtext));
			}
			else {
				cmnt = new t(_newtext);
				cmnt.ju("anonymous");
				sheet.a(c, _row, _col, cmnt);
				n hssfSheet = sheet.bSg();
				// Kept so that redo can pass the same list to G and undo can pass it to H.
				_commentRecords = hssfSheet.a(cmnt);
				hssfSheet.G(_commentRecords);
			}
								
		} catch (Throwable e) {
			// Errors are reported only when an activity was passed.
			if (excelViewer != null)
				ExceptionReporter.handleException(excelViewer, e);
		}
	}

	@Override
	public void redo() {
		try {
            am sheet = _workbook.LB(_sheetId);
			ai r = sheet.Lr(_row);
			if (r == null)
				r = sheet.Lo(_row);
			j c = r.Ln(_col);
			if (c == null)
				c = r.Lk(_col);
			t cmnt = sheet.az(_row, _col);
			// Redo does not refresh _oldtext, so undo restores the text captured by setComment.
			if (cmnt != null) {
				cmnt.e(new ah(_newtext));
			}
			else {
				cmnt = new t(_newtext);
				cmnt.ju("anonymous");
				sheet.a(c, _row, _col, cmnt);
				n hssfSheet = sheet.bSg();
				hssfSheet.G(_commentRecords);
			}
		} catch (Throwable e) {
		}
	}

	@Override
	public void undo() {
		try {
            am sheet = _workbook.LB(_sheetId);
			ai r = sheet.Lr(_row);
			// If the row or the cell has gone, undo does nothing.
			if (r == null)
				return;
			j c = r.Ln(_col);
			if (c == null)
				return;
			t cmnt = sheet.az(_row, _col);
			
			if (cmnt != null) {
				// With no earlier comment, gA removes the one that was added. Otherwise, the old
				// text is set back.
				if (!_hasOldComment)
					sheet.gA(_row, _col);
				else
					cmnt.e(new ah(_oldtext));
			} else {
				cmnt = new t(_newtext);
				sheet.a(c, _row, _col, cmnt);
				n hssfSheet = sheet.bSg();
				hssfSheet.H(_commentRecords);
			}
		} catch (Throwable e) {
		}
	}

	@Override
	public int getTypeId() {
		return 25;
	}

	@Override
	public void readState(ExcelViewer excelViewer, at workbook, RandomAccessFile ra)
	{
		try 
	    {
		    int sheetId = ra.readInt();
		    am sheet = workbook.LB(sheetId);
		    int row = ra.readInt();
		    int col = ra.readInt();
		    String text = ra.readUTF();
		    // Passes the viewer's activity, so errors during the replay are reported through it.
		    setComment(excelViewer.activity, workbook, sheet, row, col, text);
		} 
	    catch(IOException e)
	    {
	        throw sneakyThrow(e);
	    }
	}

	@Override
	public void writeState(RandomAccessFile ra)
	{
		try 
	    {
		    // The order is sheet id, row, column, text, and readState reads them in the same
		    // order.
		    ra.writeInt(_sheetId);
		    ra.writeInt(_row);
		    ra.writeInt(_col);
		    ra.writeUTF(_newtext);
        } 
	    catch(IOException e)
	    {
	        throw sneakyThrow(e);
	    }
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
	{
	    throw (T) t;
	}

	at			        _workbook;
	int 	            _row, _col;
	int                 _sheetId;
	/**
	 * Set only when an existing comment had text.
	 */
	boolean 			_hasOldComment = false;
	String              _oldtext;
	String              _newtext;
	/**
	 * Null when setComment edited an existing comment instead of adding one.
	 */
	ArrayList<Record>   _commentRecords;

}
