/*
 * Action-mode callback for freehand drawing that inflates the freehand menu and forwards its
 * properties, undo and redo items to an Actions listener. Each prepare pass enables undo and redo
 * from canUndo and canRedo, and destroying the mode calls close.
 */
package com.fenlerel.office.powerpoint.freehand_draw;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.fenlerel.office.AppResources;

public class FreehandActionCallback implements ActionMode.Callback
{
	protected Actions listener;

	public FreehandActionCallback(Actions listener)
	{
		this.listener = listener;
	}

	public boolean onCreateActionMode(ActionMode mode, Menu menu)
	{
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(AppResources.MenuRes.pp_freehand_menu, menu);
		return true;
	}

	public boolean onPrepareActionMode(ActionMode mode, Menu menu)
	{
		menu.findItem(AppResources.IdRes.pp_undo_action).setEnabled(listener.canUndo());
		menu.findItem(AppResources.IdRes.pp_redo_action).setEnabled(listener.canRedo());
		return false;
	}

	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{
		int idr = item.getItemId();
        
        if (idr == AppResources.IdRes.pp_fh_properties)
        {
        	listener.showProperties();
        }
        else if (idr == AppResources.IdRes.pp_undo_action)
        {
        	listener.undo();
        }
        else if (idr == AppResources.IdRes.pp_redo_action)
        {
        	listener.redo();
        }
        // Invalidating after every click makes onPrepareActionMode run again, so the undo and redo
        // enablement follows the listener's new state.
        mode.invalidate();
		return false;
	}

	public void onDestroyActionMode(ActionMode mode)
	{
		listener.close();
	}

	/**
	 * Implemented by whoever owns the drawing session; close is the last call, made when the
	 * action mode is destroyed.
	 */
	public interface Actions
	{
		boolean canUndo();

		boolean canRedo();

		void undo();

		void redo();

		void showProperties();

		void close();
	}
}
