/*
 * Image button that opens a ColorPickerDialog when clicked and keeps the value the dialog reports
 * as its line style. On each report it marks itself selected and passes the value to an optional
 * listener. Getting and setting the color go straight to the dialog. onDraw adds a small green
 * square whenever a line style other than zero or noLineStyle is set.
 */
package com.fenlerel.office.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.fenlerel.office.AppResources;

public class LineStyleSelector extends ImageButton implements
		View.OnClickListener, ColorPickerDialog.ColorListener
{
	private int	lineStyle = 0;

	private boolean	selected = false;

	private ColorPickerDialog	stylePopup;

	private ColorPickerDialog.ColorListener	listener = null;

	public LineStyleSelector (Context context, AttributeSet attrs)
	{
		super (context, attrs);
		// The button registers itself as its own click listener, so onClick opens the dialog.
		super.setOnClickListener (this);

		stylePopup = new ColorPickerDialog (context, this);
	}
	
	public final boolean isPopupShowing ()
	{
		return stylePopup.isAdvancedFlag ();
	}

	public final boolean isSelected ()
	{
		return selected;
	}
	
	public final int getLineStyle ()
	{
		return lineStyle;
	}

	public void setOnStyleSelectedListener (ColorPickerDialog.ColorListener listener)
	{
		this.listener = listener;
	}

	public final void setColor (int color, boolean selected)
	{
		stylePopup.setColor (color, selected);
	}

	public final int getColor ()
	{
		return stylePopup.getColor ();
	}

	@Override
	public void onColorSelected (int lineStyle)
	{
		// The value from the dialog is stored as the line style; the view then redraws, and the
		// outer listener receives the same value.
		this.lineStyle = lineStyle;
		selected = true;

		invalidate ();

		if (listener != null)
			listener.onColorSelected (lineStyle);
	}
	
	/**
	 * Unlike onColorSelected, this method does not notify the listener.
	 */
	public final void setLineStyle (int lineStyle, boolean selected)
	{
		this.lineStyle = lineStyle;
		this.selected = selected;

		invalidate ();
	}

	@Override
	public void onClick (View v)
	{
		if (v == this)
		{
			stylePopup.show ();
		}
	}
	
	@Override
	protected void onDraw (Canvas canvas)
	{
		// The marker is a green 10 by 10 square at (5,5), drawn before the button's own content.
		if (lineStyle != AppResources.AppViewIds.noLineStyle && lineStyle != 0)
		{
			Paint paint = new Paint ();
			paint.setColor (Color.GREEN);

			Rect rect = new Rect (5, 5, 15, 15);

			canvas.drawRect (rect, paint);
		}
		super.onDraw (canvas);
	}
}
