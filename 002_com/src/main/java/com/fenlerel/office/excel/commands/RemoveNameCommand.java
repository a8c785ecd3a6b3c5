/*
 * Deletes a defined name, looked up by its text and scope, from a workbook as an undoable command.
 * redo finds the index with W, keeps the record from LE, removes it with Gw and refreshes the
 * table view. undo passes the kept record back to the workbook's f. Only the name and scope are
 * saved, so readState looks the name up again in the reloaded workbook by running redo.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.tableView.TableView;
import com.fenlerel.office.exceptions.ExceptionReporter;

import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;

import org.apache.poi.hssf.record.NameRecord;
import org.apache.poi.hssf.usermodel.at;

public class RemoveNameCommand extends ExcelUndoCommand {
	
	private WeakReference<ExcelViewer> _excelViewerRef = null;
	private at _workbook = null;
	private String _name = null;
	/**
	 * -1 marks an unset scope; redo does nothing while the scope is negative.
	 */
	private int _scope = -1;
	private NameRecord _nameRecord = null;
	
	private ExcelViewer getViewer(){
		return (_excelViewerRef == null) ? null : _excelViewerRef.get();
	}

	private void refreshView(){
    	ExcelViewer excelViewer = getViewer();
		if (excelViewer != null) {
			TableView table = excelViewer.getTableView();
			if (table != null)
				table.applyCalcMode(true);
		}
    }
    
	@Override
	public void writeState(RandomAccessFile f) {
    	try {
			// Stream layout is the name text followed by the scope int; readState reads them in
			// the same order.
			f.writeUTF(_name);
			f.writeInt(_scope);
    	} catch ( Throwable th ) {
    		throw sneakyThrow( th );
    	}
    }

    @Override
    public void readState( ExcelViewer excelViewer, at workbook, RandomAccessFile f )
    {
		try {
			_excelViewerRef = new WeakReference<ExcelViewer>(excelViewer);
			_workbook = workbook;
			String name = f.readUTF();
			int scope = f.readInt();
			
			_name = name;
			_scope = scope;
			
			// Because the lookup runs through redo, lookup failures are reported to the viewer,
			// while read errors above are rethrown.
			redo();

		} catch (Throwable th) {
			throw sneakyThrow(th);
		}
    }

    @Override
    public int getTypeId(){
        return 40;
    }
    
    
    public void setup(ExcelViewer excelViewer, at workbook, String name, int scope){
		_excelViewerRef = new WeakReference<ExcelViewer>(excelViewer);
		_workbook = workbook;
		_name = name;
		_scope = scope;
        
        redo();
    }
	
	@Override
	public void undo() {
        // Undo needs a record captured by a redo that found the name.
        if (_workbook == null || _nameRecord == null)
            return;

		try {
			_workbook.f(_nameRecord);
			refreshView();

		} catch (Throwable th) {
			ExcelViewer excelViewer = getViewer();
			if (excelViewer != null)
				ExceptionReporter.report(excelViewer, th);
		}
	}

	@Override
	public void redo() {
        if (_workbook == null || _name == null || _scope < 0)
            return;

		try {
			int nameIndex = _workbook.W(_name, _scope);
			// A negative index means no match. Nothing is removed, and _nameRecord keeps its
			// previous value, null on a first run, so undo then does nothing.
			if (nameIndex >= 0) {
				_nameRecord = _workbook.LE(nameIndex);
				_workbook.Gw(nameIndex);
				refreshView();
			}

		} catch (Throwable th) {
			ExcelViewer excelViewer = getViewer();
			if (excelViewer != null)
				ExceptionReporter.report(excelViewer, th);
		}

	}

	@Override
    public void clear() {
		_excelViewerRef.clear();
		_excelViewerRef = null;
		_workbook = null;
		_name = null;
		_nameRecord = null;
	}

	// rethrows checked exceptions unchanged without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
		throw (T) th;
	}
	
}
