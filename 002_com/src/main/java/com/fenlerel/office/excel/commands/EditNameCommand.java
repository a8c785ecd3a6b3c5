/*
 * Renames a defined name and replaces its formula definition as one undoable step. defineName or
 * readState stores the viewer (held weakly), the workbook, the old name, the scope, the new name
 * and the new definition, then calls redo at once. Before redo overwrites the record, it captures
 * the record's current definition and text so that undo can put them back. writeState saves only
 * the four inputs, and readState reads them in the same order and replays the edit. Errors in undo
 * and redo go to ExceptionReporter only while the viewer can still be reached.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.tableView.TableView;
import com.fenlerel.office.exceptions.ExceptionReporter;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;

import org.apache.poi.hssf.comment.f;
import org.apache.poi.hssf.record.NameRecord;
import org.apache.poi.hssf.usermodel.at;

public class EditNameCommand extends ExcelUndoCommand
{
    /**
     * Held weakly so that a stored command does not keep the viewer reachable. getViewer returns
     * null once the viewer has been collected.
     */
    private WeakReference<ExcelViewer> _excelViewerRef = null;
    private at _workbook = null;
    private String _nameOld = null;
    /**
     * Passed with the names to W and X, and as _scope - 1 to parseFormulaDefinition. While it is
     * still -1, both redo and undo return without doing anything.
     */
    private int _scope = -1;
    /**
     * Set by redo from the record's tokens with "=" in front. undo returns early while it is null,
     * that is, until a redo has reached the record.
     */
    private String _definitionOld = null;
    private String _definitionTextOld = null;
    private String _name = null;
    private String _definition = null;
    
    public EditNameCommand()
    {
       
    }
    
    private ExcelViewer getViewer()
    {
    	// Null both when no viewer was ever set and when the referent has been collected.
    	return (_excelViewerRef == null) ? null : (ExcelViewer)_excelViewerRef.get();
    }
    
    private void refreshView()
    {
        ExcelViewer viewer = getViewer();
        if(null != viewer)
        {
            TableView _tableView = viewer.getTableView();
            if (_tableView != null) {
                _tableView.applyCalcMode(true);
            }
        }
    }
    
    @Override
    public void writeState(RandomAccessFile ra)
    {
        try 
        {
            // The order must match readState: old name, scope, new name, definition. All three
            // strings must be non-null, because writeUTF rejects null.
            ra.writeUTF(_nameOld);
            ra.writeInt(_scope);
            ra.writeUTF(_name);
            ra.writeUTF(_definition);
        } 
        catch(IOException e)
        {
            // sneakyThrow rethrows the IOException unchecked, so this override needs no throws
            // clause.
            throw sneakyThrow(e);
        }
    }

    @Override
    public void readState(ExcelViewer excelViewer, at workbook, RandomAccessFile ra)
    {
        try 
        {
            _excelViewerRef = new WeakReference<ExcelViewer>(excelViewer);
            _workbook = workbook;
            
            _nameOld = ra.readUTF(); 
            _scope = ra.readInt();
            _name = ra.readUTF();
            _definition = ra.readUTF();
            // Replays the edit against the workbook passed in, after the fields have been read in
            // the order they were written.
            redo();
        } 
        catch(IOException e)
        {
            throw sneakyThrow(e);
        }
    }

    @Override
    public int getTypeId() {
        // Fixed per command class. The commands shown here return 42, 12, 23 and 25.
        return 42;
    }

    public void defineName(ExcelViewer excelViewer, at workbook, String nameOld, int scope, String name, String definition) 
    {
        _excelViewerRef = new WeakReference<ExcelViewer>(excelViewer);
        _workbook = workbook;
        _nameOld = nameOld;
        _scope = scope;
        _name = name;
        _definition = definition;
        
        
        // Applies immediately, so the caller must not call redo again.
        redo();
    }

    @Override
    public void undo() 
    {
        if ((_workbook == null) || (_nameOld == null) || (_scope < 0) || (_definitionOld == null) || _name == null)
        	return;
        
        try {
	        // The lookup uses the new name, because redo renamed the record. A negative index ends
	        // undo silently.
	        int index = _workbook.W(_name, _scope);
	        if(index < 0) return;
	        
	        NameRecord nameRecord = _workbook.LE(index);
	        if (nameRecord == null)
	            return;
	        // Restores when the two names match ignoring case, or when X returns false for the old
	        // name in this scope. For example, a rename from "Total" to "TOTAL" is always
	        // restored.
	        if ((_name != null && _name.compareToIgnoreCase(_nameOld) == 0) || !_workbook.X(_nameOld, _scope)) {
	        	org.apache.poi.hssf.record.formula.at[] tokens = AddNameCommand.parseFormulaDefinition(_workbook, _definitionOld, _scope - 1);
	            nameRecord.rg(_nameOld);
	            nameRecord.g(tokens);
	            nameRecord.rh(_definitionTextOld);
	            
	            // Unlike redo, undo does not call bTg before refreshing.
	            refreshView();
	        }
        }catch(Throwable e){
	        ExcelViewer viewer = getViewer();
	        if(null != viewer)
	            ExceptionReporter.handleException(viewer, e);
	    }
    }

    @Override
    public void redo() 
    {
        if ((_workbook == null) || (_nameOld == null) || (_scope < 0) || (_name == null) || _definition == null)
        	return;
        
        try {
	        // The lookup uses the old name. If it is not found, nothing changes and _definitionOld
	        // keeps its earlier value.
	        int index = _workbook.W(_nameOld, _scope);
	        if(index < 0) return;
	        
	        NameRecord nameRecord = _workbook.LE(index); 
	        if (nameRecord == null)
	        {
	        	return;
	        }
	        
	        // remember the old definition so it can be restored on undo
	        org.apache.poi.hssf.record.formula.at tokens[] = nameRecord.bGu(); 
	        // The "=" prefix lets undo reparse this text with parseFormulaDefinition, in the same
	        // way as a user-supplied definition.
	        _definitionOld = "=" + f.b(_workbook, tokens);
	        _definitionTextOld = nameRecord.bGB();
	        
	        // If this check fails, the record is left as it was, but _definitionOld and
	        // _definitionTextOld have already been refreshed from it.
	        if ((_nameOld != null && _nameOld.compareToIgnoreCase(_name) == 0) || !_workbook.X(_name, _scope)) {
		        tokens = AddNameCommand.parseFormulaDefinition(_workbook, _definition, _scope - 1);
		        nameRecord.rg(_name);
		        nameRecord.g(tokens);
		        // The raw definition also becomes the record text, so a later redo reads it back
		        // through bGB as the text to restore.
		        nameRecord.rh(_definition);
		        
		        _workbook.bTg();
		        refreshView();
	        }
		}catch(Throwable e){
        	ExcelViewer viewer = getViewer();
	        if(null != viewer)
	            ExceptionReporter.handleException(viewer, e);
	    }
	}

    @Override
    public void clear() 
    {
        // After this, _workbook is null, so undo and redo return at their first check.
        _excelViewerRef.clear();
        _excelViewerRef = null;
        _workbook = null;
        _nameOld = null;
        _definitionOld = null;
        _definitionTextOld = null;
        _name = null;
        _definition = null;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    {
        throw (T) t;
    }

}
