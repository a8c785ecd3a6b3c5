package com.fenlerel.android.ui.slowstufflist;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A grid that fills in the slow parts of its rows (SlowListAdapter.updateThumbnail) when
 * scrolling stops, and again whenever the adapter reports that more of them are ready.
 */
public class SlowStuffGridView extends GridView implements AbsListView.OnScrollListener
{
	private int scrollState = SCROLL_STATE_IDLE;

	private final Runnable updateTask = new Runnable()
	{
		@Override
		public void run()
		{
			updateVisibleRows();
		}
	};

	public SlowStuffGridView(Context context)
	{
		super(context);
		setOnScrollListener(this);
	}

	public SlowStuffGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOnScrollListener(this);
	}

	public SlowStuffGridView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setOnScrollListener(this);
	}

	@Override
	public void setAdapter(ListAdapter adapter)
	{
		super.setAdapter(adapter);
		if (adapter instanceof SlowListAdapter)
			((SlowListAdapter) adapter).postThumbnailTask(new Runnable()
			{
				@Override
				public void run()
				{
					post(updateTask);
				}
			});
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int state)
	{
		scrollState = state;
		if (state == SCROLL_STATE_IDLE)
			updateVisibleRows();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
	}

	/**
	 * Asks the adapter to complete every row on screen; nothing happens while a fling runs.
	 */
	void updateVisibleRows()
	{
		ListAdapter adapter = getAdapter();
		if (!(adapter instanceof SlowListAdapter) || scrollState == SCROLL_STATE_FLING)
			return;
		int first = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++)
			((SlowListAdapter) adapter).updateThumbnail(first + i, getChildAt(i));
	}
}
