/*
 * Asks for a table size with two number pickers and reports it through DimensionsListener when OK
 * is pressed. onCreate sets the view and buttons before super.onCreate, then configures the
 * pickers and hides the title area by walking up to a LinearLayout ancestor. Each picker change
 * records whether that picker is empty, and OK stays enabled only while both hold values. create
 * registers the dialog as its own dismiss listener, so the listener is cleared on dismiss.
 */
package com.fenlerel.office.word;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.fenlerel.office.AppResources;
import com.fenlerel.widgets.NumberPicker;

public class TableSizeDialog extends AlertDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, NumberPicker.OnValueChangeListener
{
	public interface DimensionsListener
	{
		public void onDimensionsChanged(int rows, int columns);
	}

	private DimensionsListener listener;
	/**
	 * Both start false because setupPickers gives each picker the value 2 before any change can
	 * fire.
	 */
	boolean secondInvalid = false;
	boolean firstInvalid = false;

	protected TableSizeDialog(
			Context context,
			DimensionsListener listener)
	{
		super(context);
		this.listener = listener;
	}

	private void setupPickers()
	{
		getFirstPicker().setFormatter(NumberPicker.PLAIN_FORMAT);
		getSecondPicker().setFormatter(NumberPicker.PLAIN_FORMAT);

		// The first picker uses the columns view and allows 1 to 63; the second uses the rows view
		// and allows 1 to 200.
		getFirstPicker().setRange(1, 63);
		getSecondPicker().setRange(1, 200);

		getFirstPicker().setValue(2);
		getSecondPicker().setValue(2);

		getFirstPicker().setOnValueChangeListener(this);
		getSecondPicker().setOnValueChangeListener(this);
	}

	private NumberPicker getFirstPicker()
	{
		return (NumberPicker)findViewById(AppResources.AppViewIds.tableColumnsPicker);
	}

	private NumberPicker getSecondPicker()
	{
		return (NumberPicker)findViewById(AppResources.AppViewIds.tableRowsPicker);
	}

	public static TableSizeDialog create(
			Context context,
			DimensionsListener listener)
	{
		TableSizeDialog result = new TableSizeDialog(context, listener);
		result.setOnDismissListener(result);
		return result;
	}

	private void applyValues()
	{
		int v1 = getFirstPicker().getValue();
		int v2 = getSecondPicker().getValue();

		// Values are passed in the interface's rows, columns order, so the second picker comes
		// first.
		if (listener != null)
		    listener.onDimensionsChanged(v2, v1);
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, boolean oldEmpty, int newVal, boolean newEmpty)
	{
		if(picker == getSecondPicker())
			secondInvalid = newEmpty;
		else
			firstInvalid = newEmpty;
		// The listeners are attached after super.onCreate, so the OK button already exists when
		// this runs.
		getButton(BUTTON1).setEnabled(!secondInvalid && !firstInvalid);
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (which == BUTTON1)
			applyValues();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Context context = getContext();

		LayoutInflater inflater = LayoutInflater.from(context);
		View dialog = inflater.inflate(AppResources.AppLayouts.tableSizeDialog, null);

		setView(dialog);

		setButton(BUTTON1, context.getString(AppResources.AppStrings.ok), this);
		setButton(BUTTON2, context.getString(AppResources.AppStrings.cancel), this);

		super.onCreate(savedInstanceState);

		// Must follow super.onCreate so that the picker views exist.
		setupPickers();

		// hide dialog title
		ViewParent p = dialog.getParent();

		while ((p != null) && !(p instanceof LinearLayout))
			p = p.getParent();

		if (p != null)
		{
			LinearLayout mainContainer = (LinearLayout)p;
			View titleView = mainContainer.getChildAt(0);

			if (titleView != null)
				titleView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		this.listener = null;
	}
}
