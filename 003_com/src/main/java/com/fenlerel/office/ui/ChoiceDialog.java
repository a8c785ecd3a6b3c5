/*
 * Shows a themed list dialog of strings and forwards the outcome to a ChoiceListener: a tap
 * reports the chosen position, and a cancel reports that no choice was made. The dialog is built
 * once in the constructor and only appears when show is called.
 */
package com.fenlerel.office.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.fenlerel.android.ui.dialog.ThemedAlertDialog;
import com.fenlerel.office.AppResources.AppStrings;

public class ChoiceDialog
	implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener
{
	ChoiceListener listener;
	AlertDialog dialog;

	public interface ChoiceListener
	{
		public void onChoiceSelected(int which);
		public void onChoiceCancelled();
	}

	public ChoiceDialog(Context context, String items[], ChoiceListener listener)
	{
		this.listener = listener;
		AlertDialog.Builder builder = ThemedAlertDialog.createBuilder(context);
        Context dialogContext = ThemedAlertDialog.getThemedContext(context, builder);
		// The adapter uses the themed context so rows match the dialog, and passing this as the
		// click listener makes onClick's which the index into items.
		ListAdapter adapter = new ArrayAdapter<String>(dialogContext, android.R.layout.select_dialog_item, items);
		builder.setAdapter(adapter, this);
		builder.setOnCancelListener(this);
		builder.setTitle(AppStrings.choice_dialog_title);
		dialog = builder.create();
	}

	public void onCancel(DialogInterface dialog)
	{
		listener.onChoiceCancelled();
	}

	public void onClick(DialogInterface dialog, int which)
	{
		listener.onChoiceSelected(which);
	}

	public void show()
	{
		dialog.show();
	}

}
