/*
 * Removes one conditional-formatting zone from a sheet as an undoable command, keeping the removed
 * zone so undo can reinsert it at the same index. setup stores the viewer, sheet and index and
 * then runs redo. readState rebuilds the same state from a saved sheet index and zone index.
 * Removal and restore both end by calling o on the registry with the sheet, and redo and undo then
 * refresh the table view. The viewer is held weakly, so if it has been collected, refresh and
 * error reporting are skipped.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.tableView.TableView;
import com.fenlerel.office.exceptions.ExceptionReporter;

import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;

import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.d;

public class RemoveConditionalFormattingZoneCommand extends ExcelUndoCommand {
    
    private WeakReference<ExcelViewer> _excelViewerRef = null;
    private am _sheet = null;
    private d.e _zone = null;
    /**
     * Position of the zone in the sheet's registry, used for both removal and reinsertion.
     */
    private int _zoneIndex = 0;
    
    private ExcelViewer getViewer(){
        return (_excelViewerRef == null) ? null : _excelViewerRef.get();
    }

    private void removeZone() {
		d registry = _sheet.bSl();
		if (registry != null) {
			
			// Read the zone before JW removes that index; undo needs this object to put it back.
			_zone = registry.JV(_zoneIndex);
			
			registry.JW(_zoneIndex);
			registry.o(_sheet);
		}
	}

	private void restoreZone() {
		d registry = _sheet.bSl();
		if (registry != null) {
			
			registry.a(_zoneIndex, _zone);
			registry.o(_sheet);
		}
	}
    
    private void refreshView(){
    	ExcelViewer excelViewer = getViewer();
		if (excelViewer != null) {
			TableView table = excelViewer.getTableView();
			if (table != null)
				table.applyCalcMode(false);
		}
    }

    @Override
    public void writeState( RandomAccessFile f )
    {
    	try {
    		// The sheet is saved as its index within its own workbook, because readState resolves
    		// it again with LB.
    		f.writeInt( _sheet.Qb().r(_sheet) );
    		f.writeInt(_zoneIndex);
    	} catch ( Throwable th ) {
    		throw sneakyThrow( th );
    	}
    }

    @Override
    public void readState( ExcelViewer excelViewer, at workbook, RandomAccessFile f )
    {
    	try {

    		_excelViewerRef = new WeakReference<ExcelViewer>( excelViewer );
    		int sheetIndex = f.readInt();
    		_zoneIndex = f.readInt();
    		
    		_sheet = workbook.LB( sheetIndex );

    		// Calls removeZone directly rather than redo, so no view refresh happens here, and a
    		// failure propagates through sneakyThrow instead of being reported.
    		removeZone();

    	} catch ( Throwable th ) {
    		throw sneakyThrow( th );
    	}
    }

    @Override
    public int getTypeId(){
        return 38;
    }

    
    public void setup(ExcelViewer app, am s, int zoneIndex){
        _excelViewerRef = new WeakReference<ExcelViewer>( app );
        _sheet = s;
        _zoneIndex = zoneIndex;
        
        redo();
    }
    

    @Override
    public void undo() {
        // Undo stays a no-op until a removal has captured a zone.
        if (_sheet == null || _zone == null)
            return;
    
        try {
            restoreZone();
            refreshView();
            
        } catch ( Throwable th ) {
        	ExcelViewer excelViewer = getViewer();
        	if (excelViewer != null)
            	ExceptionReporter.report(excelViewer, th);
        }
    }

    @Override
    public void redo() {
        if (_sheet == null)
            return;
            
        try {
            removeZone();
            refreshView();
            
        } catch ( Throwable th ) {
			ExcelViewer excelViewer = getViewer();
			if (excelViewer != null)
				ExceptionReporter.report(excelViewer, th);
        }
    }

    @Override
    public void clear() {
        // Drops every reference; undo and redo return early afterwards, because the sheet is null.
        _excelViewerRef.clear();
        _excelViewerRef = null;
        _sheet = null;
        _zone = null;
    }

    // rethrows checked exceptions unchanged without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable th ) throws T {
        throw (T) th;
    }
    
}
