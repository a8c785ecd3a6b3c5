/*
 * Fills the shape action bar from the viewer's menu resource and shows its items according to
 * getActionBarType. Type 1 shows open, delete, reset image and save image; type 2 shows open, edit
 * and delete; any other type hides all of these. Undo and redo are enabled from the viewer's
 * state. Clicks and teardown go to the viewer, and any failure is swallowed.
 */
package com.fenlerel.office.excel.ui;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.ExcelViewer;

import java.lang.ref.WeakReference;

public class ShapeActionModeCallback implements ActionMode.Callback
{
	/**
	 * Weak, so this callback does not keep the viewer from being garbage collected.
	 */
	WeakReference<ExcelViewer> _excelRef = null;
	
	public ShapeActionModeCallback(ExcelViewer excelViewer){
		_excelRef = new WeakReference<ExcelViewer>(excelViewer);
	}
	
	private ExcelViewer getExcelViewer(){
		return _excelRef == null ? null : _excelRef.get();
	}
	
	public boolean onCreateActionMode(ActionMode actionMode, Menu menu){
		try { 
			com.actionbarsherlock.view.MenuInflater inflater = getExcelViewer().hostActivity.getSupportMenuInflater();
			inflater.inflate(AppResources.MenuIds.excel_shapes_action_bar, menu);
			return true;
		} catch (Throwable e) {
			// Returning false when inflation fails aborts creation of the action mode.
			return false;
		}		
	}

	 public boolean onPrepareActionMode(ActionMode actionMode, Menu menu)
	 {
		try
		{
			ExcelViewer excelViewer = getExcelViewer();
			
			int type = excelViewer.getActionBarType();
			
			boolean isChart = false;
			boolean isTable = false;
			boolean isImage = false;
						
			if (type == 1)
			{
				isTable = true;
				isImage = true;
			}				
			else if (type == 2)
			{
				isChart = true;
				isTable = true;
			}
						
			// Undo and redo are only enabled or disabled here, never hidden, whatever the type.
			menu.findItem(AppResources.IdRes.excel_undo_active).setEnabled(excelViewer.canUndo());
			menu.findItem(AppResources.IdRes.excel_redo_active).setEnabled(excelViewer.canRedo());
			menu.findItem(AppResources.IdRes.openshapemenu).setVisible(isTable);
			menu.findItem(AppResources.IdRes.editshapemenu).setVisible(isChart);
			menu.findItem(AppResources.IdRes.resetimagemenu).setVisible(isImage);
			menu.findItem(AppResources.IdRes.deleteshapemenu).setVisible(isTable);
			menu.findItem(AppResources.IdRes.saveimagemenu).setVisible(isImage);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
        return false;
	}
	 
	 public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem)
	 {
		try
		{
			// All menu handling happens in the viewer; exceptions from it are dropped.
			getExcelViewer().onShapeMenuItemClicked(menuItem);
		}
		catch (Throwable e)
		{
		}

		return false;
	 }

  	 public void onDestroyActionMode(ActionMode actionMode){
		  try {
			  // Lets the viewer leave its shape state when the bar closes.
			  getExcelViewer().onShapeActionModeDestroyed();
			} catch (Throwable e) {}
	  }

}
