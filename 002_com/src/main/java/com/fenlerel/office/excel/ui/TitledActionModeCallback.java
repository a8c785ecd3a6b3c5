/*
 * Runs an action mode that shows only a title and reports a string to a DoneListener when the mode
 * ends. The constructor puts the viewer into a locked action-mode state at once.
 * onDestroyActionMode clears both flags, then reports altResult if useAltResult was set or else
 * the title, and finally calls onActionModeDone.
 */
package com.fenlerel.office.excel.ui;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fenlerel.office.excel.ExcelViewer;

import java.lang.ref.WeakReference;

public class TitledActionModeCallback implements ActionMode.Callback {
    
    public interface DoneListener {
        void onDone(String result);
    }
    
    public String altResult;
    public String title;
    /**
     * Callers set this before the mode ends to report altResult instead of title.
     */
    public boolean useAltResult = false;
    public DoneListener doneListener;
    public WeakReference<ExcelViewer> _excelViewerRef;
    
    public TitledActionModeCallback(ExcelViewer excelViewer, DoneListener listener, String title, String altResult) {
    	_excelViewerRef = new WeakReference<ExcelViewer>(excelViewer);
        this.doneListener = listener;
        this.title = title;
        this.altResult = altResult;
        
        excelViewer.setInActionMode(true);
        excelViewer.setActionModeLocked(true);
    }

    /**
     * A null title shows as an empty title. Returns true only when the mode exists and setting the
     * title did not throw, so a null mode keeps onCreateActionMode from starting the mode.
     */
    private boolean applyTitle(ActionMode mode) {
        if (mode != null) {
        	try {
            	if (title == null) {
                	mode.setTitle("");
                } else {
                    mode.setTitle(title);
                }
                
                return true;
        	} catch (Throwable e) {
        	}
        }
        
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return applyTitle(mode);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return applyTitle(mode);
    }
    

    @Override
    public boolean onActionItemClicked(ActionMode mode,
            MenuItem item) {
        // No menu items are handled here.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        try {
        	// The viewer may already be collected; the listener is still called in that case.
        	ExcelViewer excelViewer = _excelViewerRef.get();
        	if (excelViewer != null) {
            	excelViewer.setInActionMode(false);
            	excelViewer.setActionModeLocked(false);
        	}
        	
        	// The flags are cleared before the listener runs, so the listener sees the viewer out
        	// of action mode.
        	if (doneListener != null)
        	{
                if (useAltResult) {
                    doneListener.onDone(altResult);
                } else {
                    doneListener.onDone(title);
                }
                
            }        
        	
        	if (excelViewer != null) {
            	excelViewer.onActionModeDone();
        	}
        } catch (Throwable e) {}
    }
}
