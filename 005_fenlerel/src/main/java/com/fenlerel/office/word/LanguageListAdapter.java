/*
 * Supplies WordEditor.LanguageItem entries to a list or spinner, showing each item's displayName
 * and using its languageId as the item id. A placeholder "not set" item with id -1 goes to
 * position 0 at construction and can be removed and restored later. notSetItemAdded prevents it
 * from being inserted twice. ArrayAdapter works on the list it is given, so these inserts and
 * removals also change the caller's list.
 */
package com.fenlerel.office.word;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenlerel.office.AppResources;

import java.util.List;

public class LanguageListAdapter
	extends ArrayAdapter<WordEditor.LanguageItem> {
	
	private boolean notSetItemAdded = false;
	private WordEditor.LanguageItem notSetItem;
	
	public LanguageListAdapter(Context context, List<WordEditor.LanguageItem> objects) {
		super(context, AppResources.LayoutIds.language_preview_list, objects);
		notSetItem = new WordEditor.LanguageItem(-1, context.getResources().getString(AppResources.StringIds.language_not_set), "N/A"); 
		ensureNotSetItem();
		// Below API 11 the platform's spinner item layout is used for the drop-down; otherwise the
		// app's own item layout is used.
		if (android.os.Build.VERSION.SDK_INT < 11)
			setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		else
			setDropDownViewResource(AppResources.LayoutIds.language_preview_list_item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View view;
	    // Out-of-range positions return null instead of throwing.
	    if (position < 0 || position >= getCount()) 
	    	view = null;
	    else {
	    	view = super.getView(position, convertView, parent);
	    	bindText(view, position);
	    } 
	    return view;
	}
	
	public void removeNotSetItem() {
		// Clearing the flag lets a later ensureNotSetItem put the same placeholder back at the
		// top.
		this.remove(notSetItem);
		notSetItemAdded = false;
	}
	
	public WordEditor.LanguageItem ensureNotSetItem() {
		if (!notSetItemAdded) {
			this.insert(notSetItem, 0);
			notSetItemAdded = true;
		}
		return notSetItem;
	}
	
	private void bindText(View view, int position) {
		// Both row layouts need a TextView with id text1, or the setText call fails.
		TextView text = (TextView)view.findViewById(android.R.id.text1);
		WordEditor.LanguageItem stringItem = getItem(position);
		text.setText(stringItem.displayName);
	}

	@Override
	public long getItemId(int position) {
		// Returns -1 for the placeholder item.
		return getItem(position).languageId;
	}

}
