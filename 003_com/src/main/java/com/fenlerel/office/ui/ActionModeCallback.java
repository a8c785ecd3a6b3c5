package com.fenlerel.office.ui;

import android.app.Activity;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fenlerel.office.AppResources;

/**
 * <p>Title:Action mode offering undo, redo, copy and paste items, which are
 * delivered to an {@link ActionModeListener}</p>
 */
public class ActionModeCallback implements ActionMode.Callback
{
    /**
     * Receives every dispatched action and is never null-checked, so it must be non-null.
     */
    protected ActionModeListener actionListener;
    
    public ActionModeCallback(Activity rActivity, ActionModeListener rListener)
    {
        super();
        actionListener = rListener;
    }// ActionModeCallback(Activity, ActionModeListener)
    
    /* (non-Javadoc)
     * @see com.actionbarsherlock.view.ActionMode.Callback#onActionItemClicked(com.actionbarsherlock.view.ActionMode, com.actionbarsherlock.view.MenuItem)
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        // get the pressed action 
        int itemId = item.getItemId();
        {// operation selected
            //check the relevant operations
        	if(itemId == AppResources.AppViewIds.edit_undo)
                actionListener.onUndo();
        	else if(itemId == AppResources.AppViewIds.edit_redo)
                actionListener.onRedo();
        	else if(itemId == AppResources.AppViewIds.edit_copy)
                actionListener.onCopy();
        	else if(itemId == AppResources.AppViewIds.edit_paste)
                actionListener.onPaste();
			   
        }// operation selected

        return false;
    }// onActionItemClicked(ActionMode, MenuItem)

    /* (non-Javadoc)
     * @see com.actionbarsherlock.view.ActionMode.Callback#onCreateActionMode(com.actionbarsherlock.view.ActionMode, com.actionbarsherlock.view.Menu)
     */
    @Override
    public boolean onCreateActionMode(ActionMode rActionMode, Menu rMenu)
    {
        // Only the edit_undo, edit_redo, edit_copy and edit_paste ids are dispatched; any other
        // item in this menu is ignored.
        rActionMode.getMenuInflater().inflate(AppResources.AppMenus.edit_action_mode, rMenu);
        // Returning true lets the action mode start; false would abort it.
        return true;
    }// onCreateActionMode(ActionMode, Menu)

    /* (non-Javadoc)
     * @see com.actionbarsherlock.view.ActionMode.Callback#onDestroyActionMode(com.actionbarsherlock.view.ActionMode)
     */
    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
        // Runs however the mode ends, whether by the done button, back or finish().
        actionListener.onActionModeEnded();
    }// onDestroyActionMode(ActionMode)

    /* (non-Javadoc)
     * @see com.actionbarsherlock.view.ActionMode.Callback#onPrepareActionMode(com.actionbarsherlock.view.ActionMode, com.actionbarsherlock.view.Menu)
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
        // The menu never changes after creation, so there is nothing to refresh.
        return false;
    }

}
