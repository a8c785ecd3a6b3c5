/*
 * Shows a one-item settings list for spreadsheets. onCreate first reads an optional "uri" extra
 * into fileUri, then fills the list with a single entry and listens for taps on it. Tapping that
 * entry opens a TextImportDialog, for the given file when fileUri is set and otherwise in its
 * plain form, with this activity as listener. When the dialog reports saved settings, the
 * activity's result becomes 1.
 */
package com.fenlerel.office.excel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.AppResources;

import java.util.ArrayList;
import java.util.List;

public class ExcelSettings extends Activity
	implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, View.OnKeyListener,
	AdapterView.OnItemClickListener, TextImportDialog.Listener
{

	private Context context;
	private Dialog dialog;
	private View view;
	/**
	 * Kept so onItemClick can recognise the entry by its text, not by position.
	 */
	private String createItemLabel = null;
	private List<String> items = new ArrayList<String>();
	private Uri fileUri = null;

	private void dismissDialog()
	{
		dialog.dismiss();
	}

	@Override
	public void onUriSelected(Uri uri)
	{
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		switch (which)
		{
			case DialogInterface.BUTTON_POSITIVE:
			{
				dismissDialog();
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must run before any tap, since onItemClick picks the dialog variant from fileUri.
		readUriExtra();
		setContentView(AppResources.AppLayouts.excel_settings);
		VersionCompatibilityUtils.getInstance().configureWindow(getWindow());
		context = this;

		// The list holds exactly this one label, so position 0 is the only entry.
		createItemLabel = context.getText(AppResources.AppStrings.excel_settings_item).toString();
		items.add(createItemLabel);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, AppResources.AppLayouts.settings_list_item,
				AppResources.AppViewIds.settings_item_text, items);
		getListView().setAdapter(adapter);
		getListView().setOnItemClickListener(this);
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		this.dialog = null;
		view = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Compares labels instead of trusting the position, so extra entries added to items would
		// be ignored here.
		if (items.get(position).equals(createItemLabel))
		{
			if (fileUri != null)
			{
				// With a file, the dialog is shown for that file; otherwise show2 is called with
				// null and zero arguments and true as the last flag.
				TextImportDialog.showForFile(context, this, fileUri);
			} else
			{
				TextImportDialog.show2(context, this, null, 0, null, true);
			}
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		boolean result = false;
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_ENTER:
			{
				dismissDialog();
				result = true;
			}
		}
		return result;
	}

	@Override
	public void onSettingsSaved()
	{
		// Result code 1 lets the caller that started this activity learn that settings were saved;
		// cancelling leaves the result unchanged.
		setResult(1);
	}

	@Override
	public void onCancelled()
	{
	}

	/**
	 * Resets fileUri, then builds a path-only Uri from the "uri" string, so "data.csv" gives a Uri
	 * whose path is "data.csv"; missing extras leave it null and any thrown error is ignored.
	 */
	public void readUriExtra()
	{
		fileUri = null;
		try
		{
			Bundle extras = getIntent().getExtras();
			if (extras != null)
			{
				String fileName = extras.getString("uri");
				if (fileName != null)
				{
					Uri.Builder b = new Uri.Builder();
					b.appendPath(fileName);
					fileUri = b.build();
				}
			}
		} catch (Throwable e)
		{
		}
	}

	protected ListView getListView()
	{
		// Looks the list up each time instead of caching it, so it must be called after
		// setContentView.
		return (ListView) findViewById(AppResources.AppViewIds.settings_list);
	}

}
