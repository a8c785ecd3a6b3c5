/*
 * Adds a chart to one sheet and a matching ChartDrawable to that sheet's ShapeController as an
 * undoable command. insertChartInSheet and redo run the same steps: fill in a default visible
 * range when none is given, note bSa() and the shape count before adding, place the shape inside
 * the range, select it and refresh the viewer. undo passes the noted chart number to GJ and
 * removes the stored shape. State is written as the four range edges and the sheet index, followed
 * by the chart in InsertChartCommand's format, and readState replays insertChartInSheet from it.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.shapes.ChartDrawable;
import com.fenlerel.office.excel.shapes.ShapeController;
import com.fenlerel.office.excel.tableView.CellBounds;
import com.fenlerel.office.exceptions.ExceptionReporter;

import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.l;

public class InsertChartInSheetCommand extends ExcelUndoCommand
{
    at _workBook = null;
    l _chart = null;
    int _sheetIdx = -1;
    int _chartIndex = -1;
    ExcelViewer _excelViewer = null;   
    boolean _bCreateShapesManager = false;
    ChartDrawable _shape = null;
    CellBounds _visibleRange = null;

    /**
     * Clears the inner class members
     */
    @Override
    public void clear()
    {
        _workBook = null;
        _chart = null;
        _excelViewer = null;
    }

    public void insertChartInSheet(ExcelViewer excelViewer, at workbook, l cm, int idx, CellBounds visibleRange)
    {
        try
        {
            _workBook = workbook;
            _chart = cm;
            _sheetIdx = idx;
            _excelViewer = excelViewer; 
            _visibleRange = visibleRange;
            // This is the default range when the caller has none. The arithmetic below uses
            // rightEdge and bottomEdge as the horizontal bounds and leftEdge and topEdge as the
            // vertical ones.
            if(_visibleRange == null)
            {
            	_visibleRange = new CellBounds();
            	_visibleRange.rightEdge = 0;
                _visibleRange.bottomEdge = 11;
                _visibleRange.leftEdge = 0;
                _visibleRange.topEdge = 35;
            }

            am sheet = workbook.LB(_sheetIdx);
            // This is read before v is called with the chart, so undo hands GJ the bSa value from
            // before the insert; redo takes it again.
            _chartIndex = sheet.bSa();
            sheet.v(cm);            
            ChartDrawable shape = new ChartDrawable(cm);
            // The shape is inset by a sixth of the horizontal span on each side and by a fifth of
            // the vertical span. With the default range this gives x1 = 0 + 11/6 = 1, x2 = 11 - 1
            // = 10, y1 = 0 + 35/5 = 7 and y2 = 35 - 7 = 28.
            int x1 = _visibleRange.rightEdge + (_visibleRange.bottomEdge - _visibleRange.rightEdge)/6;
            int x2 = _visibleRange.bottomEdge - (_visibleRange.bottomEdge - _visibleRange.rightEdge)/6;

            // Narrow ranges can make the ends meet; for example, rightEdge and bottomEdge both 5
            // give x1 = x2 = 5, so x2 is pushed to 6 to keep a span of at least one cell.
            if(x2 <= x1)
                x2 = x1 + 1;
            int y1 = _visibleRange.leftEdge + (_visibleRange.topEdge - _visibleRange.leftEdge)/5;
            int y2 = _visibleRange.topEdge - (_visibleRange.topEdge - _visibleRange.leftEdge)/5;
            if(y2 <= y1)
                y2 = y1 + 1;
            shape.setLeftCell(x1);
            shape.setRightCell(x2);
            shape.setTopCell(y1);
            shape.setBottomCell(y2);
            _shape = shape;
            _shape.setSelected(true);            
            ShapeController shapeManager = sheet.Ub();
            // A sheet without a controller gets one from bxZ, and Ub is then asked again; the flag
            // records that this command triggered the creation.
            if (shapeManager == null)
            {
                _bCreateShapesManager = true;
                sheet.bxZ(); // create shapes controller
                shapeManager = sheet.Ub();
            }
            // The count taken before addShape is the index later passed to selectShape.
            int shapeIndex = shapeManager.getShapeCount();
            shapeManager.addShape(shape);
            shapeManager.applyToElement(_shape, _workBook, _sheetIdx);
            shapeManager.selectShape(shapeIndex);
            sheet.bSg().a(cm, shape);
            // The null test is on the parameter, but the calls go through _excelViewer, which was
            // set to the same value above.
            if (excelViewer != null)
            {
                _excelViewer.selectSheet(_sheetIdx);
                _excelViewer.refreshView();                
                if (shapeManager.getActiveShape() != null)
                    _excelViewer.refreshShapeView();
                excelViewer.refreshLayout();
            }
        }
        catch(Throwable e)
        {
            if (excelViewer != null)
            {
                ExceptionReporter.handleException(excelViewer, e);
            }
        }
    }

    /**
     * Performs the redo for this command.
     */
    @Override
    public void redo()
    {
        try
        {
            am sheet = _workBook.LB(_sheetIdx);
            _chartIndex = sheet.bSa();
            sheet.v(_chart);            
            // Redo builds a fresh ChartDrawable and stores it in _shape, so a later undo removes
            // this new shape rather than the one from the first run.
            ChartDrawable shape = new ChartDrawable(_chart);
            if(_visibleRange == null)
            {
            	_visibleRange = new CellBounds();
            	_visibleRange.rightEdge = 0;
                _visibleRange.bottomEdge = 11;
                _visibleRange.leftEdge = 0;
                _visibleRange.topEdge = 35;
            }
            int x1 = _visibleRange.rightEdge + (_visibleRange.bottomEdge - _visibleRange.rightEdge)/6;
            int x2 = _visibleRange.bottomEdge - (_visibleRange.bottomEdge - _visibleRange.rightEdge)/6;
            if(x2 <= x1)
                x2 = x1 + 1;
            int y1 = _visibleRange.leftEdge + (_visibleRange.topEdge - _visibleRange.leftEdge)/5;
            int y2 = _visibleRange.topEdge - (_visibleRange.topEdge - _visibleRange.leftEdge)/5;
            if(y2 <= y1)
                y2 = y1 + 1;
            shape.setLeftCell(x1);
            shape.setRightCell(x2);
            shape.setTopCell(y1);
            shape.setBottomCell(y2);
            _shape = shape;
            _shape.setSelected(true);
            
            ShapeController shapeManager = sheet.Ub();
            if (shapeManager == null)
            {
                _bCreateShapesManager = true;
                sheet.bxZ(); // create shapes controller
                shapeManager = sheet.Ub();
            }
            int shapeIndex = shapeManager.getShapeCount();
            shapeManager.addShape(shape);
            shapeManager.applyToElement(_shape, _workBook, _sheetIdx);
            shapeManager.selectShape(shapeIndex);
            sheet.bSg().a(_chart, shape);
            if (_excelViewer != null)
            {
                _excelViewer.selectSheet(_sheetIdx);
                _excelViewer.refreshView();
                if (shapeManager.getActiveShape() != null)
                    _excelViewer.refreshShapeView();
                _excelViewer.refreshLayout();
            }
        }
        catch(Throwable e)
        {
            if (_excelViewer != null)
            {
                ExceptionReporter.handleException(_excelViewer, e);
            }
        }
    }

    @Override
    public void undo()
    {
        try
        {
            am sheet = _workBook.LB(_sheetIdx);
            // GJ gets the chart number noted before the last insert. The shape is removed only if
            // the sheet still has a controller, and the selected sheet is still switched to this
            // one.
            sheet.GJ(_chartIndex);
            
            ShapeController shapeManager = sheet.Ub();
            if (shapeManager != null)
                shapeManager.removeItem(_shape);
            if (_excelViewer != null)
            {
                _excelViewer.selectSheet(_sheetIdx);
                _excelViewer.refreshView();
            }
        }
        catch(Throwable e)
        {
            if (_excelViewer != null)
            {
                ExceptionReporter.handleException(_excelViewer, e);
            }
        }
    }
	
	@Override
	public int getTypeId() {
		
		return 30;
	}
	
	@Override
	public void readState(ExcelViewer excelViewer, at book, RandomAccessFile raf)
	{
		try
		{
            // An existing range object is reused and overwritten. The edge order here matches
            // writeState but differs from the pairing used for placement, so both sides must
            // change together.
            if(_visibleRange == null)
            	_visibleRange = new CellBounds();
            
            _visibleRange.rightEdge = raf.readInt();
            _visibleRange.leftEdge = raf.readInt();
            _visibleRange.bottomEdge = raf.readInt();
            _visibleRange.topEdge = raf.readInt();
            _sheetIdx = raf.readInt();
            insertChartInSheet(excelViewer, book, InsertChartCommand.readChart(raf, book), _sheetIdx, _visibleRange);
		}
		catch (Throwable thr)
		{
			throw rethrow(thr);
		}
	}  
	
	@Override
	public void writeState(RandomAccessFile raf)
	{
		try
		{
            // _visibleRange is non-null here once insertChartInSheet or redo has run, since both
            // fill in the default.
            raf.writeInt(_visibleRange.rightEdge);
            raf.writeInt(_visibleRange.leftEdge);
            raf.writeInt(_visibleRange.bottomEdge);
            raf.writeInt(_visibleRange.topEdge);
            raf.writeInt(_sheetIdx);
            InsertChartCommand.writeChart(_chart, raf, _workBook);
		}
		catch (Throwable thr)
		{
			throw rethrow(thr);
		} 
	}

    /**
     * Rethrows any throwable without having to declare it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
