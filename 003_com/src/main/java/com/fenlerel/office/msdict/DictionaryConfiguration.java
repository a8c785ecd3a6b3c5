/*
 * Finds external dictionary apps and tracks the user's default choice. enumerateDictionaries asks
 * installed apps through an ordered broadcast and builds a name-sorted DictionaryDescriptor list
 * from the extras they return. The index helpers then locate a descriptor by package and id,
 * either exactly or by package prefix. getDefaultDictionaryIndex reads a stored package and id
 * from preferences, and saveDefaultDictionary stores a pick as one package/id string. An info
 * dialog links its text to the address built by getDictionaryUrl.
 */
package com.fenlerel.office.msdict;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.fenlerel.android.ui.dialog.ThemedAlertDialog;
import com.fenlerel.office.R;
import com.fenlerel.registration.RegistrationDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DictionaryConfiguration
{
	/**
	 * Matches text that begins with either scheme followed by URL characters; each match is linked
	 * to the address from getDictionaryUrl, not to its own text.
	 */
	private static final Pattern urlPattern = Pattern.compile("(http://|amzn://)(?:[.?:&]?[[a-z][A-Z][0-9][-][_%/=][\\*]])*");

	private static final String DICTIONARIES_URL = "http://www.vendor.example/mobile/android/category/dictionaries/";

	public interface DictionariesCallback 
	{
		void onDictionariesLoaded(ArrayList<DictionaryDescriptor> dictionaries);
	}
	
	/**
	 * Immutable description of one dictionary; ordering and toString both use the display name, so
	 * sorting gives name order and adapters show the name.
	 */
	public static class DictionaryDescriptor implements Serializable, Comparable
	{
		private static final long serialVersionUID = 5125127199616671827L;
		
		public final String _id;
		public final String _package;
		public final String _name;
		public final int _iconId;
		
		/**
		 * Uses icon id 0, which DictionaryAdapter reads as no resource and answers with the
		 * package's app icon.
		 */
		public DictionaryDescriptor(String Package, String id, String name)
		{
			this(Package, id, name, 0);
		}
		
		public DictionaryDescriptor(String Package, String id, String name, int iconId)
		{
			assert name != null;
			_package = Package;
			_id = id;
			_name = name;
			_iconId = iconId;
		}
		
		public int compareByName(DictionaryDescriptor other)
		{
			assert other != null;
			return _name.compareTo(other._name);
		}
		
		@Override
		public int compareTo(Object another)
		{
			return compareByName((DictionaryDescriptor)another);
		}
		
		@Override
		public String toString()
		{
			return _name;
		}
	}
	
	private DictionaryConfiguration() { }
	
	/**
	 * Returns -1 when either stored value is missing; otherwise returns the exact package-and-id
	 * match's index, or -1.
	 */
	public static int getDefaultDictionaryIndex(Context context, ArrayList<DictionaryDescriptor> list)
	{
		assert list != null;
		SharedPreferences preferences = context.getSharedPreferences("dictionary_settings", Context.MODE_PRIVATE);
		final String id = preferences.getString("default_dictionary_id", null);
		final String Package = preferences.getString("default_dictionary_package", null);
		if (id == null || Package == null)
			return -1;
		return findDictionaryIndex(list, Package, id);
	}
	
	/**
	 * Scans linearly for the first entry whose package equals Package and whose id equals id,
	 * where a null id matches any id. For [p1/a, p2/b], Package p2 with a null id gives 1. With no
	 * match, index ends at size and -1 is returned.
	 */
	public static int findDictionaryIndex(ArrayList<DictionaryDescriptor> list, String Package, String id)
	{
		assert list != null;
		int index = 0;
		for (int size = list.size() ; index < size; index++)
		{
			final DictionaryDescriptor dict = list.get(index);
			if ((id == null || id.equals(dict._id)) && Package.equals(dict._package))
				break;
		}
		if (index >= list.size())
			return -1;
		return index;
	}
	
	/**
	 * The result arrives later, on the receiver, not as a return value.
	 */
	public static void enumerateDictionaries(Context context, final DictionariesCallback callback)
	{
		assert callback != null;
		Intent intent = new Intent("com.fenlerel.msdict.intent.action.ENUMERATE_DICTS");
		
		BroadcastReceiver receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				ArrayList<DictionaryDescriptor> dictionaries = null;

				// With false, getResultExtras returns the bundle the responding receivers filled
				// in, or null if none set one.
				Bundle bundle = getResultExtras(false);
				if (bundle != null)
				{
					ArrayList<String> ids = bundle.getStringArrayList("com.fenlerel.msdict.intent.extra.DICT_IDS");
					ArrayList<String> names = bundle.getStringArrayList("com.fenlerel.msdict.intent.extra.DICT_NAMES");
					ArrayList<String> packages = bundle.getStringArrayList("com.fenlerel.msdict.intent.extra.DICT_PACKAGES");
					// All three parallel lists must be present, and entry i of each forms one
					// descriptor; the callback gets null, never an empty list, when nothing usable
					// came back.
					if (ids != null && names != null && packages != null)
					{
						assert(ids.size() == names.size());
						assert(ids.size() == packages.size());
						final int size = ids.size();
						if (size > 0)
						{
							dictionaries = new ArrayList<DictionaryDescriptor>(size);
							for (int i = 0; i < size; i++)
								dictionaries.add(new DictionaryDescriptor(packages.get(i), ids.get(i), names.get(i)));
							Collections.sort(dictionaries);
						}
					}
				}
				callback.onDictionariesLoaded(dictionaries);
			}
		};
		
		// As the result receiver, receiver runs after every other receiver of the ordered
		// broadcast, which starts with RESULT_OK and no extras.
		context.sendOrderedBroadcast(intent, null, receiver, null, Activity.RESULT_OK, null, null);
	}

	public static Dialog createDictionaryInfoDialog(final Context context)
	{
		AlertDialog.Builder builder = ThemedAlertDialog.createBuilder(context);
		builder.setTitle(R.string.msdict_info_dict_title);
		final String messageFormat = context.getText(R.string.msdict_info_message).toString();
		final String message = String.format(messageFormat, DICTIONARIES_URL);
		final LayoutInflater li = LayoutInflater.from(ThemedAlertDialog.getThemedContext(context, builder));
		TextView view = (TextView)li.inflate(R.layout.msdict_info_text, null);
		view.setText(message);
		Linkify.addLinks(view, urlPattern, null, null, new Linkify.TransformFilter()
		{
			@Override
			public String transformUrl(Matcher match, String url)
			{
				return getDictionaryUrl(context);
			}
		});
		// Fixes the text color to the one resolved for the view's current drawable state.
		view.setTextColor(view.getTextColors().getColorForState(view.getDrawableState(), 0));
		builder.setView(view);
		builder.setPositiveButton(R.string.msdict_info_win_ok, null);
		return builder.create();
	}

	/**
	 * When the base address has the expected prefix, a query template is appended and
	 * RegistrationDialog.buildRequestQuery fills its numbered placeholders, with
	 * "dictionary_settings" as the source; otherwise the base address is returned unchanged.
	 */
	public static String getDictionaryUrl(Context context)
	{
		if (DICTIONARIES_URL.startsWith("http://www.vendor.example"))
		{
			// append device and registration details to the query
			String url = DICTIONARIES_URL + "?show=1,29&lang=%1$s&country=%2$s&device=%3$s&manufacturer=%4$s&version=%5$d&IMEI=%6$s&version_name=%7$s&channel=%8$s&operator=%9$s&hasRegistration=%10$s&registered=%11$s&expiredDays=%12$d&source=%13$s";
			url = RegistrationDialog.buildRequestQuery(context, url, "dictionary_settings");
			return url;
		}
		return DICTIONARIES_URL;
	}

	/**
	 * Like findDictionaryIndex, except the entry's package only has to start with Package, so
	 * com.a matches com.a.dict; entries with a null package are skipped.
	 */
	public static int findDictionaryIndexByPackagePrefix(ArrayList<DictionaryDescriptor> list, String Package, String id)
	{
		assert list != null;
		int index = 0;
		for (int size = list.size() ; index < size; index++)
		{
			final DictionaryDescriptor dict = list.get(index);
			if ((id == null || id.equals(dict._id)) && dict._package != null && dict._package.startsWith(Package))
				break;
		}
		if (index >= list.size())
			return -1;
		return index;
	}
	
	/**
	 * Stores the pick as package, slash, id, for example pkg and en giving pkg/en; commit writes
	 * it synchronously.
	 */
	public static void saveDefaultDictionary(Context context, String packageName, String dictionaryId)
	{
		SharedPreferences preferences = context.getSharedPreferences("word_preferences", Context.MODE_PRIVATE);
		final String picked = packageName + "/" + dictionaryId;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("pref_default_dictionary", picked);
		editor.commit();
	}
	
	/**
	 * Any exception from the lookup, an unknown package included, is reported as not installed.
	 */
	public static boolean isPackageInstalled(Context context, String packageName)
	{
		boolean installed;
		try
		{
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
			installed = info != null;
		} 
		catch (Exception e)
		{
			installed = false;
		}
		return installed;
	}
}
