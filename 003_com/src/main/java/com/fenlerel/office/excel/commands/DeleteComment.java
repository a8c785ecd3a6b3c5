/*
 * Undoable command that removes the comment at one cell position. It keeps the comment's text,
 * author and the record list taken from the object returned by sheet.blU(), so that undo can build
 * a new comment from them and hand the same records back. load reads the sheet index, row and
 * column in the order save writes them, then replays the deletion. redo repeats the removal with
 * the stored record list. No comment data is kept when the row or cell at the position is absent.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.exceptions.ErrorDialogs;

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

public class DeleteComment extends ExcelUndoCommand {
  an _workbook;
  int _sheetId;
  int _row;
  int _col;  
  /**
   * _text and _author stay null unless a comment is found; deleteComment then sets both to empty
   * strings before filling them.
   */
  String _text;
  String _author;
  /**
   * Captured once in deleteComment; undo and redo reuse this same list instance instead of
   * fetching it again.
   */
  ArrayList<Record> _commentRecords;

  @Override
  public void load(ExcelViewer activity, an xlb, RandomAccessFile raf) throws IOException {
    // The read order must match save: sheet index, row, column.
    int sIdx = raf.readInt();
    aj sheet = xlb.FP(sIdx);
    int row = raf.readInt();
    int col = raf.readInt();
    deleteComment(activity, xlb, sheet, row, col);
  }
  
  /**
   * The position is stored first so that save can still write it when the early returns below
   * leave no comment captured.
   */
  public void deleteComment(ExcelViewer activity, an xlb, aj sheet, int row, int col) {
    _workbook = xlb;
    // Only the index from f(sheet) is kept; undo and redo look the sheet up again through FP with
    // it.
    _sheetId = _workbook.f(sheet);
    _row = row;
    _col = col;
    _text = null;
    _author = null;
    
    try {
      af r = null;
      f cell = null;

      r = sheet.FJ(_row);
      // With no row or no cell there is nothing to remove, so text, author and records stay null.
      if (r == null) {
        return;
      }

      cell = r.FF(_col);
      if (cell == null) {
        return;
      }

      // old comments
      p comment = sheet.an(_row, _col);
      if (comment != null) {
        _author = "";
        _text = "";
        // A missing text object leaves _text as the empty string set just above.
        ae t = comment.bma();
        if (t != null) {
          _text = t.getString();
        }
        
        if (comment.baW() != null) {
          _author = comment.baW();
        }
        
        // remove the comment - destroy text
        comment.e(new ae(""));
        sheet.fJ(_row, _col);

        // remove records
        m recSheet = sheet.blU();
        // The list is captured before being passed to C so that undo can pass the same entries to
        // B.
        _commentRecords = recSheet.b(comment);
        recSheet.C(_commentRecords);
      }

    } catch (Throwable th) {
      // With a null activity any failure is dropped silently.
      if (activity != null)
        ErrorDialogs.showError(activity, th);
    }
  }

  @Override
  public void save(RandomAccessFile raf) throws IOException {
    raf.writeInt(_sheetId);
    raf.writeInt(_row);
    raf.writeInt(_col);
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
      p comment = new p(_text);
      comment.mo(_author);
      sheet.a(cell, _row, _col, comment);
      
      // restore records
      m recSheet = sheet.blU();
      recSheet.B(_commentRecords);

    } catch (Throwable th) {
    }
  }

  @Override
  public void redo() {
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
      // Redo acts only when a comment is present again at the position, and it passes the list
      // from the first deletion to C.
      if (comment != null) {
        
        // remove the comment - destroy text
        comment.e(new ae(""));
        sheet.fJ(_row, _col);
        
        // remove records
        m recSheet = sheet.blU();
        recSheet.C(_commentRecords);
      }

    } catch (Throwable th) {
    }
  }

  @Override
  public int getCommandId() {
    return 26;
  }

}
