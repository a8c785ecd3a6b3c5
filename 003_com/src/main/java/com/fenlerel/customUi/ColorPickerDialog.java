/*
 * Wraps a ColorPickerView in an AlertDialog with OK and Cancel buttons. The color given at
 * construction is pushed into the view when the dialog starts, and OK reads the view's color back
 * and hands it to a ColorChangeListener. Cancel and dismiss report nothing. The swatch dialogs in
 * this package open it through create for custom colors.
 */
package com.fenlerel.customUi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.fenlerel.office.AppResources;

public class ColorPickerDialog extends AlertDialog
							   implements DialogInterface.OnClickListener,									
							 			  DialogInterface.OnDismissListener
{
	public interface ColorChangeListener
	{
		public void onColorChanged(int color);
	}
	
	private ColorChangeListener	listener;	
	/**
	 * Initial color, overwritten by each applied color, so a later onStart shows the last value
	 * confirmed with OK.
	 */
	private int					_color;		
	
		
	public ColorPickerDialog(Context context, int color, ColorChangeListener listener) 
	{
		super(context);
		this._color		= color;		
		this.listener	= listener;
	}
	
	public static ColorPickerDialog create(Context context, 
												int color, ColorChangeListener listener)
	{
		ColorPickerDialog dialog = new ColorPickerDialog(context, color, listener);
		dialog.setOnDismissListener(dialog);
		return dialog;
	}
	
	
	private void applyColor()
	{
		_color = getColorPicker().getColor();
		
		if (listener != null)
			listener.onColorChanged(_color);
	}
	
	protected ColorPickerView getColorPicker()
	{
		return ((ColorPickerView)findViewById(AppResources.AppViewIds.color_picker));
	}
	
	
// ===========================================================================
//  DialogInterface.OnClickListener implementation
// ===========================================================================
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Both buttons route here; only OK applies, and Cancel just lets the dialog close.
		if (which == BUTTON_POSITIVE)
			applyColor();
	}
	
			
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Context 		context = getContext();
		LayoutInflater	inflater = LayoutInflater.from(context);
		View 			root = inflater.inflate(AppResources.AppLayouts.color_picker_dialog, null);
		
		setView(root);
		
		String okString = context.getString(AppResources.AppStrings.ok);
		setButton(BUTTON_POSITIVE, 	okString,	this);
		
		String cancelString = context.getString(AppResources.AppStrings.cancel);
		setButton(BUTTON_NEGATIVE, 	cancelString, this);
		
		// No explicit onStart call follows, unlike in the swatch dialogs, so the color reaches the
		// view only when the framework starts the dialog.
		super.onCreate(savedInstanceState);
		
		ViewParent parent = root.getParent();
		// Walks up to the nearest LinearLayout ancestor and hides its first child, which the code
		// treats as the title; with no such ancestor, nothing is hidden.
		while ((parent != null) && !(parent instanceof LinearLayout))
			parent = parent.getParent();
			
		if (parent != null)
		{
			View title = ((LinearLayout)parent).getChildAt(0);
			if (title != null)
				title.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onStart()
	{
		getColorPicker().setColor(_color);
	}
	
	
// ============================================================================
//  DialogInterface.OnDismissListener implementation
// ============================================================================
	
	@Override
	public void onDismiss(DialogInterface dialog)
	{
	}
}
