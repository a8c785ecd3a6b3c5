/*
 * Swatch color picker dialog that reports a color plus a flag telling whether the picker had a
 * selected swatch. Callers may preset both with setColorState before showing, and onStart pushes
 * them into the picker. OK, or a tap on a swatch, reads them back through applyColor, and the tap
 * also closes the dialog. An optional outside dismiss listener from createWithListener is called
 * from onStop.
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

public class SimpleColorPickerDialog extends AlertDialog
									 implements DialogInterface.OnClickListener,									
									 			DialogInterface.OnDismissListener,
									 			SimpleColorPickerView.ClickListener
{
	public interface ColorSelectListener
	{
		public void onColorSelected(int color, boolean selected);
	}
	
	private ColorSelectListener	listener;
	private int					_color = 0;
	/**
	 * Selection flag that onStart sends to the picker and applyColor fills from hasSelectedColor.
	 */
	private boolean				useAlpha = false;
	private DialogInterface.OnDismissListener dismissListener;
		
	
	public SimpleColorPickerDialog(Context context, 	
							 		 ColorSelectListener listener) 
	{
		super(context);
		
		this.listener	= listener;
	}
	
	public static SimpleColorPickerDialog create(Context context, 
												 ColorSelectListener listener)
	{
		SimpleColorPickerDialog dialog = new SimpleColorPickerDialog(context, listener);
		dialog.setOnDismissListener(dialog);
		return dialog;
	}
	
	public static SimpleColorPickerDialog createWithListener(Context context, 
												 ColorSelectListener listener,
												 DialogInterface.OnDismissListener dismiss)
	{
		SimpleColorPickerDialog dialog = create(context, listener);
		// Kept in its own field because create already installs the dialog itself as its dismiss
		// listener; onStop calls this one.
		dialog.dismissListener = dismiss;
		return dialog;
	}

	
	private void applyColor()
	{
		// The listener receives false here when no swatch is selected, whatever color getColor
		// returns.
		useAlpha = getColorPicker().hasSelectedColor();
		_color = getColorPicker().getColor();
		
		if (listener != null)
			listener.onColorSelected(_color, useAlpha);
	}
	
	/**
	 * Only stores the values. They reach the picker on the next onStart, from onCreate or from the
	 * framework, so call this before show.
	 */
	public void setColorState(int color, boolean selected)
	{
		_color = color;
		useAlpha = selected;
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
	
	protected SimpleColorPickerView getColorPicker()
	{
		View root = findViewById(AppResources.AppViewIds.simple_color_picker);
		return (SimpleColorPickerView)root;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (which == BUTTON_POSITIVE)
			applyColor();
	}
	
			
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Context 		context = getContext();
		LayoutInflater	inflater = LayoutInflater.from(context);
		View 			root = inflater.inflate(AppResources.AppLayouts.simple_color_picker_dialog, null);
		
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
		getColorPicker().selectColor(_color, useAlpha);
	}
	
	@Override
	protected void onStop() {
		
		// Fires whenever the dialog stops, whether it was closed by OK, Cancel or a swatch tap; a
		// null listener is skipped.
		if(dismissListener != null) {
			dismissListener.onDismiss(this);
		}
		
		super.onStop();
	}
	
	
// ============================================================================
//  DialogInterface.OnDismissListener implementation
// ============================================================================
	
	@Override
	public void onDismiss(DialogInterface dialog)
	{
	}
}
