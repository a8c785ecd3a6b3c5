/*
 * Performs a drag fill as an undoable command. startFill compares the original selection with the
 * dragged one and splits the difference into four edge strips (left, top, right, bottom), each
 * either newly filled or cleared because the drag shrank that side. Before filling,
 * writeBackupFile saves the current values of all four strips to a temporary file named from _id;
 * redo fills or clears each strip through SeriesFiller and recalculates, and undo reads the file
 * back and restores the strips cell by cell. writeState/readState persist the bounds and filler
 * state, and readState takes a new backup before reapplying.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.tableView.SeriesFiller;
import com.fenlerel.office.excel.tableView.Selection;
import com.fenlerel.office.exceptions.ExceptionReporter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.hssf.comment.q;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.usermodel.ai;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.av;
import org.apache.poi.hssf.usermodel.j;

public class AutoFillCommand extends ExcelUndoCommand
{
    /**
     * Number used in the backup file name "afc<id>.tmp".
     */
    private int _id        = 0;
    /**
     * True when the dragged range reaches past the selection on that side; false means that side
     * is unchanged or shrunk, and redo clears its strip.
     */
    private boolean _isLeftFilling  = false;
    private boolean _isTopFilling   = false;
    private boolean _isRightFilling = false;
    private boolean _isBottomFilling = false;
    /**
     * Row span of the dragged range, clamped in startFill when the drag shrinks past the
     * selection; row fills use it as their source rows.
     */
    private int _dragTop     = 0;
    private int _dragBottom  = 0;
    /**
     * Min/max pairs bound the strips: left strip columns _minLeft.._maxLeft-1, top strip rows
     * _minTop.._maxTop-1, right strip columns _minRight+1.._maxRight, bottom strip rows
     * _minBottom+1.._maxBottom; left and right strips span rows _maxTop.._minBottom.
     */
    private int _minLeft     = 0;
    private int _minTop      = 0;
    private int _minRight    = 0;
    private int _minBottom   = 0;
    private int _maxLeft     = 0;
    private int _maxTop      = 0;
    private int _maxRight    = 0;
    private int _maxBottom   = 0;
    /**
     * Column bounds of the top and bottom strips, chosen per corner in startFill.
     */
    private int _topLeft     = 0;
    private int _bottomLeft  = 0;
    private int _topRight    = 0;
    private int _bottomRight = 0;
    private WeakReference _excelViewerRef = null;
    private at            _workbook       = null;
    private am _sheet      = null;
    /**
     * Public and persisted with writeTo/readFrom alongside the bounds.
     */
    public SeriesFiller _autoFill        = new SeriesFiller ();
    
    
    private ExcelViewer getViewer ()
    {
        return _excelViewerRef == null ? null : (ExcelViewer) _excelViewerRef.get ();
    }
    
    /**
     * Walks the rectangle row by row, left to right, skipping missing rows, cells and values; the
     * list is created only on the first value, so it stays null when nothing is found. An empty
     * range returns the list unchanged, which lets the four calls in writeBackupFile accumulate
     * into one list.
     */
    private ArrayList<CellValueRecordInterface> collectCellValues (int leftCol, int topRow, int rightCol, int bottomRow, ArrayList<CellValueRecordInterface> cellValues)
    {
        if (leftCol > rightCol) return cellValues;
        if (topRow > bottomRow) return cellValues;
        for (int row = topRow; row <= bottomRow; ++ row)
        {
            ai rowData = _sheet.Lr (row);
            if (rowData == null) continue;
            for (int col = leftCol; col <= rightCol; ++ col)
            {
                j cellData = rowData.Ln (col);
                if (cellData == null) continue;
                CellValueRecordInterface cellValue = cellData.bOT ();
                if (cellValue == null) continue;
                if (cellValues == null)
                {
                    cellValues = new ArrayList ();
                }
                cellValues.add (cellValue);
            }
        }
        return cellValues;
    }
    
    private void writeBackupFile () throws IOException
    {
        // Any previous backup of the same name is deleted before writing.
        final String fileName = "afc" + _id + ".tmp";
        File backupFile = _workbook.sb (fileName);
        backupFile.delete ();
        
        FileOutputStream fileOutput = new FileOutputStream (backupFile);
        BufferedOutputStream bufferOutput = new BufferedOutputStream (fileOutput);
        // Strips are collected left, top, right, bottom; readBackupFile restores them in exactly
        // this order.
        ArrayList<CellValueRecordInterface> cellValues = collectCellValues (_minLeft, _maxTop, _maxLeft - 1, _minBottom, null);
        cellValues = collectCellValues (_topLeft, _minTop, _topRight, _maxTop - 1, cellValues);
        cellValues = collectCellValues (_minRight + 1, _maxTop, _maxRight, _minBottom, cellValues);
        cellValues = collectCellValues (_bottomLeft, _minBottom + 1, _bottomRight, _maxBottom, cellValues);
        try
        {
            av.a (bufferOutput, cellValues, _workbook.bSH ());
        }
        finally
        {
            bufferOutput.close ();
        }
    }
    
    /**
     * Merges a row-major walk of the strip with the saved records: when the walk reaches the
     * pending record's row and column, that record is put back and the next one fetched; every
     * other existing cell is reset. A record is matched only at its exact position, so the list
     * must keep the order collectCellValues produced. Example: strip columns 2..3, rows 7..8,
     * records (7,3) and (8,2): (7,2) reset, (7,3) restored, (8,2) restored, iterator empty so
     * cellValue becomes null, (8,3) reset. The unmatched record, if any, is returned for the next
     * strip.
     */
    private CellValueRecordInterface restoreCellValues (int leftCol, int topRow, int rightCol, int bottomRow, Iterator<CellValueRecordInterface> iterator, CellValueRecordInterface cellValue)
    {
        if (leftCol > rightCol) return cellValue;
        if (topRow > bottomRow) return cellValue;

        int rowRec;
        int colRec;
        if (cellValue != null)
        {
            rowRec = cellValue.getRow ();
            colRec = cellValue.bBd ();
        }
        else
        {
            // With no pending record the position is set just outside the strip, so nothing
            // matches.
            rowRec = topRow - 1;
            colRec = leftCol - 1;            
        }
        
        short styleIndex = q.byl ();

        for (int row = topRow; row <= bottomRow; ++ row)
        {
            ai rowData = _sheet.Lr (row);
            if (rowData == null)
            {
                if (row != rowRec) continue;
                // A missing row is created only when the pending record sits on it; other missing
                // rows have no cells to reset.
                rowData = _sheet.Lo (row);
            }
            for (int col = leftCol; col <= rightCol; ++ col)
            {
                if (row == rowRec && col == colRec)
                {
                    j cellData = SeriesFiller.putCellValue (_sheet, cellValue, false);
                    _workbook.B (cellData);
                    if (iterator == null || !iterator.hasNext ())
                    {
                        cellValue = null;
                    }
                    else
                    {
                        cellValue = (CellValueRecordInterface) iterator.next ();
                        rowRec = cellValue.getRow ();
                        colRec = cellValue.bBd ();
                    }
                }
                else
                {
                    j cellData = rowData.Ln (col);
                    if (cellData == null) continue;
                    // Cells without a saved value get Kc(3) and the style index from q.byl();
                    // clearRange applies only Kc(3).
                    cellData.Kc (3);
                    cellData.dy (styleIndex);
                    _workbook.B (cellData);
                }
            }
        }
        
        return cellValue;
    }
    
    /**
     * Errors from av.a propagate to undo, while errors closing the stream are ignored. A null list
     * leaves cellValue null, so every existing strip cell is simply reset.
     */
    private void readBackupFile () throws FileNotFoundException
    {
        final String fileName = "afc" + _id + ".tmp";        
        File backupFile = _workbook.sb (fileName);
        FileInputStream fileInput = new FileInputStream (backupFile);
        BufferedInputStream bufferInput = new BufferedInputStream (fileInput);                
        List<CellValueRecordInterface> cellValues;
        try
        {
            cellValues = av.a (bufferInput, _sheet);
        }
        finally
        {
            try
            {
                bufferInput.close ();
            }
            catch (IOException exception)
            {
            }
        }
        
        Iterator<CellValueRecordInterface> iterator = null;
        CellValueRecordInterface cellValue = null;
        if (cellValues != null)
        {
            iterator = cellValues.iterator ();
            if (iterator.hasNext ()) cellValue = (CellValueRecordInterface) iterator.next ();
        }
        
        // The record left over from each strip is handed to the next, matching the order the
        // backup was written in.
        cellValue = restoreCellValues (_minLeft, _maxTop, _maxLeft - 1, _minBottom, iterator, cellValue);
        cellValue = restoreCellValues (_topLeft, _minTop, _topRight, _maxTop - 1, iterator, cellValue);
        cellValue = restoreCellValues (_minRight + 1, _maxTop, _maxRight, _minBottom, iterator, cellValue);
        restoreCellValues (_bottomLeft, _minBottom + 1, _bottomRight, _maxBottom, iterator, cellValue);
    }
    
    /**
     * Calls Kc(3) on each existing cell in the rectangle and passes it to _workbook.B; missing
     * rows and cells are skipped, and inverted bounds make it a no-op.
     */
    private void clearRange(int left, int top, int right, int bottom)
    {            
        for (int row = top; row <= bottom; ++ row)
        {
            ai rowData = _sheet.Lr (row);
            if (rowData == null) continue;
            for (int col = left; col <= right; ++ col)
            {
                j cell = rowData.Ln (col);
                if (cell == null) continue;
                cell.Kc (3);
                _workbook.B (cell);
            }
        }
    }

    @Override
    public void writeState (RandomAccessFile output)
    {
        try
        {
            // Field order here must match readState; the sheet index and filler state come last.
            output.writeInt (_id);
            output.writeBoolean (_isLeftFilling);
            output.writeBoolean (_isTopFilling);
            output.writeBoolean (_isRightFilling);
            output.writeBoolean (_isBottomFilling);
            output.writeInt (_dragTop);
            output.writeInt (_dragBottom);
            output.writeInt (_minLeft);
            output.writeInt (_minTop);
            output.writeInt (_minRight);
            output.writeInt (_minBottom);
            output.writeInt (_maxLeft);
            output.writeInt (_maxTop);
            output.writeInt (_maxRight);
            output.writeInt (_maxBottom);
            output.writeInt (_topLeft);
            output.writeInt (_bottomLeft);
            output.writeInt (_topRight);
            output.writeInt (_bottomRight);
            output.writeInt (_workbook.r (_sheet));
            _autoFill.writeTo (output);
        }
        catch (Throwable exception)
        {
            throw rethrow (exception);
        }
    }
    
    @Override
    public void readState (ExcelViewer viewer, at workbook,
            RandomAccessFile input)
    {
        try
        {
            _excelViewerRef = new WeakReference (viewer);
            _workbook = workbook;
            _id = input.readInt ();
            _isLeftFilling = input.readBoolean ();
            _isTopFilling = input.readBoolean ();
            _isRightFilling = input.readBoolean ();
            _isBottomFilling = input.readBoolean ();
            _dragTop = input.readInt ();
            _dragBottom = input.readInt ();
            _minLeft = input.readInt ();
            _minTop = input.readInt ();
            _minRight = input.readInt ();
            _minBottom = input.readInt ();
            _maxLeft = input.readInt ();
            _maxTop = input.readInt ();
            _maxRight = input.readInt ();
            _maxBottom = input.readInt ();
            _topLeft = input.readInt ();
            _bottomLeft = input.readInt ();
            _topRight = input.readInt ();
            _bottomRight = input.readInt ();
            _sheet = workbook.LB (input.readInt ());
            _autoFill.readFrom (input);
            // The backup is taken from the reloaded workbook before redo, so it holds the cells as
            // they were before the fill.
            writeBackupFile();
            redo ();
        }
        catch (Throwable exception)
        {
            throw rethrow (exception);
        }
    }

    @Override
    public int getTypeId()
    {
        return 35;
    }    
    
    /**
     * Works out the strips and then applies the fill. Example: selection columns 2..4 rows 5..6
     * dragged down to row 10 gives _minLeft = _maxLeft = 2, _minRight = _maxRight = 4, _minTop =
     * _maxTop = 5, _minBottom = 6, _maxBottom = 10; the corner rules give bottom columns 2..4, so
     * only the bottom strip, rows 7..10, is non-empty and redo fills it with fillColumnRange.
     */
    public void startFill(ExcelViewer viewer, am sheet, Selection selection, Selection filledSelection)
    {
        _excelViewerRef = new WeakReference (viewer);
        _workbook = sheet.Qb ();
        _sheet = sheet;
        _id = _workbook.axI ();
        
        int left = filledSelection.left;
        _dragTop = filledSelection.top;
        int right = filledSelection.right;
        _dragBottom = filledSelection.bottom;
        boolean refreshEditSelection = false;
        
        // horizontal filling
        _isLeftFilling = filledSelection.left < selection.left;
        if (_isLeftFilling)
        {
            _minLeft = filledSelection.left;
            _maxLeft = selection.left;
        }
        else
        {
            _minLeft = selection.left;
            if (filledSelection.left <= selection.right)
            {
                // Shrinking from the left makes the strip sel.left..filled.left-1, the cells to
                // clear.
                _maxLeft = filledSelection.left;   
            }
            else
            {
                // The drag left no selected column, so the strip spans the whole selection width
                // and the dragged range is clamped.
                refreshEditSelection = true;
                _maxLeft = selection.right + 1;
                left = selection.right + 1;
            }
        }
        _isRightFilling = filledSelection.right > selection.right;
        if (_isRightFilling)
        {
            _minRight = selection.right;
            _maxRight = filledSelection.right;
        }
        else
        {
            if (filledSelection.right >= selection.left)
            {
                _minRight = filledSelection.right;
            }
            else
            {
                refreshEditSelection = true;
                _minRight = selection.left - 1;
                right = selection.left - 1;
            }
            _maxRight = selection.right;
        }
        
        // vertical filling
        _isTopFilling = filledSelection.top < selection.top;
        if (_isTopFilling)
        {
            _minTop = filledSelection.top;
            _maxTop = selection.top;
        }
        else
        {
            _minTop = selection.top;
            if (filledSelection.top <= selection.bottom)
            {
                _maxTop = filledSelection.top;
            }
            else
            {
                refreshEditSelection = true;
                _maxTop = selection.bottom + 1;
                _dragTop = selection.bottom + 1;                
            }
        }
        _isBottomFilling = filledSelection.bottom > selection.bottom;
        if (_isBottomFilling)
        {
            _minBottom = selection.bottom;
            _maxBottom = filledSelection.bottom;
        }
        else
        {
            if (filledSelection.bottom >= selection.top)
            {
                _minBottom = filledSelection.bottom;
            }
            else
            {
                refreshEditSelection = true;
                _minBottom = selection.top - 1;
                _dragBottom = selection.top - 1;
            }
            _maxBottom = selection.bottom;
        }
        
        // other (corners) of selections
        // top left
        if (_isTopFilling == _isLeftFilling)
        {
            _topLeft = _minLeft;
        }
        else
        {
            _topLeft = _maxLeft;
        }
        
        // top right
        if (_isTopFilling == _isRightFilling)
        {
            _topRight = _maxRight;
        }
        else
        {
            _topRight = _minRight;
        }
        
        // bottom left
        if (_isBottomFilling == _isLeftFilling)
        {
            _bottomLeft = _minLeft;
        }
        else
        {
            _bottomLeft = _maxLeft;
        }
        
        // bottom right
        if (_isBottomFilling == _isRightFilling)
        {
            _bottomRight = _maxRight;
        }
        else
        {
            _bottomRight = _minRight;
        }
        
        if (refreshEditSelection)
        {
            // Rewrites the dragged selection with the clamped bounds only when some side was
            // clamped above.
            filledSelection.setRange (_dragTop, left, _dragBottom, right, _dragTop, left);
        }
        
        try
        {
            // The backup must be written before redo so it holds the pre-fill values; failures are
            // reported and the command is left as is.
            writeBackupFile ();
            redo ();
        }
        catch (Throwable exception)
        {
            if (viewer == null) return;
            ExceptionReporter.report(viewer, exception);            
        }
    }
    
    @Override
    public void undo()
    {
        if (_workbook == null) return;
        if (_sheet == null) return;

        try
        {
            // The backup file is not removed, so undo can run again after a later redo.
            readBackupFile ();
            // Sets fCo before bSL; a nonzero result shows the formula_rec message.
            _workbook.fCo = true;
            int recalcResult = _workbook.bSL ();
            
            ExcelViewer viewer = getViewer ();
            if (viewer != null && recalcResult != 0)
            {             
                viewer.showMessage (AppResources.StringIds.formula_rec);
            }
        }
        catch (Throwable exception)
        {
            ExcelViewer viewer = getViewer ();
            if (viewer == null) return;
            ExceptionReporter.report (viewer, exception);            
        }            
    }
    
    @Override
    public void redo()
    {
        if (_workbook == null) return;
        if (_sheet == null) return;
        
        try
        {
            // fill the selection
            if (_isBottomFilling)
            {
                _autoFill.fillColumnRange(_sheet
                        , _maxLeft, _maxTop, _minRight, _minBottom, _maxBottom);
            }
            else
            {
                // A side that does not fill is cleared, which removes values left in the shrunk
                // part; an empty strip makes clearRange do nothing.
                clearRange (_bottomLeft, _minBottom + 1, _bottomRight, _maxBottom);
            }
            if (_isTopFilling)
            {
                _autoFill.fillColumnRange(_sheet
                        , _maxLeft, _maxTop, _minRight, _minBottom, _minTop);
            }
            else
            {
                clearRange (_topLeft, _minTop, _topRight, _maxTop - 1);                    
            }
            if (_isRightFilling)
            {
                _autoFill.fillRowRange(_sheet, _maxLeft, _dragTop, _minRight, _dragBottom, _maxRight);
            }
            else
            {
                clearRange (_minRight + 1, _maxTop, _maxRight, _minBottom);
            }
            if (_isLeftFilling)
            {
                _autoFill.fillRowRange(_sheet, _maxLeft, _dragTop, _minRight, _dragBottom, _minLeft);
            }
            else
            {
                clearRange (_minLeft, _maxTop, _maxLeft - 1, _minBottom);
            }
            
            // recalculate
            _workbook.fCo = true;
            int recalcResult = _workbook.bSL ();
            
            ExcelViewer viewer = getViewer ();
            if (viewer != null && recalcResult != 0)
            {             
                viewer.showMessage (AppResources.StringIds.formula_rec);
            }
        }
        catch (Throwable exception)
        {
            ExcelViewer viewer = getViewer ();
            if (viewer == null) return;
            ExceptionReporter.report (viewer, exception);            
       }
    }
    
    @Override
    public void clear()
    {
        // Releases references and the filler; undo and redo then return early because _workbook is
        // null.
        _excelViewerRef.clear ();
        _excelViewerRef = null;
        _workbook = null;
        _sheet = null;
        _autoFill = null;
    }

    // rethrows any throwable unchanged, checked or not
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow (Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
