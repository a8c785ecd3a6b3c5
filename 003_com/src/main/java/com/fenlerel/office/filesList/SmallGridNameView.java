package com.fenlerel.office.filesList;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A grid cell that lays its name out differently when it shows a thumbnail or a check box.
 */
public class SmallGridNameView extends LinearLayout
{
	private boolean checkable;
	private boolean hasThumbnail;

	public SmallGridNameView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setCheckable(boolean checkable)
	{
		if (this.checkable != checkable)
		{
			this.checkable = checkable;
			requestLayout();
		}
	}

	public void setHasThumbnail(boolean hasThumbnail)
	{
		if (this.hasThumbnail != hasThumbnail)
		{
			this.hasThumbnail = hasThumbnail;
			requestLayout();
		}
	}
}
