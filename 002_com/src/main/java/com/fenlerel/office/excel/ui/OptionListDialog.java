/*
 * Shows a single choice list whose entries pair a label with an integer option id, and reports the
 * id of the tapped entry to an OptionSelectListener. Each static show method takes its title,
 * labels and ids from a MenuResources menu, builds the dialog through the private constructor and
 * shows it at once. Label and id positions must line up, since a tap at position i reports
 * values[i].
 */
package com.fenlerel.office.excel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import com.fenlerel.android.ui.dialog.DialogHelper;

public class OptionListDialog
	implements
	DialogInterface.OnCancelListener,
	DialogInterface.OnClickListener
	{
	/**
	 * Parallel to values: labels[i] is the text shown for values[i].
	 */
	private String[] labels = null;
	private int[] values = null;
	/**
	 * -1 means no title is set.
	 */
	private int titleResId = -1;
	private AlertDialog dialog;
	private OptionSelectListener listener;
	
	
	/**
	 * The dialog is only built when both arrays exist and have equal length; otherwise dialog
	 * stays null. This object handles both item clicks and cancel, and the adapter uses the
	 * context DialogHelper returns for this builder.
	 */
	private OptionListDialog(Context context, OptionSelectListener listener, int titleResId,
									 String[] labels, int[] values)
		{
		this.listener = listener;
		this.labels = labels;
		this.values = values;
		this.titleResId = titleResId;
		
		assert (this.labels != null);
		assert (this.values != null);
		assert (this.labels.length == this.values.length);
		
		if (this.labels != null && this.values != null && this.labels.length == this.values.length)
			{
			AlertDialog.Builder builder = DialogHelper.createBuilder(context);
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(DialogHelper.getThemedContext(context, builder),
					android.R.layout.select_dialog_item, this.labels);
			builder.setAdapter(adapter, this);
			builder.setOnCancelListener(this);
			
			if (this.titleResId != -1)
				builder.setTitle(this.titleResId);
			
			this.dialog = builder.create();
			this.dialog.setCanceledOnTouchOutside(true);
			}
		}
	
	
	/**
	 * Every show method follows this pattern and differs only in the MenuResources menu it reads;
	 * only the labels need the context.
	 */
	public static void showDeleteOptions(Context context, OptionSelectListener listener)
		{
		OptionListDialog dialog = new OptionListDialog(context, listener,
				com.fenlerel.office.excel.ui.MenuResources.DeleteMenu.getTitle(),
				com.fenlerel.office.excel.ui.MenuResources.DeleteMenu.getLabels(context),
				com.fenlerel.office.excel.ui.MenuResources.DeleteMenu.getValues());
		dialog.show();
		}
	
	public static void showZoomOptions(Context context, OptionSelectListener listener)
		{
		OptionListDialog dialog = new OptionListDialog(context, listener,
				com.fenlerel.office.excel.ui.MenuResources.ZoomMenu.getTitle(),
				com.fenlerel.office.excel.ui.MenuResources.ZoomMenu.getLabels(context),
				com.fenlerel.office.excel.ui.MenuResources.ZoomMenu.getValues());
		dialog.show();
		}
	
	public static void showCellFormatOptions(Context context, OptionSelectListener listener)
		{
		OptionListDialog dialog = new OptionListDialog(context, listener,
				com.fenlerel.office.excel.ui.MenuResources.CellFormatMenu.getTitle(),
				com.fenlerel.office.excel.ui.MenuResources.CellFormatMenu.getLabels(context),
				com.fenlerel.office.excel.ui.MenuResources.CellFormatMenu.getValues());
		dialog.show();
		}
	
	public static void showRowFormatOptions(Context context, OptionSelectListener listener)
		{
		OptionListDialog dialog = new OptionListDialog(context, listener,
				com.fenlerel.office.excel.ui.MenuResources.RowFormatMenu.getTitle(),
				com.fenlerel.office.excel.ui.MenuResources.RowFormatMenu.getLabels(context),
				com.fenlerel.office.excel.ui.MenuResources.RowFormatMenu.getValues());
		dialog.show();
		}
	
	public static void showColumnFormatOptions(Context context, OptionSelectListener listener)
		{
		OptionListDialog dialog = new OptionListDialog(context, listener,
				com.fenlerel.office.excel.ui.MenuResources.ColumnFormatMenu.getTitle(),
				com.fenlerel.office.excel.ui.MenuResources.ColumnFormatMenu.getLabels(context),
				com.fenlerel.office.excel.ui.MenuResources.ColumnFormatMenu.getValues());
		dialog.show();
		}
	
	public static void showConditionalFormattingOptions(Context context, OptionSelectListener listener)
		{
		OptionListDialog dialog = new OptionListDialog(context, listener,
				com.fenlerel.office.excel.ui.MenuResources.ConditionalFormattingMenu.getTitle(),
				com.fenlerel.office.excel.ui.MenuResources.ConditionalFormattingMenu.getLabels(context),
				com.fenlerel.office.excel.ui.MenuResources.ConditionalFormattingMenu.getValues());
		dialog.show();
		}
	
	public static void showChangeFormatOptions(Context context, OptionSelectListener listener)
		{
		OptionListDialog dialog = new OptionListDialog(context, listener,
				com.fenlerel.office.excel.ui.MenuResources.ChangeFormatMenu.getTitle(),
				com.fenlerel.office.excel.ui.MenuResources.ChangeFormatMenu.getLabels(context),
				com.fenlerel.office.excel.ui.MenuResources.ChangeFormatMenu.getValues());
		dialog.show();
		}
	
	public void show()
		{
		this.dialog.show();
		}
	
	/* DialogInterface.OnClickListener */
	
	@Override
	public void onClick(DialogInterface dialog, int which)
		{
		// which is the tapped row. For labels {"A","B"} with values {10, 20}, tapping the second
		// row reports 20. Tapping an item also closes the dialog, as the platform does for adapter
		// lists.
		this.listener.onOptionChosen(values[which]);
		}

	
	/**
	 * Cancelling with back or an outside tap makes no callback, so the listener only hears about
	 * actual choices.
	 */
	@Override
	public void onCancel(DialogInterface dialog)
		{
		}
	
	
	/**
	 * Receives the id taken from values, not the row position.
	 */
	public interface OptionSelectListener
		{
		public void onOptionChosen(int optionId);
		}
	}
