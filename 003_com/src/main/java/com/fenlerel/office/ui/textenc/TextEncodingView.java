/*
 * Spinner that lists every charset the runtime offers. Known names are labelled with localized
 * text plus the charset name, and all entries are sorted by label. An auto-detect entry with an
 * empty charset name is always first. Setting a listener preselects the listener's detected
 * encoding. Each later change of selection is reported once through onEncodingSelected;
 * lastSelected filters repeats.
 */
package com.fenlerel.office.ui.textenc;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.fenlerel.office.AppResources;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

public class TextEncodingView extends Spinner implements AdapterView.OnItemSelectedListener
{
	// charset names matching, by index, the localized display names array
	public static final String[] CHARSET_NAMES =
	{
		"windows-1250", // Central Europe
		"windows-1251", // Cyrillic
		"windows-1252", // Western Europe
		"windows-1253", // Greek
		"windows-1254", // Turkish
		"windows-1257", // Estonian...
		"ISO-8859-1", // Western European (Latin-1)
		"ISO-8859-2", // Central European (Latin-2)
		"ISO-8859-4", // Baltic (Latin-4)
		"ISO-8859-5", // Cyrillic
		"ISO-8859-7", // Greek
		"ISO-8859-9", // Turkish (Latin-5)
		"ISO-8859-13", // Baltic (Latin-7)
		"ISO-8859-15", // Western European (Latin-9)
		"KOI8-R", // Russian
		"UTF-7",
		"UTF-8",
		"UTF-16",
		"UTF-16BE",
		"UTF-16LE",
		"UTF-32",
		"UTF-32BE",
		"UTF-32LE",
		"windows-1255",
		"windows-1256",
		"windows-1258",
		"ISO-8859-3", // Southern European (Latin-3)
		"ISO-8859-6", // Arabic
		"ISO-8859-8", // Hebrew
		"windows-31j", // Windows Japanese (Shift-JIS)
		"EUC-JP",
		"x-EUC-JP-LINUX",
		"Shift_JIS", // Japanese (JIS-SJIS)
		"ISO-2022-JP", // Japanese (JIS)
		"x-mswin-936", // Simplified Chinese
		"GB18030",
		"x-EUC-CN",
		"GBK",
		"ISCII91",
		"x-windows-949", // Korean
		"EUC-KR",
		"ISO-2022-KR",
		"x-windows-950", // Traditional Chinese
		"x-MS950-HKSCS",
		"x-EUC-TW",
		"Big5",
		"Big5-HKSCS",
		"TIS-620", // Thai
	};
	
	/**
	 * Maps a canonical charset name to its localized label.
	 */
	private final Map<String, String> displayNames;
	private ArrayList<EncodingItem> items;
	
	public interface EncodingListener
	{
		public void onEncodingSelected(String encoding);
		
		public String getDetectedEncoding();
	}
	
	private EncodingListener listener;
	private String lastSelected;
	
	public TextEncodingView(Context context)
	{
		super(context);
		
		displayNames = loadDisplayNames();
		init();
	}
	
	public TextEncodingView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		displayNames = loadDisplayNames();
		init();
	}

	public TextEncodingView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		displayNames = loadDisplayNames();
		init();
	}
	
	/**
	 * Pairs the two arrays by index. The assert only runs when assertions are enabled.
	 */
	private Map<String, String> loadDisplayNames()
	{
		Resources res = getContext().getResources();
		Map<String, String> dnames = new HashMap<String, String>();
		String[] marketNames = res.getStringArray(AppResources.AppArrays.encodingDisplayNames);
		assert marketNames.length == CHARSET_NAMES.length;
		
		for (int i = 0; i < marketNames.length; i++)
		{
			dnames.put(CHARSET_NAMES[i], marketNames[i]);
		}
		
		return dnames;
	}

	private void init()
	{
		SortedMap<String, Charset> charsets = Charset.availableCharsets();
		
		items = new ArrayList<EncodingItem>(charsets.size());
		
		for (Charset charset : charsets.values())
		{
			String encoding = charset.name();

			// The lookup uses the canonical name from Charset.name(). "windows-1251" gets
			// "<localized label> (windows-1251)"; unlisted charsets use their own displayName.
			String marketName = displayNames.get(encoding);
			String displayName = marketName == null
					? charset.displayName()
					: marketName + " (" + encoding + ")";

			items.add(new EncodingItem(encoding, displayName));
		}
		
		// Sorting happens before the auto-detect entry is inserted, so that entry stays at index
		// 0.
		Collections.sort(items);
		items.add(0, new EncodingItem("", getContext().getString(AppResources.AppStrings.autoDetectEncoding)));
		
		setAdapter(new ArrayAdapter<EncodingItem>(
				getContext(), AppResources.AppLayouts.encodingListItem, items));
	}

	public String getSelectedEncoding()
	{
		EncodingItem selected = (EncodingItem) getSelectedItem();
		// Null when nothing is selected; the empty string for auto-detect.
		return selected == null ? null : selected.charsetName;
	}

	public void setListener(EncodingListener listener)
	{
		this.listener = listener;
		if (listener != null)
		{
			setOnItemSelectedListener(this);
			// Reset so the first selection event after attaching always reaches the new listener.
			lastSelected = null;

			String detectedEncoding = listener.getDetectedEncoding();
			// Stays 0, the auto-detect entry, when the detected name is null or not listed.
			int detectedIdx = 0;
			for (int i = 0; i < items.size(); i++)
			{
				if (items.get(i).charsetName.equals(detectedEncoding))
				{
					detectedIdx = i;
					break;
				}
			}
			
			// The selection change reaches onItemSelected, which produces the first preview.
			setSelection(detectedIdx);
		}
		else
		{
			setOnItemSelectedListener(null);
		}
	}
	
	public void selectEncoding(String encoding)
	{
		int selection = 0;
		
		// The search starts at 1 to skip the auto-detect entry; no match selects index 0.
		for (int i = 1; i < items.size(); i++)
		{
			if (items.get(i).charsetName.equals(encoding))
			{
				selection = i;
				break;
			}
		}
		
		setSelection(selection);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// an IllegalArgumentException thrown while detaching is ignored
		try
		{
			super.onDetachedFromWindow();
		}
		catch (IllegalArgumentException e)
		{
		}
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		String cur = getSelectedEncoding();
		// Only real changes are forwarded, so reselecting the current encoding does not decode
		// again.
		if (!cur.equals(lastSelected))
		{
			listener.onEncodingSelected(cur);
			lastSelected = cur;
		}
	}

	public void onNothingSelected(AdapterView<?> parent)
	{
	}
	
	/**
	 * Ordering, equality and hashing all use only the display name. toString supplies the spinner
	 * label through ArrayAdapter.
	 */
	static class EncodingItem implements Comparable
	{
		final String charsetName;
		final String _displayName;
		
		EncodingItem(String charsetName, String displayName)
		{
			this.charsetName = charsetName;
			_displayName = displayName;
		}
		
		public int compareByDisplayName(EncodingItem y)
		{
			return _displayName.compareTo(y._displayName);
		}
		
		public int compareTo(Object another)
		{
			return compareByDisplayName((EncodingItem) another);
		}
		
		@Override
		public boolean equals(Object o)
		{
			// Two charsets with the same label count as equal.
			return o instanceof EncodingItem && _displayName.equals(((EncodingItem) o)._displayName);
		}
		
		@Override
		public int hashCode()
		{
			return _displayName.hashCode();
		}

		@Override
		public String toString()
		{
			return _displayName;
		}
	}
}
