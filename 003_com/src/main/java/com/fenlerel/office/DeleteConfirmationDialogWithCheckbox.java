/*
 * Adds a checkbox to the delete confirmation dialog and, on confirm, reports whether it was ticked
 * to a listener that accepts that flag. The constructor shows and labels the checkbox in the base
 * dialog's view, createDialog wraps it in an alert dialog with the icon, and onConfirm reads the
 * checkbox state.
 */
package com.fenlerel.office;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.fenlerel.android.ui.dialogs.DialogHelper;

public class DeleteConfirmationDialogWithCheckbox extends DeleteConfirmationDialog
{
	public static interface CheckedConfirmationListener extends DeleteConfirmationDialog.DeleteListener
	{
		public void onCheckedConfirm(boolean checked);
	}

	/**
	 * Makes the checkbox found by getCheckBox visible and sets its label, so the base view must
	 * already contain that id.
	 */
	public DeleteConfirmationDialogWithCheckbox(Context context, CheckedConfirmationListener l, String name, int count, String checkboxText)
	{
		super(context, l, name, count);

		CheckBox cb = getCheckBox();
		cb.setVisibility(View.VISIBLE);
		cb.setText(checkboxText);
	}

	public static Dialog createDialog(Context context, CheckedConfirmationListener l, String name, int count, int iconId, String checkboxText)
	{
        AlertDialog.Builder builder = DialogHelper.createBuilder(context);
        Context builderContext = DialogHelper.getBuilderContext(context, builder);

        return buildDialog(builder, new DeleteConfirmationDialogWithCheckbox(builderContext, l, name, count, checkboxText), iconId);
	}

	private CheckBox getCheckBox()
	{
		return (CheckBox)getView().findViewById(AppResources.IdRes.delete_permanently_cb);
	}

	@Override
	protected void onConfirm()
	{
        DeleteConfirmationDialog.DeleteListener l = getListener();
        // A null listener also fails this instanceof test, so the base confirm handles that case
        // too.
        if (!(l instanceof CheckedConfirmationListener))
        {
        	super.onConfirm();
        	return;
        }

        CheckBox cb = getCheckBox();
        ((CheckedConfirmationListener)l).onCheckedConfirm(cb.isChecked());
	}
}
