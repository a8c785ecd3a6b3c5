/*
 * Replaces the sheet's filter with a new one spanning a rectangle, or with none, and puts the
 * previous filter object back on undo. applyFilter and redo store the current filter in _oldFilter
 * and call e(sheet) on it. They then install either null or a new w set from left, right, top and
 * bottom. undo reinstalls _oldFilter and calls its a method. Each path ends by posting a task to
 * the viewer's UI thread. The viewer is held through a WeakReference, so once it has been
 * collected the refresh does not happen.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.excel.ExcelViewer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;

import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.w;

public class SetFilterCommand extends ExcelUndoCommand 
{
	private an _workbook = null;

    private int _sheetId = 0;
    private boolean _nullFilter = false;
    private int _top = 0;
    private int _left = 0;
    private int _right = 0;
    private int _bottom = 0;

    w _oldFilter = null;
    
    private WeakReference<ExcelViewer> _excelRef = null;
    
    /**
     * Returns null when no reference was set or when the viewer has already been collected.
     */
    private ExcelViewer getViewer()
    {
    	ExcelViewer xlsView = null;
    	if (_excelRef != null)
    	{
    	    try
			{
				xlsView = _excelRef.get();
			} catch (Throwable t)
			{
			}	
    	}
    	return xlsView;
    }
    
    private void refreshOnUiThread()
    {
    	try
        {
	    	ExcelViewer xlsView = getViewer();
	    	if (xlsView != null)
	    	{
	    		// The task runs on the viewer's UI thread. bmv and refreshPanel each have their
	    		// own try, so a failure in bmv still lets refreshPanel run.
	    		xlsView.runOnUiThread(new Runnable()
		    	{
					
					@Override
					public void run() 
					{						
						try
				        {
							_workbook.bmv();
				        } catch (Throwable ignored)
				        {
				        }
						try
						{
							// The viewer is fetched again inside run because it may be collected
							// between posting the task and running it.
							ExcelViewer xv = getViewer();
							if (xv !=  null)
								xv.refreshPanel();
						}catch (Throwable ignored) 
						{}		
					}
				});
	    	}
        } catch (Throwable ignored)
        {
        }
    }
    
	@Override
	public void load(ExcelViewer xlsView, an workbook, RandomAccessFile raf) throws IOException 
	{
		_excelRef = new WeakReference<ExcelViewer>(xlsView);
        int sheetId = raf.readInt();
        // Any nonzero byte means no filter; save writes 1 or 0.
        if( raf.readByte() != 0 )
            _nullFilter = true;
        else
            _nullFilter = false;
        
        _left = raf.readInt();
        _top = raf.readInt();
        _right = raf.readInt();
        _bottom = raf.readInt();
        aj sheet = workbook.FP(sheetId);
        applyFilter(xlsView, workbook, sheet, _left, _top, _right, _bottom, _nullFilter);   
	}
	
	public void applyFilter(ExcelViewer xlsView, an workbook, aj sheet,
			int left, int top, int right, int bottom, boolean nullFilter)
	{
		_workbook = workbook;
		_excelRef = new WeakReference<ExcelViewer>(xlsView);
		_sheetId = _workbook.f(sheet);
		_nullFilter = nullFilter;
		_top = top;
		_left = left;
		_right = right;
		_bottom = bottom;	
		_oldFilter = null;
				
		try
		{
			_oldFilter = sheet.Dv();
			if (_oldFilter != null)
			{
				_oldFilter.e(sheet);
			}
			
			// Rectangles that collapse to no filter: top 3 with bottom 3, top 5 with bottom 2,
			// right below left, or a negative top or left. Any negative coordinate ends up here:
			// with top and left at 0 or more, a negative bottom or right falls below them. The
			// forced flag is stored, so save, load and redo also skip building a filter.
			if(top == bottom)
                _nullFilter = true;
            if(bottom < top)
                _nullFilter = true;
            if(right < left)
                _nullFilter = true;
            if(top < 0 || left < 0)
                _nullFilter = true;
            
            if (_nullFilter)
            {
                sheet.c((w) null);
            }
            else
            {
            	w filter = new w();
            	filter.Fo(_left);
            	filter.Fp(_right);
            	filter.CE(_top);
            	filter.CF(_bottom);
            	sheet.c(filter);
            }
			refreshOnUiThread();
		}    	
        catch (Throwable t)
        {
        	if (xlsView != null)
        		ErrorDialogs.showError(xlsView, t);
        }    	
	}
	
	@Override
	public void save(RandomAccessFile raf) throws IOException 
	{
        raf.writeInt( _sheetId );
        raf.write( _nullFilter ? 1 : 0 );
        raf.writeInt( _left );
        raf.writeInt( _top );
        raf.writeInt( _right );
        raf.writeInt( _bottom );
	}

	@Override
	public void clear() 
	{
		_workbook = null;
		_oldFilter = null;
	}

	@Override
	public void undo() 
	{
		try
		{
			aj sheet = _workbook.FP(_sheetId);
			sheet.c(_oldFilter);
			if (_oldFilter != null)
				_oldFilter.a(_workbook, sheet);
			refreshOnUiThread();
		}catch (Throwable ignored){}
	}

	@Override
	public void redo() 
	{
		// If the sheet lookup throws, redo returns without changing anything or refreshing.
		aj sheet = null;
		try
		{
			sheet = _workbook.FP(_sheetId);
		}catch (Throwable ignored)
		{
			return;             
		}
		
		try
		{
			// The current filter is read again so that the next undo puts back whatever was
			// installed at redo time.
			_oldFilter = sheet.Dv();
			
			if (_oldFilter != null)
			{
				_oldFilter.e(sheet);
			}
			
			if (_nullFilter)
			{
	               sheet.c((w) null);
			}
			else
			{
	            w filter = new w();
	            filter.Fo(_left);
	            filter.Fp(_right);
	            filter.CE(_top);
	            filter.CF(_bottom);
	            sheet.c(filter);
			}
			
			refreshOnUiThread();
		}		 
		catch (Throwable ignored){}	
	}

	@Override
	public int getCommandId() 
	{
		return 28;
	}

}
