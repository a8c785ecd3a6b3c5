/*
 * Sets the list of criteria for one column on the sheet's existing filter, and keeps the previous
 * list and bottom row for undo. applyFilter acts only when the sheet has a filter and Fr(col)
 * returns true. It then calls b to install the list, e with the sheet, CF with the bottom row, a,
 * and bmv, in that order. undo and redo repeat the same order with the old or the new values. save
 * writes the sheet id, column, bottom and a counted list of entries, each made of type, payload
 * length and data; load reads this back and reapplies it.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.excel.ExcelViewer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.w;

public class SetColumnFilterCommand extends ExcelUndoCommand 
{
	private an _workbook;
    private int _sheetId;
    private int _col;
    private int _rangeBottom;
    private int _rangeBottomOld;
    private ArrayList<w.d> _filters = null;
    private ArrayList<w.d> _filtersOld = null;
    
	@Override
	public void load(ExcelViewer xlsView, an workbook, RandomAccessFile raf) throws IOException 
	{
    	int sNum = raf.readInt();
        aj sheet = workbook.FP(sNum);
        int col = raf.readInt();
        int rangeBottom = raf.readInt();
        int num =  raf.readInt();
        ArrayList<w.d> filters = null;
		// A count of 0 leaves filters null, which is also what save writes when _filters is null.
		if(num > 0)
		{		
			filters = new ArrayList<w.d>();
			for(int i=0; i< num; i++)
			{
				int filterType = raf.readInt();
				int payload = raf.readInt();
				// A nonzero type with a positive payload is parsed by the object from w.Fq(type).
				// Type 0 with a positive payload is skipped by its length so the next entry lines
				// up. Null entries, saved as type 0 with payload 0, read nothing more and are not
				// added to the list.
				if(filterType != 0 
						&& payload > 0)
				{		
					w.d f = w.Fq(filterType);
					f.e(raf);					
					filters.add(f);
				}					
				else if(filterType == 0 
						&& payload > 0)
					raf.skipBytes(payload);
			}
		}
        applyFilter(xlsView, workbook, sheet, filters, col, rangeBottom);
	}

	public void applyFilter(ExcelViewer xlsView, an workbook, aj sheet,
			ArrayList<w.d> filters, int col, int rangeBottom)
	{
		_workbook = workbook;
		_sheetId = _workbook.f(sheet);
		_col = col;
		_rangeBottom = rangeBottom;
		// These are reset so that values from an earlier call do not survive when the filter check
		// fails.
		_rangeBottomOld = 0;
		_filtersOld = null;
		_filters = null;
		
		try
		{
			w filter = sheet.Dv();
			if(filter != null && filter.Fr(col))
			{
				_filtersOld = filter.Fm(_col);
				_filters = filters;
				filter.b(_col, _filters);
				filter.e(sheet);
				
				//keep the previous last row for undo
				_rangeBottomOld = filter.aXA(); 
				// A negative bottom means sheet.getLastRowNum() at apply time. The negative value itself is
				// saved, so it is resolved again on redo and after load.
				filter.CF( _rangeBottom < 0?sheet.getLastRowNum():_rangeBottom );
				
				filter.a(_workbook, sheet);
				try
				{
					sheet.getWorkbook().bmv();
				}catch (Throwable ignored)
				{
				}
			}					
		}
		catch (Throwable t)
		{
			// An error dialog is shown only when a viewer was given; load passes its own viewer.
			if (xlsView != null)
				ErrorDialogs.showError(xlsView, t);
		}	
	}
	
	@Override
	public void save(RandomAccessFile raf) throws IOException 
	{
        raf.writeInt(_sheetId);
        raf.writeInt(_col);
        raf.writeInt(_rangeBottom);
        if(_filters != null)
        {
        	int size = _filters.size();
        	size = size < 0?0:size;
        	raf.writeInt(size);
        	for(int i=0; i<size; i++)
        	{
        		w.d f = _filters.get(i);        		
				int payload = 0;
				if(f != null)
				{
					// The payload length is written before the data so that load can step over
					// entries it does not parse.
					payload = f.bkB();
					raf.writeInt(f.aUC());
					raf.writeInt(payload);	
					f.c(raf);					
				}
				else
				{
					raf.writeInt(0);
					raf.writeInt(payload);	
				}	        		
        	}
        }
        else
        	raf.writeInt(0);
	}

	@Override
	public void clear() 
	{
		_workbook = null;
		_filtersOld = null;
        _filters = null;
	}

	@Override
	public void undo() 
	{
		try
		{
			aj sheet = _workbook.FP(_sheetId);
			w filter = sheet.Dv();
			filter.b(_col, _filtersOld);
			filter.e(sheet);
			// A negative stored bottom is resolved against the sheet's last row at the time of
			// undo, just as redo does.
			filter.CF(_rangeBottomOld<0?sheet.getLastRowNum():_rangeBottomOld);
			filter.a(_workbook, sheet);
			sheet.getWorkbook().bmv();
		}catch (Throwable ignored)
		{
		}
	}

	@Override
	public void redo() 
	{
		try
		{
			aj sheet = _workbook.FP(_sheetId);
			w filter = sheet.Dv();
			filter.b(_col, _filters);
			filter.e(sheet);
			filter.CF(_rangeBottom<0?sheet.getLastRowNum():_rangeBottom);
			filter.a(_workbook, sheet);
			sheet.getWorkbook().bmv();	
		}catch (Throwable ignored)
		{
		}
	}

	@Override
	public int getCommandId() 
	{
		return 27;
	}

}
