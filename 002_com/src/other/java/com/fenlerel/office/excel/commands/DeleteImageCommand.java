/*
 * Undoable deletion of an image shape from three places: the sheet's ShapeController, the record
 * container from bSg and the workbook's DrawingContext. deleteImage stores the target and
 * delegates to redo. redo finds the shape and record positions, copies the records with GS,
 * removes the shape and the records, and then removes the image from the context. undo adds the
 * image back, reinserts the shape and the records at their old indices, and selects the shape.
 * Only the sheet and shape indices are persisted, and readState replays the deletion through
 * deleteImage.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.shapes.CellShape;
import com.fenlerel.office.excel.shapes.DrawingContext;
import com.fenlerel.office.excel.shapes.ImageShape;
import com.fenlerel.office.excel.shapes.ShapeController;
import com.fenlerel.office.exceptions.ExceptionReporter;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;

public class DeleteImageCommand extends ExcelUndoCommand 
{	

	protected at _workBook;
	protected int _sheetIdx;
	protected ImageShape _shape;
	protected int _shapeIndex;
	/**
	 * Position of the shape's records in the bSg container. It is -1 until redo finds them, and
	 * undo requires it to be non-negative.
	 */
	protected int _recordIndex;
	protected ArrayList<Record> _recs;
	protected ExcelViewer _excelViewer;
	protected ShapeController _shapesManager;
	protected boolean _shapesManagerRemoved;
	/**
	 * The image entry removed from the context, or null when none was removed, so undo adds back
	 * only what redo took out.
	 */
	protected DrawingContext.ImageEntry _img;
	
	public DeleteImageCommand()
	{
		super();
		_workBook = null;
		_sheetIdx = -1;
		_shapeIndex = -1;
		_recordIndex = -1;
		_shape = null;
		_recs = null;
		_excelViewer = null;
		_shapesManager = null;
		_shapesManagerRemoved = false;
		_img = null;
	}
	
	@Override
	public void clear() 
	{
		_workBook = null;
		// References are dropped but the indices stay, so undo after clear does nothing because
		// _shape is null.
		_excelViewer = null;
		_shape = null;
		_recs = null;
		_shapesManager = null;
	}
	
	public void deleteImage(ExcelViewer excelViewer, at wb, 
			int sheetIdx, ImageShape shape)
	{
		try
		{
			_workBook = wb;
			_sheetIdx = sheetIdx;
			_excelViewer = excelViewer;
			_shape = shape;
			redo();
		}
		catch (Throwable e) {}
	}
		
	@Override
	public void redo()
	{
		try
		{
			if (_shape != null)
			{
				am sheet = _workBook.LB(_sheetIdx);
				if (sheet != null)
				{
					_shapesManager = sheet.Ub();
					if (_shapesManager != null)
					{
						_shapeIndex = _shapesManager.indexOfShape(_shape);
						if (_shapeIndex >= 0)
						{
							// The record index is found only once the shape is in the manager. A
							// negative result stops the deletion before anything is removed.
							_recordIndex = sheet.bSg().r(_shape);
							if (_recordIndex >= 0)
							{
								// The records are copied with GS before GT runs at the same index,
								// so undo can insert them back.
								_recs = sheet.bSg().GS(_recordIndex);
								_shapesManager.removeShapeAt(_shapeIndex);							
								sheet.bSg().GT(_recordIndex);							
							
								_img = _shape.getImage();
								if (_img != null)
								{
									DrawingContext ctx = _workBook.bSY();
									if (ctx != null) 
									{
										int idx = ctx.indexOfImage(_img);
										// Only positions above 0 are removed. For 0 or a missing
										// image, _img is set to null, so undo adds no extra entry.
										if (idx > 0)
										{
											ctx.removeImageAt(idx);
										}
										else
										{
											_img = null;
										}
									}
								}
								_excelViewer.refreshGrid();
							}
						}
					}
				}
			}
		}
		catch (Throwable e)
		{
		}
	}

	@Override
	public void undo()
	{
		try
		{
			if (_shape != null)
			{
				am sheet = _workBook.LB(_sheetIdx);
				if (sheet != null && _shapesManager != null && _recordIndex >= 0)
				{
					if (_shapesManagerRemoved)
						sheet.c(_shapesManager);
					
					if (_img != null)
					{
						DrawingContext ctx = _workBook.bSY();
						if (ctx != null) 
						{
							// The image goes back into the context before the shape and records
							// are reinserted.
							ctx.addImage(_img);							
						}
					}
						
					_shapesManager.insertShape(_shapeIndex, _shape);					
					// The records are inserted at the index redo cut them from, reversing GT.
					sheet.bSg().b(_recs, _recordIndex);					
					_shapesManager.selectShape(_shapeIndex);
					if (_shapesManager.getActiveShape() != null)
					{
						_excelViewer.showShapeSelection();
					}
					_excelViewer.refreshGrid();
				}	
			}
		}
		catch (Throwable e)
		{
			if (_excelViewer != null)
			{
				ExceptionReporter.report(_excelViewer, e);
			}
		}
	}

	@Override
	public int getTypeId()
	{
		return 32;
	}

	@Override
	public void readState(ExcelViewer excelViewer, at wb,
			RandomAccessFile f) throws IOException
	{
		_sheetIdx = f.readInt();
		// The shape index is read only to find the shape now; redo recomputes it from the live
		// list.
		_shapeIndex = f.readInt();
		if (wb != null)
		{
			am sheet = wb.LB(_sheetIdx);
			if (sheet != null)
			{
				_shapesManager = sheet.Ub();
				if (_shapesManager != null)
				{
					CellShape shape = _shapesManager.getShape(_shapeIndex);
					// Only an ImageShape at that index triggers the deletion; anything else leaves
					// the command empty.
					if (shape != null && shape instanceof ImageShape)
						deleteImage(excelViewer, wb, _sheetIdx, (ImageShape) shape);
				}
			}				
		}
	}

	@Override
	public void writeState(RandomAccessFile f) throws IOException
	{
		f.writeInt(_sheetIdx);		
		f.writeInt(_shapeIndex);
	}

}
