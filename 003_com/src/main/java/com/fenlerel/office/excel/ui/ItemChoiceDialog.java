/*
 * Shows a themed list of labels and reports the integer value paired with the tapped label. Each
 * static helper builds one dialog from a DialogOptionGroups group's title, labels and value ids
 * and shows it at once; a cancel reports nothing.
 */
package com.fenlerel.office.excel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import com.fenlerel.android.ui.dialog.ThemedAlertDialog;

public class ItemChoiceDialog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
	public interface ItemSelectionListener {		
		void onItemSelected(int id);
	}
	
	private ItemSelectionListener listener;
	private String[] items = null;
	private int[] itemValues = null;
	/**
	 * -1 means no title is set on the dialog.
	 */
	private int titleResId = -1;
	
	private AlertDialog dialog;
	
	/**
	 * Labels and values are matched by position; when either array is missing or their lengths
	 * differ, the constructor returns before any dialog is built.
	 */
	private ItemChoiceDialog(Context context, ItemSelectionListener l, int titleId, String[] items, int[] itemValues) {
		listener = l;
		this.items = items;
		this.itemValues = itemValues;
		this.titleResId = titleId;
		
		assert this.items != null;
		assert this.itemValues != null;		
		assert this.items.length == this.itemValues.length;		
		if (this.items == null || this.itemValues == null || this.items.length != this.itemValues.length)
			return;		
		
		AlertDialog.Builder b = ThemedAlertDialog.createBuilder(context);
		b.setAdapter(new ArrayAdapter<String>(ThemedAlertDialog.getThemedContext(context, b),
				android.R.layout.select_dialog_item, this.items), this);
		b.setOnCancelListener(this);
		
		if (titleId != -1)
			b.setTitle(titleId);
		
		dialog = b.create();
		dialog.setCanceledOnTouchOutside(true);
	}
	
	/**
	 * Each helper creates a fresh dialog per call, so nothing is kept between showings.
	 */
	public static void showFontDialog(Context context, ItemSelectionListener l) {
		ItemChoiceDialog cd = new ItemChoiceDialog(context, l, DialogOptionGroups.PositionOptions.getTitleId(), 
				DialogOptionGroups.PositionOptions.getLabels(context), DialogOptionGroups.PositionOptions.getValueIds());
		cd.show();
	}
	
	public static void showBorderDialog(Context context, ItemSelectionListener l) {
		ItemChoiceDialog cd = new ItemChoiceDialog(context, l, DialogOptionGroups.PatternOptions.getTitleId(), 
				DialogOptionGroups.PatternOptions.getLabels(context), DialogOptionGroups.PatternOptions.getValueIds());
		cd.show();
	}
	
	public static void showAlignDialog(Context context, ItemSelectionListener l) {
		ItemChoiceDialog cd = new ItemChoiceDialog(context, l, DialogOptionGroups.LabelOptions.getTitleId(), 
				DialogOptionGroups.LabelOptions.getLabels(context), DialogOptionGroups.LabelOptions.getValueIds());
		cd.show();
	}
	
	public static void showPatternDialog(Context context, ItemSelectionListener l) {
		ItemChoiceDialog cd = new ItemChoiceDialog(context, l, DialogOptionGroups.AxisOptions.getTitleId(), 
				DialogOptionGroups.AxisOptions.getLabels(context), DialogOptionGroups.AxisOptions.getValueIds());
		cd.show();
	}
	
	public static void showColorDialog(Context context, ItemSelectionListener l) {
		ItemChoiceDialog cd = new ItemChoiceDialog(context, l, DialogOptionGroups.LegendOptions.getTitleId(),
				DialogOptionGroups.LegendOptions.getLabels(context), DialogOptionGroups.LegendOptions.getValueIds());
		cd.show();
	}
	
	public void onCancel(DialogInterface dialog) {
	}
	
	/**
	 * The tapped position indexes the values array, so labels [A, B] with values [7, 9] report 9
	 * when B is tapped.
	 */
	public void onClick(DialogInterface dialog,	int which) {
		listener.onItemSelected(itemValues[which]);		
	}
	
	public void show() {
		dialog.show();
	}

}
