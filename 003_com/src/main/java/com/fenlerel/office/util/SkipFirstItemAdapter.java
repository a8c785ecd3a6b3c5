/*
 * Wraps a spinner adapter and hides its first item. Each position-based call adds one before it
 * reaches the wrapped adapter, and the count is one less. Observers and the view type count pass
 * straight through, so change notices from the wrapped adapter reach the spinner unchanged.
 */
package com.fenlerel.office.util;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

/**
 * Shows the items of another spinner adapter without its first one (the blank "no common value"
 * entry): position n here is position n + 1 there.
 */
public class SkipFirstItemAdapter implements SpinnerAdapter {
	private final SpinnerAdapter adapter;

	public SkipFirstItemAdapter(SpinnerAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return adapter.getDropDownView(position + 1, convertView, parent);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		adapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		adapter.unregisterDataSetObserver(observer);
	}

	@Override
	public int getCount() {
		// A wrapped adapter with no items gives 0 rather than -1. With 3 items it gives 2, and
		// positions 0..1 here map to 1..2 there.
		return Math.max(0, adapter.getCount() - 1);
	}

	@Override
	public Object getItem(int position) {
		return adapter.getItem(position + 1);
	}

	@Override
	public long getItemId(int position) {
		return adapter.getItemId(position + 1);
	}

	@Override
	public boolean hasStableIds() {
		return adapter.hasStableIds();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return adapter.getView(position + 1, convertView, parent);
	}

	@Override
	public int getItemViewType(int position) {
		return adapter.getItemViewType(position + 1);
	}

	@Override
	public int getViewTypeCount() {
		// Not reduced, since getItemViewType returns the wrapped adapter's own types, which must
		// stay below its count.
		return adapter.getViewTypeCount();
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}
}
