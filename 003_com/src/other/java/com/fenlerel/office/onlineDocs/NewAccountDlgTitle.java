/*
 * A LinearLayout that tells its single registered SizeChangeListener each time its size changes.
 */
package com.fenlerel.office.onlineDocs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class NewAccountDlgTitle extends LinearLayout
{
	private SizeChangeListener listener = null;
	public interface SizeChangeListener
	{
		void onTitleSized();
	}
	
	public NewAccountDlgTitle(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public NewAccountDlgTitle(Context context)
	{
		super(context);
	}
	
	public void setListener(SizeChangeListener listener)
	{
		this.listener = listener;
	}

	/**
	 * The base class runs first, so the new size is in place before the listener hears of it; with
	 * no listener set, nothing else happens.
	 */
	protected void onSizeChanged (int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if (listener != null)
			listener.onTitleSized();
	}

}
