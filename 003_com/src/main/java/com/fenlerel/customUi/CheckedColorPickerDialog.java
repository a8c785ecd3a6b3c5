/*
 * Shows a swatch picker with an auto checkbox and reports the outcome through a
 * CheckedColorListener: onAutoChecked when the box is ticked, or onColorChanged with the picked
 * color otherwise. Picking a swatch unticks the box, clicking the box clears the swatch, and a tap
 * on a swatch applies and closes at once. The custom-color button swaps this dialog for a full
 * ColorPickerDialog with the same listener. Views are looked up by id on every call, so the
 * getters work only once onCreate has set the content view.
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
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.fenlerel.office.AppResources;

public class CheckedColorPickerDialog extends AlertDialog
							 implements DialogInterface.OnClickListener,									
							 			DialogInterface.OnDismissListener,
							 			View.OnClickListener,
							 			SimpleColorPickerView.ClickListener,
							 			SimpleColorPickerView.SelectionListener
{
	public interface CheckedColorListener extends ColorPickerDialog.ColorChangeListener
	{
		public 	void 	onAutoChecked();
		public 	boolean isAutoChecked();
	}
	
	private CheckedColorListener	listener2;
	/**
	 * Last applied color. It starts at 0 and changes only in applyColor, so it is what onStart and
	 * the custom dialog preselect.
	 */
	private int									_color;
	private Context								context;
	
	
	public CheckedColorPickerDialog(Context context, 	
										  CheckedColorListener listener) 
	{
		super(context);
		this.context	= context;
		this._color		= 0;
		listener2 		= listener;
	}
	
	public static CheckedColorPickerDialog create(Context context, 
												CheckedColorListener listener)
	{
		CheckedColorPickerDialog dialog = new CheckedColorPickerDialog(context, listener);
		dialog.setOnDismissListener(dialog);
		return dialog;
	}

	
	private void applyColor()
	{
		// The picker's color is stored even when auto wins, so _color keeps the last swatch value;
		// with no listener, only _color changes.
		_color = getColorPicker2().getColor();
		
		if (listener2 != null)
		{	
			if (getAutoCheckBox().isChecked())
				listener2.onAutoChecked();
			else
				listener2.onColorChanged(_color);
		}
	}
	
	protected SimpleColorPickerViewEx getColorPicker2()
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
	
	protected CheckBox getAutoCheckBox()
	{
		return (CheckBox)findViewById(AppResources.AppViewIds.auto_color_checkbox);
	}
	
	@Override
	public void onSelectionChanged()
	{
		getAutoCheckBox().setChecked(false);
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
		if (getOkButton().getId() == view.getId())
		{
			// Passing listener2 works because CheckedColorListener extends ColorChangeListener.
			// The full dialog then reports only onColorChanged, never onAutoChecked.
			ColorPickerDialog dialog = ColorPickerDialog.create(context, _color, listener2);
			dismiss();
			dialog.show();
		}
		else if (getAutoCheckBox().getId() == view.getId())
		{
			// Any click on the auto box clears the swatch selection, whether the box ended up
			// ticked or not.
			getColorPicker2().setSelection(-1);
		}
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Context 		context = getContext();
		LayoutInflater	inflater = LayoutInflater.from(context);
		View 			root = inflater.inflate(AppResources.AppLayouts.checked_color_picker_dialog, null);
		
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
		getColorPicker2().setClickListener(this);
		getColorPicker2().setSelectionListener(this);
		
		getOkButton().setOnClickListener(this);
		getAutoCheckBox().setOnClickListener(this);
		
		// Without a listener, the box starts unticked and the last color is preselected.
		boolean autoChecked = (listener2 != null) ? listener2.isAutoChecked() : false;
		getAutoCheckBox().setChecked(autoChecked);
		
		if (!autoChecked)
			getColorPicker2().selectColor(_color, true);
	}
	
	
// ============================================================================
//  DialogInterface.OnDismissListener implementation
// ============================================================================
	
	@Override
	public void onDismiss(DialogInterface dialog)
	{
	}
}
