/*
 * Runs a search action mode whose bar holds a text field plus find and replace items, and forwards
 * to a SearchListener. Each edit of the field passes its full text to onQueryChanged. A find or
 * replace press reads the field's current text and passes it on.
 */
package com.fenlerel.office.ui;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.AppResources.AppLayouts;
import com.fenlerel.office.AppResources.AppViewIds;

public class SearchActionModeCallback implements TextWatcher, ActionMode.Callback
{
	private Activity activity;
	private SearchListener listener;
	
	public SearchActionModeCallback(Activity activity, SearchListener listener)
	{
		this.activity = activity;
		this.listener = listener;
	}
	
	public void afterTextChanged(Editable s)
	{
		listener.onQueryChanged(s.toString());
	}
	
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	public void onTextChanged(CharSequence s, int start, int before, int count) { }

	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{
		// The field is looked up in the custom view set in onCreateActionMode, so this relies on
		// that view still being attached to the mode.
		View customView = mode.getCustomView();
		EditText etSearch = (EditText)customView.findViewById(AppViewIds.search_text);
		String searchString = etSearch.getText().toString();
		int itemId = item.getItemId();
		if (itemId == AppViewIds.search_find)
			listener.onFind(searchString);
		else if (itemId == AppViewIds.search_replace)
			listener.onReplace(searchString);
		return false;
	}

	public boolean onCreateActionMode(ActionMode mode, Menu menu)
	{
		LayoutInflater inflater = activity.getLayoutInflater();
		// A fresh view is inflated each time the mode is created, and this watcher is registered
		// on its field.
		View customView = inflater.inflate(AppLayouts.search_action_mode, null);
		EditText etSearch = (EditText)customView.findViewById(AppViewIds.search_text);
		etSearch.addTextChangedListener(this);
		mode.setCustomView(customView);
		mode.getMenuInflater().inflate(AppResources.AppMenus.search_action_mode, menu);
		return true;
	}

	public void onDestroyActionMode(ActionMode mode)
	{
		listener.onActionModeEnded();
	}

	public boolean onPrepareActionMode(ActionMode mode, Menu menu)
	{
		// Returning false tells the action mode the menu was not changed.
		return false;
	}
}
