/*
 * Keeps two snapshots of one drawing shape's anchor, each made of four cells, four scale values
 * and a rotation, and copies one or the other onto the live shape. The old snapshot comes from
 * captureOldState, which also records the shape's list index, and the new one from captureState.
 * setContext supplies the workbook, sheet index and viewer that undo and redo use to find the
 * sheet. load reads all twenty values and then calls redo, so replaying a saved step leaves the
 * shape in its changed state.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.drawing.CellShape;
import com.fenlerel.office.excel.drawing.DrawingObject;
import com.fenlerel.office.excel.drawing.ShapeSelector;
import com.fenlerel.office.excel.tableView.TableView;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;

/**
 * Moves, resizes or rotates the shape at _shapeIndex in the sheet's ShapeSelector. save writes
 * the new geometry, then the old_* fields, so a loaded command can still be undone.
 */
public class ShapeTransformCommand extends ExcelUndoCommand {

    /**
     * Not written by save; setContext sets it, load calls setContext, and clear drops it.
     */
    an _workBook;

    int _sheetIdx;

    /**
     * Position in the sheet's ShapeSelector list; stays -1 until captureOldState or load sets it.
     */
    int _shapeIndex = -1;

    /**
     * Receives errors caught in undo and redo; while it is null those errors are dropped silently.
     */
    ExcelViewer _activity = null;

    /**
     * Geometry after the change, written back by redo.
     */
    int top_cell = 0;

    int left_cell = 0;

    int bottom_cell = 0;

    int right_cell = 0;

    int top_offset = 0;

    int left_offset = 0;

    int bottom_offset = 0;

    int right_offset = 0;

    int rotation = 0;

    /**
     * Geometry before the change, written back by undo.
     */
    int old_top_cell = 0;

    int old_left_cell = 0;

    int old_bottom_cell = 0;

    int old_right_cell = 0;

    int old_top_offset = 0;

    int old_left_offset = 0;

    int old_bottom_offset = 0;

    int old_right_offset = 0;

    int old_rotation = 0;

    @Override
    public void load(ExcelViewer act, an wrkBook,
            RandomAccessFile raf) throws IOException {
        _sheetIdx = raf.readInt();
        _shapeIndex = raf.readInt();
        top_cell = raf.readInt();
        left_cell = raf.readInt();
        bottom_cell = raf.readInt();
        right_cell = raf.readInt();
        top_offset = raf.readInt();
        left_offset = raf.readInt();
        bottom_offset = raf.readInt();
        right_offset = raf.readInt();
        rotation = raf.readInt();
        old_top_cell = raf.readInt();
        old_left_cell = raf.readInt();
        old_bottom_cell = raf.readInt();
        old_right_cell = raf.readInt();
        old_top_offset = raf.readInt();
        old_left_offset = raf.readInt();
        old_bottom_offset = raf.readInt();
        old_right_offset = raf.readInt();
        old_rotation = raf.readInt();
        _activity = act;
        // setContext has to run before redo, since redo reads the sheet through _workBook.
        setContext(act, wrkBook, _sheetIdx);
        redo();
    }

    /**
     * Leaves _shapeIndex alone, so captureOldState must also run before undo or redo can find the
     * shape.
     */
    public void captureState(DrawingObject shape) {

        // These offsets come from the get*Scale getters, and redo writes them back with the
        // set*Scale setters.
        top_cell = shape.getTopCell();
        left_cell = shape.getLeftCell();
        bottom_cell = shape.getBottomCell();
        right_cell = shape.getRightCell();
        top_offset = shape.getTopScale();
        left_offset = shape.getLeftScale();
        bottom_offset = shape.getBottomScale();
        right_offset = shape.getRightScale();
        rotation = shape.getRotation();
    }

