/*
 * Undoable command that sets the comment text at one cell, falling back to FG and FC when the row
 * or cell lookup returns null. editComment records whether an existing comment had text, and what
 * that text was. When there is no comment, it builds one with author "anonymous" and keeps the
 * records returned by a, which redo hands back to B. undo puts the old text back or, when no old
 * text was captured, calls fJ at the position. save writes the sheet index, row, column and new
 * text, and load reads them in that same order.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.exceptions.ExceptionHandledActivity;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.apache.poi.hssf.a.m;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.usermodel.ae;
import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.f;
import org.apache.poi.hssf.usermodel.p;

public class EditComment extends ExcelUndoCommand {
  an _workbook;
  int _sheetId;
  int _row;
  int _col;  
  /**
   * _oldtext starts as the empty string, and _hasOldComment is set only when the existing comment
   * has a non-null text object, so a comment without one is handled on undo as if there had been
   * none.
   */
  String _oldtext;
  String _newtext;
  boolean _hasOldComment = false;
  /**
   * Filled only when editComment builds a new comment; the path for an existing comment leaves it
   * null.
   */
  ArrayList<Record> _commentRecords;

  @Override
  public void load(ExcelViewer activity, an xlb, RandomAccessFile raf) throws IOException {
    int sIdx = raf.readInt();
    aj sheet = xlb.FP(sIdx);
    int row = raf.readInt();
    int col = raf.readInt();
    // The read order is sheet index, row, column, then the text, matching save.
    String newtext = raf.readUTF();
    editComment(activity, xlb, sheet, row, col, newtext);
  }
  
  /**
   * Takes an ExceptionHandledActivity; load passes its ExcelViewer argument here.
   */
  public void editComment(ExceptionHandledActivity activity, an xlb, aj sheet, int row, int col, String newtext) {
    _workbook = xlb;
    _sheetId = _workbook.f(sheet);
    _row = row;
    _col = col;
    // null can't be written to the stream
    if (newtext == null) {
      _newtext = "";
    }
    else {
      _newtext = newtext;
    }
    _oldtext = "";
    
    try {
      af r = null;
      f cell = null;

      r = sheet.FJ(_row);
      if (r == null) {
        // Edit and redo fall back to FG and FC when FJ or FF return null, whereas undo returns at
        // that point.
        r = sheet.FG(_row);
      }

      cell = r.FF(_col);
      if (cell == null) {
        cell = r.FC(_col);
      }

      // old comments
      p comment = sheet.an(_row, _col);
      if (comment != null) {
        ae t = comment.bma();
        if (t != null) {
          _oldtext = t.getString();
          _hasOldComment = true;
        }
        // An existing comment keeps its author and only gets the new text; no records are
        // collected on this path.
        comment.e(new ae(_newtext));
      }
      else {
        comment = new p(_newtext);
        comment.mo("anonymous");
        sheet.a(cell, _row, _col, comment);
        
        // new records
        m recSheet = sheet.blU();
        // The records are taken with a right after the comment is attached and are then passed to
        // B; redo reuses this list.
        _commentRecords = recSheet.a(comment);
        recSheet.B(_commentRecords);
      }

    } catch (Throwable th) {
      if (activity != null)
        ErrorDialogs.showError(activity, th);
    }
  }

  @Override
  public void save(RandomAccessFile raf) throws IOException {
    raf.writeInt(_sheetId);
    raf.writeInt(_row);
    raf.writeInt(_col);
    raf.writeUTF(_newtext);
  }

  @Override
  public void clear() {
    _workbook = null;
  }

  @Override
  public void undo() {
    try {
      aj sheet = _workbook.FP(_sheetId);
      af r = sheet.FJ(_row);
      if (r == null) {
        return;
      }

      f cell = r.FF(_col);
      if (cell == null) {
        return;
      }

      // old comments
      p comment = sheet.an(_row, _col);
      if (comment != null) {
        // Without captured old text, undo calls fJ at the position instead of restoring any text.
        if (!_hasOldComment) {
          sheet.fJ(_row, _col);
        }
        else {
        comment.e(new ae(_oldtext));
        }
      }
      else {
        comment = new p(_newtext);
        sheet.a(cell, _row, _col, comment);
        
        // remove records
        m recSheet = sheet.blU();
        recSheet.C(_commentRecords);
      }

    } catch (Throwable th) {
    }
  }

  @Override
  public void redo() {
    try {
      aj sheet = _workbook.FP(_sheetId);
      af r = sheet.FJ(_row);
      if (r == null) {
        r = sheet.FG(_row);
      }

      f cell = r.FF(_col);
      if (cell == null) {
        cell = r.FC(_col);
      }
      
      // old comments
      p comment = sheet.an(_row, _col);
      if (comment != null) {
        // Redo of an edit to an existing comment only reapplies _newtext.
        comment.e(new ae(_newtext));
      }
      else {
        comment = new p(_newtext);
        // A comment rebuilt on redo also gets the author anonymous, matching the first creation.
        comment.mo("anonymous");
        sheet.a(cell, _row, _col, comment);
        // reassign the same records
        m recSheet = sheet.blU();
        recSheet.B(_commentRecords);
      }

    } catch (Throwable th) {
    }
  }

  @Override
  public int getCommandId() {
    return 25;
  }

}
