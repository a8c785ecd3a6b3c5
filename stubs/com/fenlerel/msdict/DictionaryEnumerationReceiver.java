// Stand-in for a dictionary app (another app on the device): its receiver adds its dictionaries to the enumeration.
package com.fenlerel.msdict;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Stand-in for a dictionary app (package com.fenlerel.msdict.dictionaries), another app on the
 * device: its receiver of the ordered broadcast ENUMERATE_DICTS adds the app's two dictionaries
 * (id, name, package) to the lists that the dictionary apps before it have added, which the
 * program's settings and editor read when they list the dictionaries
 * (office/msdict/DictionaryConfiguration).
 */
public class DictionaryEnumerationReceiver extends BroadcastReceiver {
	public static final String PACKAGE = "com.fenlerel.msdict.dictionaries";

	private static final String[] IDS = { "en", "de" };
	private static final String[] NAMES = { "Thesaurus", "German" };

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = getResultExtras(true);
		for (int i = 0; i < IDS.length; i++) {
			add(extras, "com.fenlerel.msdict.intent.extra.DICT_IDS", IDS[i]);
			add(extras, "com.fenlerel.msdict.intent.extra.DICT_NAMES", NAMES[i]);
			add(extras, "com.fenlerel.msdict.intent.extra.DICT_PACKAGES", PACKAGE);
		}
	}

	private static void add(Bundle extras, String key, String value) {
		ArrayList<String> list = extras.getStringArrayList(key);
		if (list == null)
			extras.putStringArrayList(key, list = new ArrayList<String>());
		list.add(value);
	}
}