    public void captureOldState(DrawingObject shape, int shapeListIndex,
            TableView tableView) {
        // The shape goes through convertToCells with the table view before the getters run;
        // captureState reads the shape without this step.
        shape.convertToCells(tableView);

        old_top_cell = shape.getTopCell();
        old_left_cell = shape.getLeftCell();
        old_bottom_cell = shape.getBottomCell();
        old_right_cell = shape.getRightCell();

        old_top_offset = shape.getTopScale();
        old_left_offset = shape.getLeftScale();
        old_bottom_offset = shape.getBottomScale();
        old_right_offset = shape.getRightScale();
        old_rotation = shape.getRotation();
        _shapeIndex = shapeListIndex;
    }

    /**
     * Both undo and redo look up the sheet through the workbook and index set here.
     */
    public void setContext(ExcelViewer act, an wrkBook, int sheetIdx) {
        _workBook = wrkBook;
        _sheetIdx = sheetIdx;
        _activity = act;
    }

    @Override
    public void save(RandomAccessFile raf) throws IOException {
        raf.writeInt(_sheetIdx);
        raf.writeInt(_shapeIndex);
        raf.writeInt(top_cell);
        raf.writeInt(left_cell);
        raf.writeInt(bottom_cell);
        raf.writeInt(right_cell);
        raf.writeInt(top_offset);
        raf.writeInt(left_offset);
        raf.writeInt(bottom_offset);
        raf.writeInt(right_offset);
        raf.writeInt(rotation);
        raf.writeInt(old_top_cell);
        raf.writeInt(old_left_cell);
        raf.writeInt(old_bottom_cell);
        raf.writeInt(old_right_cell);
        raf.writeInt(old_top_offset);
        raf.writeInt(old_left_offset);
        raf.writeInt(old_bottom_offset);
        raf.writeInt(old_right_offset);
        raf.writeInt(old_rotation);
    }

    @Override
    public void clear() {
        _workBook = null;
    }

    @Override
    public void undo() {
        try {
            aj sheet = _workBook.FP(_sheetIdx);
            ShapeSelector sel = sheet.AN();
            // With no ShapeSelector on the sheet nothing changes and nothing is reported.
            if (sel != null) {
                // The shape is looked up by its list index alone.
                CellShape cShape = sel.getShape(_shapeIndex);
                cShape.setTopCell(old_top_cell);
                cShape.setLeftCell(old_left_cell);
                cShape.setBottomCell(old_bottom_cell);
                cShape.setRightCell(old_right_cell);
                cShape.setTopScale(old_top_offset);
                cShape.setLeftScale(old_left_offset);
                cShape.setBottomScale(old_bottom_offset);
                cShape.setRightScale(old_right_offset);
                // Rotation is written only while the shape is visible; the cell and scale values
                // are written either way.
                if (cShape.isVisible()) {
                    cShape.setRotation(old_rotation);
                }
                // Runs after all setters, so selecting the shape and clearing the cache come after
                // the final geometry is in place.
                sel.selectShape(_shapeIndex);
                sel.clearCache();
            }
        } catch (Throwable ex) {
            // undo and redo report errors to the activity when one is set.
            if (_activity != null)
                _activity.reportError(ex);
        }
    }

    @Override
    public void redo() {
        // Mirror of undo using the new-state fields; load depends on it to replay the step.
        try {
            aj sheet = _workBook.FP(_sheetIdx);
            ShapeSelector sel = sheet.AN();
            if (sel != null) {
                CellShape cShape = sel.getShape(_shapeIndex);
                cShape.setTopCell(top_cell);
                cShape.setLeftCell(left_cell);
                cShape.setBottomCell(bottom_cell);
                cShape.setRightCell(right_cell);
                cShape.setTopScale(top_offset);
                cShape.setLeftScale(left_offset);
                cShape.setBottomScale(bottom_offset);
                cShape.setRightScale(right_offset);
                if (cShape.isVisible()) {
                    cShape.setRotation(rotation);
                }
                sel.selectShape(_shapeIndex);
                sel.clearCache();
            }
        } catch (Throwable ex) {
            if (_activity != null)
                _activity.reportError(ex);
        }
    }

    @Override
    public int getCommandId() {
        return 29;
    }
}
