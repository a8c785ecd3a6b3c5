/*
 * Lays out chart previews from a DataProvider as a grid of TableRows, three per row, with one
 * ChartPreviewItem per provider position kept in a parallel list. setDataProvider stores the
 * provider and builds the grid, and onMeasure then gives every item a third of the table width.
 * setSelectedPreview moves the selected flag between items, and updateChildVisibility reapplies
 * each item's visibility from the provider. Exceptions inside these methods are swallowed.
 */
package com.fenlerel.office.excel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MultipleChartPreview extends TableLayout
{
	/**
	 * Positions run from 0 to getCount() minus 1, and each ChartPreviewItem is built with the
	 * provider and its own position.
	 */
	public interface DataProvider
	{
		public int getCount();
		public void drawPreview(int position, Canvas canvas, Rect rect);
		public void onPreviewSelected(int position);
		public String getPreviewTitle(int position);
		public int getPreviewVisibility(int position);
	}
	
	
	/**
	 * Items in provider order, so an index here matches a provider position; null until
	 * populatePreviews runs.
	 */
	private List<ChartPreviewItem> previews;
	/**
	 * Starts at 0, so the first call to setSelectedPreview deselects item 0; a negative value
	 * means no selection.
	 */
	private int selectedIndex;
	private int columnWidth = 0;
	private DataProvider dataProvider;
	
	public MultipleChartPreview(Context context)
	{
		super(context);
	}

	public MultipleChartPreview(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	/**
	 * Needs dataProvider set; a count of 0 adds no rows. Example: 7 items start rows at i = 0, 3
	 * and 6, holding 3, 3 and 1 items.
	 */
	public void populatePreviews()
	{
		previews = new ArrayList<ChartPreviewItem>();
		int itemCount = dataProvider.getCount();
		TableRow lastRow = null;
		for (int i = 0; i < itemCount; i++)
		{
			// three previews per row
			if (i % 3 == 0)
			{
				lastRow = new TableRow(getContext());
				addView(lastRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
			}
			ChartPreviewItem item = new ChartPreviewItem(dataProvider, i, getContext());
			// Items start at the column width of the last measure, a third of the table, and
			// onMeasure sets it again when the width changes.
			item.setCalculatedWidth(columnWidth);
			TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(200, 110);
			previews.add(item);
			lastRow.addView(item, tableRowParams);
		}
		invalidate();
	}
	
	public void setDataProvider(DataProvider dataProvider)
	{
		try
		{
			this.dataProvider = dataProvider;
			populatePreviews();
		}
		catch (Throwable e)
		{
		}
	}
	
	/**
	 * A negative index only clears the selection. An index past the list throws after the old item
	 * is deselected, so selectedIndex keeps its old value.
	 */
	public void setSelectedPreview(int index)
	{
		if (previews != null)
		{
			try
			{
				if (selectedIndex >= 0)
				{
					previews.get(selectedIndex).setSelected(false);
					previews.get(selectedIndex).invalidate();
				}
				if (index >= 0)
				{
					previews.get(index).setSelected(true);
					previews.get(index).invalidate();
				}
				selectedIndex = index;
			}
			catch (Throwable e)
			{
			}
		}
	}
	
	/**
	 * Does nothing until populatePreviews has built the list and a provider is set.
	 */
	public void updateChildVisibility()
	{
		if (previews != null && dataProvider != null)
		{
			try
			{
				int count = previews.size(); 
				for (int i = 0; i < count; i++)
				{
					ChartPreviewItem child = previews.get(i);
					int visibility = dataProvider.getPreviewVisibility(i);
					child.setVisibility(visibility);
					child.invalidate();
				}
			}
			catch (Throwable e)
			{
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		try
		{
			int totalWidth = MeasureSpec.getSize(widthMeasureSpec);
			// A width of 600 gives 200 per column. Items are resized only when this changes. A
			// width under 3 gives 0, the initial value, and skips them. Without previews the width
			// is not stored yet.
			int newColumnWidth = totalWidth / 3;
			if (newColumnWidth == this.columnWidth || previews == null)
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			else
			{
				columnWidth = newColumnWidth;
				Iterator<ChartPreviewItem> iter = previews.iterator();
				while (iter.hasNext())
				{
					ChartPreviewItem item = iter.next();
					item.setCalculatedWidth(columnWidth);
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		catch (Throwable e)
		{
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		try
		{
			super.onSizeChanged(w, h, oldw, oldh);
		}
		catch (Exception e)
		{
		}
	}
}
