/*
 * Applies a drag auto-fill to a sheet as an undoable command. beginFill compares the source
 * selection with the dragged target and reduces them to a kept core rectangle plus up to four
 * strips (left, top, right, bottom), each of which is either filled or cleared. Before anything
 * changes, the current cell records in those strips are written to a temp file keyed by _id, so
 * undo can read them back in the same strip order. redo fills rows before columns through
 * AutoFillHelper, clears the strips that shrank, and then asks the workbook to recalculate. save
 * and load move the geometry in one fixed order, and load then captures the cells again and
 * reapplies the fill.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.tableView.AutoFillHelper;
import com.fenlerel.office.excel.tableView.Selection;
import com.fenlerel.office.exceptions.ErrorDialogs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.hssf.a.p;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.ao;
import org.apache.poi.hssf.usermodel.f;

public class AutoFillCommand
  extends ExcelUndoCommand
{
  /**
   * Taken from the workbook in beginFill; it names the temp file "afc<id>.tmp" that holds the
   * overwritten cells.
   */
  private int _id = 0;
  private boolean _isLeftFilling = false;
  private boolean _isTopFilling = false;
  private boolean _isRightFilling = false;
  private boolean _isBottomFilling = false;
  /**
   * Target rows used as the source height for column fills; beginFill clamps them when the target
   * lies wholly below or above the selection.
   */
  private int _dragTop = 0;
  private int _dragBottom = 0;
  /**
   * The min/max pairs bound the side strips: columns _minLeft.._maxLeft-1 and
   * _minRight+1.._maxRight, and rows _minTop.._maxTop-1 and _minBottom+1.._maxBottom; the kept
   * core is columns _maxLeft.._minRight by rows _maxTop.._minBottom.
   */
  private int _minLeft = 0;
  private int _minTop = 0;
  private int _minRight = 0;
  private int _minBottom = 0;
  private int _maxLeft = 0;
  private int _maxTop = 0;
  private int _maxRight = 0;
  private int _maxBottom = 0;
  /**
   * Column ends of the top strip (rows _minTop.._maxTop-1) and the bottom strip (rows
   * _minBottom+1.._maxBottom).
   */
  private int _topLeft = 0;
  private int _bottomLeft = 0;
  private int _topRight = 0;
  private int _bottomRight = 0;
  private ExcelViewer _activity = null;
  private an _workbook = null;
  private aj _sheet = null;
  public AutoFillHelper _autoFill = new AutoFillHelper();

  /**
   * Appends the record of every existing cell in the inclusive range to collector, row by row and
   * left to right within a row, and creates the list on the first hit; an empty range, or one with
   * no cells, returns collector unchanged, which may still be null.
   */
  private ArrayList<CellValueRecordInterface> collectCellValues(int colStart, int rowStart, int colEnd, int rowEnd, ArrayList<CellValueRecordInterface> collector)
  {
    if ((colStart > colEnd) || (rowStart > rowEnd))
      return collector;
    int row = rowStart;
    while (row <= rowEnd)
    {
      af r = this._sheet.FJ(row);
      if (r != null)
        for (int col = colStart; col <= colEnd; col++)
        {
          f cell = r.FF(col);
          if (cell != null)
          {
            CellValueRecordInterface cr = cell.biu();
            if (cr != null)
            {
              if (collector == null)
                collector = new ArrayList();
              collector.add(cr);
            }
          }
        }
      row++;
    }
    return collector;
  }

  // Restores the saved records into the range and blanks every other existing cell there.
  private CellValueRecordInterface applyCellValues(int colStart, int rowStart, int colEnd, int rowEnd, Iterator<CellValueRecordInterface> iterator, CellValueRecordInterface cr)
  {
    if ((colStart > colEnd) || (rowStart > rowEnd))
      return cr;
    // crRow/crCol hold the position of the next saved record, and with no record they sit just
    // before the range so no cell matches. Records must arrive in the same row-major order that
    // collectCellValues produced, because only the head of the iterator is ever compared.
    int crRow = -1;
    int crCol = -1;
    if (cr != null)
    {
      crRow = cr.getRow();
      crCol = cr.aVU();
    }
    else
    {
      crRow = rowStart - 1;
      crCol = colStart - 1;
    }
    short xfIndex = p.getDefaultXfIndex();
    int row = rowStart;
    while (row <= rowEnd)
    {
      af r = this._sheet.FJ(row);
      // A missing row is skipped unless the pending record belongs to it; in that case the row is
      // obtained through FG so the record can be restored into it.
      if (r == null)
      {
        if (row != crRow)
        {
          row++;
          continue;
        }
        r = this._sheet.FG(row);
      }
      for (int col = colStart; col <= colEnd; col++)
      {
        if ((row == crRow) && (col == crCol))
        {
          f cell = AutoFillHelper.restoreCell(this._sheet, cr, false);
          this._workbook.s(cell);
          // Advance to the next saved record so that later cells are compared against it.
          if ((iterator != null) && (iterator.hasNext()))
          {
            cr = iterator.next();
            crRow = cr.getRow();
            crCol = cr.aVU();
          }
          else
            cr = null;
          continue;
        }
        f cell = r.FF(col);
        if (cell != null)
        {
          cell.Eu(3);
          cell.dk(xfIndex);
          this._workbook.s(cell);
        }
      }
      row++;
    }
    // The unmatched head record is returned so that the call for the next strip continues from it.
    return cr;
  }

  /**
   * Applies Eu(3) to every existing cell in the inclusive range and passes each to the workbook's
   * s, skipping missing rows and cells; unlike applyCellValues, it leaves the XF index untouched.
   */
  private void clearCells(int colStart, int rowStart, int colEnd, int rowEnd)
  {
    int row = rowStart;
    while (row <= rowEnd)
    {
      af r = this._sheet.FJ(row);
      if (r != null)
        for (int col = colStart; col <= colEnd; col++)
        {
          f cell = r.FF(col);
          if (cell != null)
          {
            cell.Eu(3);
            this._workbook.s(cell);
          }
        }
      row++;
    }
  }

  // Saves the cells the fill will overwrite so that undo can restore them.
  private void saveFillTemp()
    throws IOException
  {
    String tmpName = "afc" + this._id + ".tmp";
    File file = this._workbook.ne(tmpName);
    // A file with the same name from an earlier capture is deleted first.
    file.delete();
    FileOutputStream out = new FileOutputStream(file);
    BufferedOutputStream bufout = new BufferedOutputStream(out);
    // Strips are collected left, top, right, bottom, and loadFillTemp restores them in that same
    // order because it uses a single iterator. If no strip has a cell, the list stays null and
    // null is what gets written.
    ArrayList collector = collectCellValues(this._minLeft, this._maxTop, this._maxLeft - 1, this._minBottom, null);
    collector = collectCellValues(this._topLeft, this._minTop, this._topRight, this._maxTop - 1, collector);
    collector = collectCellValues(this._minRight + 1, this._maxTop, this._maxRight, this._minBottom, collector);
    collector = collectCellValues(this._bottomLeft, this._minBottom + 1, this._bottomRight, this._maxBottom, collector);
    ao.b(bufout, collector);
    bufout.close();
  }

  /**
   * Reads the saved records back for _sheet and walks the four strips with one iterator, restoring
   * saved cells and resetting the rest; a null list from ao.a means every existing cell in the
   * strips is reset.
   */
  private void loadFillTemp()
    throws FileNotFoundException
  {
    CellValueRecordInterface cr = null;
    String tmpName = "afc" + this._id + ".tmp";
    File file = this._workbook.ne(tmpName);
    FileInputStream in = new FileInputStream(file);
    BufferedInputStream bufin = new BufferedInputStream(in);
    List records = ao.a(bufin, this._sheet);
    try { bufin.close(); } catch (IOException e) { }
    Iterator iterator = null;
    if (records != null)
    {
      iterator = records.iterator();
      if (iterator.hasNext())
        cr = (CellValueRecordInterface)iterator.next();
    }
    else
    {
      iterator = null;
    }
    cr = applyCellValues(this._minLeft, this._maxTop, this._maxLeft - 1, this._minBottom, iterator, cr);
    cr = applyCellValues(this._topLeft, this._minTop, this._topRight, this._maxTop - 1, iterator, cr);
    cr = applyCellValues(this._minRight + 1, this._maxTop, this._maxRight, this._minBottom, iterator, cr);
    cr = applyCellValues(this._bottomLeft, this._minBottom + 1, this._bottomRight, this._maxBottom, iterator, cr);
  }

  /**
   * Sets the command up from the source selection and the dragged target, then captures the strips
   * and performs the fill; any failure goes to an error dialog when an activity is present and is
   * dropped otherwise.
   */
  public void beginFill(ExcelViewer activity, aj sheet, Selection selection, Selection target)
  {
    this._activity = activity;
    this._workbook = sheet.getWorkbook();
    this._sheet = sheet;
    this._id = this._workbook.Ya();
    boolean scrollToBanner = false;
    int targetLeft = target.left;
    this._dragTop = target.top;
    int targetRight = target.right;
    this._dragBottom = target.bottom;
    // Example: selection columns 2..3, rows 5..6, dragged down to row 9, gives
    // _minLeft=_maxLeft=2, _minTop=_maxTop=5, _minRight=_maxRight=3, _minBottom=6 and
    // _maxBottom=9, with _bottomLeft=2 and _bottomRight=3, so only the bottom strip (columns 2..3,
    // rows 7..9) is non-empty.
    this._isLeftFilling = (target.left < selection.left);
    if (this._isLeftFilling)
    {
      this._minLeft = target.left;
      this._maxLeft = selection.left;
    }
    else
    {
      this._minLeft = selection.left;
      // A target left edge inside the selection makes the left strip the columns given up; an edge
      // past selection.right is clamped to selection.right+1, so the strip spans every selection
      // column and the target is flagged for rewriting. The other three sides follow the same
      // pattern.
      if (target.left <= selection.right)
      {
        this._maxLeft = target.left;
      }
      else
      {
        this._maxLeft = (selection.right + 1);
        targetLeft = selection.right + 1;
        scrollToBanner = true;
      }
    }
    this._isTopFilling = (target.top < selection.top);
    if (this._isTopFilling)
    {
      this._minTop = target.top;
      this._maxTop = selection.top;
    }
    else
    {
      this._minTop = selection.top;
      if (target.top <= selection.bottom)
      {
        this._maxTop = target.top;
      }
      else
      {
        this._maxTop = (selection.bottom + 1);
        this._dragTop = (selection.bottom + 1);
        scrollToBanner = true;
      }
    }
    this._isRightFilling = (target.right > selection.right);
    if (this._isRightFilling)
    {
      this._minRight = selection.right;
      this._maxRight = target.right;
    }
    else
    {
      if (target.right >= selection.left)
        this._minRight = target.right;
      else
      {
        this._minRight = (selection.left - 1);
        targetRight = selection.left - 1;
        scrollToBanner = true;
      }
      this._maxRight = selection.right;
    }
    this._isBottomFilling = (target.bottom > selection.bottom);
    if (this._isBottomFilling)
    {
      this._minBottom = selection.bottom;
      this._maxBottom = target.bottom;
    }
    else
    {
      if (target.bottom >= selection.top)
        this._minBottom = target.bottom;
      else
      {
        this._minBottom = (selection.top - 1);
        this._dragBottom = (selection.top - 1);
        scrollToBanner = true;
      }
      this._maxBottom = selection.bottom;
    }
    // The top or bottom strip reaches over the left or right columns only when that side strip is
    // in the same state (both filled or both cleared); otherwise it stops at the core edge.
    if (this._isTopFilling == this._isLeftFilling)
      this._topLeft = this._minLeft;
    else
      this._topLeft = this._maxLeft;
    if (this._isTopFilling == this._isRightFilling)
      this._topRight = this._maxRight;
    else
      this._topRight = this._minRight;
    if (this._isBottomFilling == this._isLeftFilling)
      this._bottomLeft = this._minLeft;
    else
      this._bottomLeft = this._maxLeft;
    if (this._isBottomFilling == this._isRightFilling)
      this._bottomRight = this._maxRight;
    else
      this._bottomRight = this._minRight;
    // Only when some side was clamped is the target range rewritten to the clamped bounds, with
    // the clamped top-left also passed as its last two arguments.
    if (scrollToBanner)
      target.setRange(this._dragTop, targetLeft, this._dragBottom, targetRight, this._dragTop, targetLeft);
    try
    {
      // Capture must run before redo, because redo overwrites the strip cells that undo later
      // restores from the temp file.
      saveFillTemp();
      redo();
    }
    catch (Throwable e)
    {
      if (this._activity != null)
        ErrorDialogs.showError(this._activity, e);
    }
  }

  @Override
  public void load(ExcelViewer activity, an workbook, RandomAccessFile in)
    throws IOException
  {
    // Fields are read in exactly the order save writes them; the sheet is stored as its index in
    // the workbook.
    this._activity = activity;
    this._workbook = workbook;
    this._id = in.readInt();
    this._isLeftFilling = in.readBoolean();
    this._isTopFilling = in.readBoolean();
    this._isRightFilling = in.readBoolean();
    this._isBottomFilling = in.readBoolean();
    this._dragTop = in.readInt();
    this._dragBottom = in.readInt();
    this._minLeft = in.readInt();
    this._minTop = in.readInt();
    this._minRight = in.readInt();
    this._minBottom = in.readInt();
    this._maxLeft = in.readInt();
    this._maxTop = in.readInt();
    this._maxRight = in.readInt();
    this._maxBottom = in.readInt();
    this._topLeft = in.readInt();
    this._bottomLeft = in.readInt();
    this._topRight = in.readInt();
    this._bottomRight = in.readInt();
    int sheetIndex = in.readInt();
    this._sheet = workbook.FP(sheetIndex);
    this._autoFill.readState((DataInput) in);
    // After loading, the strip cells are captured again and the fill is reapplied, which repeats
    // what beginFill does after its setup.
    saveFillTemp();
    redo();
  }

  @Override
  public void save(RandomAccessFile out)
    throws IOException
  {
    // The field order here is the format that load reads, so any change on one side needs the same
    // change on the other.
    out.writeInt(this._id);
    out.writeBoolean(this._isLeftFilling);
    out.writeBoolean(this._isTopFilling);
    out.writeBoolean(this._isRightFilling);
    out.writeBoolean(this._isBottomFilling);
    out.writeInt(this._dragTop);
    out.writeInt(this._dragBottom);
    out.writeInt(this._minLeft);
    out.writeInt(this._minTop);
    out.writeInt(this._minRight);
    out.writeInt(this._minBottom);
    out.writeInt(this._maxLeft);
    out.writeInt(this._maxTop);
    out.writeInt(this._maxRight);
    out.writeInt(this._maxBottom);
    out.writeInt(this._topLeft);
    out.writeInt(this._bottomLeft);
    out.writeInt(this._topRight);
    out.writeInt(this._bottomRight);
    out.writeInt(this._workbook.f(this._sheet));
    this._autoFill.writeState((DataOutput) out);
  }

  @Override
  public void clear()
  {
    // After clear, undo and redo return at once because the workbook and sheet are null.
    this._activity = null;
    this._workbook = null;
    this._sheet = null;
    this._autoFill = null;
  }

  @Override
  public void undo()
  {
    if ((this._workbook == null) || (this._sheet == null))
      return;
    try
    {
      loadFillTemp();
      // Once the cells are back, the workbook's eJu flag is set and bmu is called; a nonzero count
      // from it shows the recalc_failed_message toast.
      this._workbook.eJu = true;
      int errors = this._workbook.bmu();
      if ((this._activity != null) && (errors != 0))
        this._activity.showToastLater(AppResources.string.recalc_failed_message);
    }
    catch (Throwable e)
    {
      if (this._activity != null)
        ErrorDialogs.showError(this._activity, e);
    }
  }

  @Override
  public void redo()
  {
    if ((this._workbook == null) || (this._sheet == null))
      return;
    try
    {
      // Rows are filled before columns. Both fillRows calls use the core as source, while
      // fillColumns uses the full _dragTop.._dragBottom height, which includes rows just filled
      // when both directions are filled.
      if (this._isBottomFilling)
        this._autoFill.fillRows(this._sheet, this._maxLeft, this._maxTop, this._minRight, this._minBottom, this._maxBottom);
      else
        clearCells(this._bottomLeft, this._minBottom + 1, this._bottomRight, this._maxBottom);
      if (this._isTopFilling)
        this._autoFill.fillRows(this._sheet, this._maxLeft, this._maxTop, this._minRight, this._minBottom, this._minTop);
      else
        clearCells(this._topLeft, this._minTop, this._topRight, this._maxTop - 1);
      if (this._isRightFilling)
        this._autoFill.fillColumns(this._sheet, this._maxLeft, this._dragTop, this._minRight, this._dragBottom, this._maxRight);
      else
        clearCells(this._minRight + 1, this._maxTop, this._maxRight, this._minBottom);
      if (this._isLeftFilling)
        this._autoFill.fillColumns(this._sheet, this._maxLeft, this._dragTop, this._minRight, this._dragBottom, this._minLeft);
      else
        clearCells(this._minLeft, this._maxTop, this._maxLeft - 1, this._minBottom);
      this._workbook.eJu = true;
      int errors = this._workbook.bmu();
      if ((this._activity != null) && (errors != 0))
        this._activity.showToastLater(AppResources.string.recalc_failed_message);
    }
    catch (Throwable e)
    {
      if (this._activity != null)
        ErrorDialogs.showError(this._activity, e);
    }
  }

  @Override
  public int getCommandId()
  {
    // The id is written ahead of this command's state by CompositeCommand.save and turned back
    // into a command through CommandFactory.create on load.
    return 35;
  }
}
