/*
 * Builds a single-choice dialog of four sort options, with the stored option preselected. OK or
 * Enter saves the choice, asks the Reloader to reload, and closes the dialog.
 */
package com.fenlerel.office;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;

import com.fenlerel.android.ui.dialog.ThemedAlertDialog;

public class SortDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, View.OnKeyListener
{
	/**
	 * Index of the chosen option, 0 to 3, in the order of the items array.
	 */
	private int sortBy = 0;
	private Dialog dialog;
	private Reloader reloader;
	Context context;
	
	protected SortDialog(Context context, Reloader reloader)
	{
		this.reloader = reloader;
		this.context = context;
	}
	
	public static Dialog createSortDialog(Context context, Reloader reloader)
	{
		final SortDialog sd = new SortDialog(context, reloader);

		CharSequence [] items = new CharSequence[4];

		items[0] = context.getText(R.string.sort_option_0);
		items[1] = context.getText(R.string.sort_option_1);
		items[2] = context.getText(R.string.sort_option_2);
		items[3] = context.getText(R.string.sort_option_3);
		
		int lastSort = context.getSharedPreferences("filebrowser_settings", Context.MODE_PRIVATE).getInt("files_sortBy", 0);
		sd.sortBy = lastSort;
		
		AlertDialog.Builder bld = ThemedAlertDialog.createBuilder(context);
		bld.setTitle(R.string.sort_dialog_title);
		bld.setSingleChoiceItems(items, lastSort, sd);
		bld.setPositiveButton(R.string.ok, sd);
		sd.dialog = bld.create();
		sd.dialog.setOnDismissListener(sd);

		return sd.dialog;
	}

	// Choosing the current sort order again toggles reverse sorting
	public static void saveSortOrder(Context context, int sortBy)
	{
		SharedPreferences prefs = context.getSharedPreferences("filebrowser_settings", Context.MODE_PRIVATE);
		int lastSortBy = prefs.getInt("files_sortBy", 0);
		boolean lastRevSort = prefs.getBoolean("files_reverse_sort", false);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("files_sortBy", sortBy);
		// Starting from stored option 2 with reverse off, saving 2 turns reverse on, saving 2
		// again turns it off, and saving 1 leaves it off.
		editor.putBoolean("files_reverse_sort", lastSortBy==sortBy&&!lastRevSort);
		editor.commit();
	}
	
	/**
	 * Saves first, then reloads so the reload sees the new order, then dismisses.
	 */
	private void applySelection()
	{
		SortDialog.saveSortOrder(this.context, sortBy);
		reloader.reload();
		dialog.dismiss();
	}

	public void onClick(DialogInterface dialogInterface, int which)
	{
		// Item clicks pass the item index 0 to 3; the positive button's constant is negative, so
		// the two cannot collide.
		if(which == DialogInterface.BUTTON_POSITIVE)
			applySelection();
		else
			sortBy = which;
	}

	public void onDismiss(DialogInterface dialogInterface)
	{
		dialog = null;
	}
	
	public interface Reloader
	{
		public void reload();
	}

	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		boolean b = true;
		
		// Only Enter is handled, and it applies the selection; any other key returns false so it
		// is handled elsewhere.
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_ENTER:
			applySelection();
			break;
		default:
			b = false;
			break;
		}
		return b;
	}	
}
