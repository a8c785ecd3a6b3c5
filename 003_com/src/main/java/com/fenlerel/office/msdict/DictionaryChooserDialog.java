/*
 * Lists dictionaries so the user can pick one, and can remember the pick as the default. The rows
 * come from a DictionaryAdapter over the same list the dialog keeps, so a clicked position indexes
 * that list directly. A checkbox shows or hides a warning text. It also decides whether the pick
 * is saved before the caller's listener is told.
 */
package com.fenlerel.office.msdict;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.office.R;
import com.fenlerel.office.msdict.DictionaryConfiguration.DictionaryDescriptor;

import java.util.ArrayList;

public class DictionaryChooserDialog extends AlertDialog implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener
{
	private ArrayList<DictionaryDescriptor> dictionaries;
	private DialogInterface.OnClickListener listener;

	public DictionaryChooserDialog(Context context, ArrayList<DictionaryDescriptor> dictionaries, DialogInterface.OnClickListener listener)
	{
		super(context);
		assert dictionaries != null;
		this.dictionaries = dictionaries;
		this.listener = listener;
	}
	
	private ListView getDictionaryListView()
	{
		return (ListView)findViewById(R.id.list);
	}
	
	private CheckBox getCheckBox()
	{
		return (CheckBox)findViewById(R.id.msdict_save_picked);
	}
	
	private TextView getMessageView()
	{
		return (TextView)findViewById(R.id.msdict_warning);
	}
	
	/**
	 * The warning is visible only while the save box is checked.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		getMessageView().setVisibility(isChecked ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * setView must come before super.onCreate, which builds the alert's layout; the list, checkbox
	 * and warning can be found by id only after that call.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setTitle(R.string.msdict_dicts_win_title);
		Context themedContext = getContext();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		setView(inflater.inflate(R.layout.msdict_dicts_list, null), 0, 0, 0, 0);
		super.onCreate(savedInstanceState);
		getDictionaryListView().setAdapter(new DictionaryAdapter(themedContext, dictionaries));
		getDictionaryListView().setOnItemClickListener(this);
		getCheckBox().setOnCheckedChangeListener(this);
		// The warning format receives two string resources as its first and second arguments.
		getMessageView().setText(String.format(themedContext.getString(R.string.msdict_dicts_warning), themedContext.getString(R.string.msdict_dicts_save_picked_not_show), themedContext.getString(R.string.msdict_pref_dict_txt)));
	}
	
	/**
	 * Saving happens before the listener runs; the listener gets the list position as its which
	 * argument, and the dialog dismisses itself after every click.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (getCheckBox().isChecked())
		{
			DictionaryDescriptor dict = dictionaries.get(position);
			DictionaryConfiguration.saveDefaultDictionary(getContext(), dict._package, dict._id);
		}
		if (listener != null)
			listener.onClick(this, position);
		dismiss();
	}
}
