package com.fenlerel.office.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.AppResources.AppLayouts;
import com.fenlerel.office.AppResources.AppViewIds;

import java.lang.ref.WeakReference;

/**
 * <p>Title:Action mode with undo and redo buttons in a custom view
 * and copy and paste menu items</p>
 */
public class NavigationActionModeCallback extends ActionModeCallback implements  View.OnClickListener
{
    //contains the custom view created for the action mode
    private View customView = null;
    //the activity
    private WeakReference<Activity> activityRef = null;

    public NavigationActionModeCallback(Activity rActivity, ActionModeListener rListener)
    {
        super(rActivity, rListener);
        // Held weakly, so this callback does not keep the activity reachable; getActivity may
        // return null afterwards.
        activityRef = new WeakReference<Activity>(rActivity);
    }// NavigationActionModeCallback(Activity, ActionModeListener)
    
    //! returns the root activity
    private Activity getActivity(){ return activityRef == null ? null : activityRef.get(); }
    /**
     * creates and adds the custom view to the action bar
     * @param rActionMode   the associated action mode
     */
    private void addCustomView(ActionMode rActionMode)
    {
        // Any failure, such as inflating after the activity is gone, is swallowed and the mode
        // then shows no custom view.
        try
        {
            //get a reference to the activity
            Activity rActv = getActivity();
            //create the custom view only once
            if(customView == null)
            {
                // Inflated with the first activity seen and reused for every later action mode of
                // this callback.
                LayoutInflater rInflater = LayoutInflater.from(rActv);
                customView = rInflater.inflate(AppLayouts.navigation_action_mode, null);
                ImageButton rBtn = (ImageButton)customView.findViewById(AppViewIds.navigation_redo);
                // Both buttons share onClick, which tells them apart by view identity.
                rBtn.setOnClickListener(this);
                rBtn = (ImageButton)customView.findViewById(AppViewIds.navigation_undo);
                rBtn.setOnClickListener(this);
            }// if(customView == null)
            //attach the custom view to the action mode
            rActionMode.setCustomView(customView);
        }// try
        catch(Throwable rExcept){}
    }// addCustomView(ActionMode)
    

    /**
     * Undo and redo are left out here; they arrive only through the custom view buttons.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        // get the pressed action 
        int itemId = item.getItemId();
        {// operation selected
            //check the relevant operations
            if(itemId == AppResources.AppViewIds.edit_copy)
                actionListener.onCopy();
            else if(itemId == AppResources.AppViewIds.edit_paste)
                actionListener.onPaste();
               
        }// operation selected

        return false;
    }// onActionItemClicked(ActionMode, MenuItem)    

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v)
    {
        try
        {
            // Clicks that arrive before the custom view exists are ignored.
            if(customView == null || v == null)
                return;
            if(v == customView.findViewById(AppViewIds.navigation_redo))
                actionListener.onRedo();
            else if(v == customView.findViewById(AppViewIds.navigation_undo))
                actionListener.onUndo();
        }// try
        catch(Throwable rExcept){}
    }// onClick(View)

    /* (non-Javadoc)
     * @see com.fenlerel.office.ui.ActionModeCallback#onCreateActionMode(com.actionbarsherlock.view.ActionMode, com.actionbarsherlock.view.Menu)
     */
    @Override
    public boolean onCreateActionMode(ActionMode rActionMode, Menu rMenu)
    {
        // The menu is inflated first, so it still appears if addCustomView fails.
        rActionMode.getMenuInflater().inflate(AppResources.AppMenus.navigation_action_mode, rMenu);
        addCustomView(rActionMode);
        return true;
    }// onCreateActionMode(ActionMode, Menu)
}// class NavigationActionModeCallback
