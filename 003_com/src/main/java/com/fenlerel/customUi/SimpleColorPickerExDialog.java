/*
 * Swatch picker dialog with a custom-color button that reports a single color through a
 * ColorChangeListener. OK, or a tap on a swatch, reads the picker's color and sends it, and the
 * tap also closes the dialog. The custom-color button closes this dialog and opens a
 * ColorPickerDialog on the last applied color with the same listener. Either path ends in the same
 * onColorChanged callback.
 */
package com.fenlerel.customUi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fenlerel.office.AppResources;

public class SimpleColorPickerExDialog extends AlertDialog
							 implements DialogInterface.OnClickListener,									
							 			DialogInterface.OnDismissListener,
							 			View.OnClickListener,
							 			SimpleColorPickerView.ClickListener
{
	private ColorPickerDialog.ColorChangeListener	colorListener;
	/**
	 * Starts at 0 and changes only in applyColor, so a fresh dialog preselects 0. The custom
	 * dialog also opens on 0 until a color has been applied.
	 */
	private int										_color;
	private Context									context;
		
	
	public SimpleColorPickerExDialog(Context context, 	
									 ColorPickerDialog.ColorChangeListener listener) 
	{
		super(context);
		this.context		= context;
		this._color			= 0;
		this.colorListener	= listener;
	}
	
	public static SimpleColorPickerExDialog create(Context context, 
												ColorPickerDialog.ColorChangeListener listener)
	{
		SimpleColorPickerExDialog dialog = new SimpleColorPickerExDialog(context, listener);
		dialog.setOnDismissListener(dialog);
		return dialog;
	}

	
	private void applyColor()
	{
		_color = getColorPicker().getColor();
		
		if (colorListener != null)
			colorListener.onColorChanged(_color);
	}
	
	protected SimpleColorPickerViewEx getColorPicker()
	{
		View root = findViewById(AppResources.AppViewIds.simple_color_picker_ex);
		return (SimpleColorPickerViewEx)root;
	}
	
	protected Button getOkButton()
	{
		return ((Button)findViewById(AppResources.AppViewIds.custom_color_button));
	}
	
	
// ===========================================================================
//  SimpleColorPickerView.ClickListener implementation
// ===========================================================================
	
	@Override
	public void onClick2()
	{
		applyColor();
		dismiss();
	}
	
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (which == BUTTON_POSITIVE)
			applyColor();
	}
	
	
	@Override
	public void onClick(View view)
	{
		// Compares view ids; a click from any other view is ignored.
		if (getOkButton().getId() == view.getId())
		{
			ColorPickerDialog dialog = ColorPickerDialog.create(context, _color, colorListener);
			// This dialog is dismissed before the new one is shown, and the new dialog never
			// returns to it.
			dismiss();
			dialog.show();
		}
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Context 		context = getContext();
		LayoutInflater	inflater = LayoutInflater.from(context);
		View 			root = inflater.inflate(AppResources.AppLayouts.simple_color_picker_ex_dialog, null);
		
		setView(root);
		
		String okString = context.getString(AppResources.AppStrings.ok);
		setButton(BUTTON_POSITIVE, 	okString,	this);
		
		String cancelString = context.getString(AppResources.AppStrings.cancel);
		setButton(BUTTON_NEGATIVE, 	cancelString, this);
		
		super.onCreate(savedInstanceState);
		// Runs the wiring now that the views exist. The framework calls onStart again when the
		// dialog starts, so that work must be repeatable.
		this.onStart();
		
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
		getColorPicker().setClickListener(this);
		getColorPicker().selectColor(_color, true);
		
		getOkButton().setOnClickListener(this);
	}
	
	
// ============================================================================
//  DialogInterface.OnDismissListener implementation
// ============================================================================
	
	@Override
	public void onDismiss(DialogInterface dialog)
	{
	}
}
