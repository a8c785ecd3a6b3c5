/*
 * Undoable command that takes an image shape off a sheet's shape list together with its records,
 * keeping what undo needs to put both back. deleteImage stores its inputs and runs redo. redo
 * finds the shape index and record index, saves the record list returned by BC, removes the shape,
 * calls BD at the record index and releases the image entry from the cache. undo adds the cache
 * entry back, reinserts the shape and records at their stored indices and selects the shape. load
 * reads the sheet and shape indices in the order save writes them and looks up the shape before
 * replaying.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.drawing.CellShape;
import com.fenlerel.office.excel.drawing.ImageCache;
import com.fenlerel.office.excel.drawing.ImageCell;
import com.fenlerel.office.excel.drawing.ShapeSelector;
import com.fenlerel.office.exceptions.ErrorDialogs;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;

public class DeleteImageCommand extends ExcelUndoCommand {
	protected an            _workBook       = null;
	/**
	 * -1 marks an index not found yet; undo returns early while _recordIndex is below zero, so a
	 * redo that stopped before the record step makes undo do nothing.
	 */
	protected int           _sheetIdx       = -1;
	protected int           _shapeIndex     = -1;
	protected int           _recordIndex    = -1;
	protected ImageCell     _shape          = null;
	protected ArrayList<Record> _recs       = null;
	protected ExcelViewer _activity        = null;
	protected ShapeSelector _shapesManager  = null;
	protected boolean       _shapesManagerRemoved = false;
	/**
	 * The cache entry released in redo; undo adds it back with addEntry.
	 */
	protected ImageCache.ImageEntry _img     = null;

	public void deleteImage(ExcelViewer activity, an xlb, int sheetIdx, ImageCell img) {
		try {
			_workBook		= xlb;
			_sheetIdx	= sheetIdx;	
			_activity		= activity;
			_shape		= img;
			// The first deletion runs through redo itself, so it follows the same path as later
			// redos; errors are swallowed here.
			redo();			
		}
		catch (Throwable th) {
		}
	}

  @Override
  public void load(ExcelViewer activity, an wb, RandomAccessFile raf) throws IOException {
    // The read order matches save: sheet index, then shape index.
    _sheetIdx = raf.readInt();
    _shapeIndex = raf.readInt();
    
    an _workBook = wb;
    if (_workBook == null) {
    	return;
    }
    aj sheet = _workBook.FP(_sheetIdx);
    if (sheet == null) {
    	return;
    }
    _shapesManager = sheet.AN();
    if (_shapesManager == null) {
    	return;
    }
    CellShape shape = _shapesManager.getShape(_shapeIndex);
    // Only an ImageCell is replayed; any other shape at the saved index leaves _shape null, and
    // undo then returns at its first check.
    if (shape != null && shape instanceof ImageCell) {
    	deleteImage(activity, wb, _sheetIdx, (ImageCell)shape);
    }
  }

  @Override
  public void save(RandomAccessFile raf) throws IOException {
    raf.writeInt(_sheetIdx);
    raf.writeInt(_shapeIndex);
  }

	@Override
	public void clear() {
		_workBook = null;
		_activity = null;
		_shape    = null;
		_recs     = null;
		_shapesManager = null;
	}

	@Override
	public void undo() {
		try {
			if (_shape == null) {
				return;
			}
			aj sheet = _workBook.FP(_sheetIdx);
			// A negative _recordIndex means redo never reached the record step, so there is
			// nothing to restore.
			if (sheet == null || _shapesManager == null || _recordIndex < 0) {
				return;
			}
			if (_shapesManagerRemoved) {
				sheet.c(_shapesManager);
			}

			//The image should be added back if required
			if (_img != null) {
				// The image entry goes back into the cache before the shape is reinserted, in the
				// reverse order of redo, which released it after removing the shape.
				ImageCache cache = _workBook.bmE();
				if (cache != null) {
					cache.addEntry(_img);
				}
			}				
			// Shape and records return to the indices captured in redo; for example, a shape taken
			// from index 2 goes back to index 2.
			_shapesManager.insertShape(_shapeIndex, _shape);
			sheet.blU().b(_recs, _recordIndex);
			// Reselecting the restored shape and starting action mode leaves it selected on
			// screen.
			_shapesManager.selectShape(_shapeIndex);
			if (_shapesManager.getSelectedShape() != null) {
				_activity.startActionMode2();
			}
			_activity.invalidateTable();
		}
		catch (Throwable th) {
			if (_activity != null)
				ErrorDialogs.showError(_activity, th);
		}
	}

	@Override
	public void redo() {
		try {
			if (_shape == null) {
				return;
			}
			aj sheet = _workBook.FP(_sheetIdx);
			if (sheet == null) {
				return;
			}
			_shapesManager = sheet.AN();
			if (_shapesManager == null) {
				return;
			}
			// The index is looked up again on every redo because after an undo the shape sits at
			// its restored index; a negative result stops the redo.
			_shapeIndex = _shapesManager.indexOfShape(_shape);
			if (_shapeIndex < 0) {
				return;
			}
			_recordIndex = sheet.blU().r(_shape);
			if (_recordIndex < 0) {
				return;
			}
			// BC is called at the record index before BD is called at that same index, and its
			// list is what undo later passes to b at _recordIndex.
			_recs = sheet.blU().BC(_recordIndex);
			_shapesManager.removeShapeAt(_shapeIndex);
			sheet.blU().BD(_recordIndex);

			//Release the shape's image from the cache
			_img = _shape.getEntry();
			if (_img != null) {
				//Let's find it
				ImageCache cache = _workBook.bmE();
				if (cache != null) {
					// An entry no longer found in the cache is not released, but _img still keeps
					// it for undo.
					int idx = cache.indexOf(_img);
					if (idx >= 0) {
						cache.release(idx);
					}
				}
			}
			
			_activity.invalidateTable();
		}
		catch (Throwable th) {
		}
	}

	@Override
	public int getCommandId() {
		return 32;
	}
}
