/*
 * Renders dictionary descriptors as rows of an icon plus the name, both for the list itself and
 * for its drop-down. Both paths go through one shared builder and differ only in the text style
 * they apply.
 */
package com.fenlerel.office.msdict;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlerel.office.R;
import com.fenlerel.office.msdict.DictionaryConfiguration.DictionaryDescriptor;
import com.fenlerel.office.util.DebugFlags;

import java.util.ArrayList;

public class DictionaryAdapter extends ArrayAdapter<DictionaryConfiguration.DictionaryDescriptor>
{

	private int viewTextAppearance = R.style.dictionary_item_text;
	private int dropDownTextAppearance = R.style.dictionary_item_text;
	
	public DictionaryAdapter(Context context, ArrayList<DictionaryDescriptor> dictionaries)
	{
		super(context, R.layout.msdict_list_item, dictionaries);
	}
	
	/**
	 * Reuses convertView when the list hands one back and inflates the row layout otherwise. A
	 * nonzero _iconId is used as a drawable resource. Otherwise the icon of the installed app
	 * named by _package is loaded. If that package is missing, the image is set to null, so a
	 * recycled row does not keep the previous row's icon.
	 */
	private View getDictionaryView(int position, View convertView, ViewGroup parent, int textAppearance)
	{
		final Context context = getContext();
		if (convertView == null)
		{
			final LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.msdict_list_item, parent, false);
		}
		ImageView image = (ImageView)convertView.findViewById(R.id.icon);
		TextView text = (TextView)convertView.findViewById(R.id.text);
		final DictionaryDescriptor dict = getItem(position);
		text.setText(dict.toString());
		text.setTextAppearance(context, textAppearance);
		if (dict._iconId != 0)
			image.setImageResource(dict._iconId);
		else
		{
			Drawable icon = null;
			try 
			{
				icon = context.getPackageManager().getApplicationIcon(dict._package);
			}
			catch (PackageManager.NameNotFoundException e) 
			{
				if (DebugFlags.DEBUG)
					e.printStackTrace();
			}
			image.setImageDrawable(icon);
		}
		return convertView;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return getDictionaryView(position, convertView, parent, dropDownTextAppearance);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return getDictionaryView(position, convertView, parent, viewTextAppearance);
	}

}
