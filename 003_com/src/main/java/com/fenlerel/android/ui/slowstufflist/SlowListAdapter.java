package com.fenlerel.android.ui.slowstufflist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * An adapter whose rows have parts that are slow to make, such as thumbnails. While the list
 * flings, rows are made without them; once it stops, updateThumbnail fills the shown rows in.
 */
public interface SlowListAdapter extends ListAdapter
{
	View getItemView(int position, View view, ViewGroup parent, boolean loadThumbnail);

	void updateThumbnail(int position, View view);

	/**
	 * The task runs once the slow parts that were asked for are ready.
	 */
	void postThumbnailTask(Runnable task);
}
