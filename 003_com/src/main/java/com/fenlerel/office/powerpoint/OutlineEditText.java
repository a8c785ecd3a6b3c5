/*
 * Keeps its own list of every text watcher added through it, so all of them can be detached and
 * reattached in one call; the list follows add and remove calls whether or not the watchers are
 * currently attached.
 */
package com.fenlerel.office.powerpoint;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;

import java.util.ArrayList;

public class OutlineEditText extends ContextMenuEditText {

	private ArrayList<TextWatcher> textWatchers = new ArrayList<TextWatcher>();
	boolean watchersAttached = true;
	
	public OutlineEditText(Context context) {
		super(context);
	}

	public OutlineEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OutlineEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}		

	@Override
	public void addTextChangedListener(TextWatcher watcher) {
		// While disabled, a new watcher is only recorded; it is attached at the next
		// setWatchersEnabled(true).
		if (watchersAttached)
			super.addTextChangedListener(watcher);
		textWatchers.add(watcher);
	}
	
	public void setWatchersEnabled(boolean value) {
		// Asking for the current state again does nothing, so no watcher is attached twice.
		if (watchersAttached != value) {
			for (TextWatcher watcher : textWatchers) {
				if (value)
					super.addTextChangedListener(watcher);
				else 
					super.removeTextChangedListener(watcher);
			}
			watchersAttached = value;
		}
	}
	
	@Override
	public void removeTextChangedListener(TextWatcher watcher) {
		super.removeTextChangedListener(watcher);
		textWatchers.remove(watcher);
	}	
}
