package com.fenlerel.office;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The file browser's settings screen, kept in the browser's own preferences file.
 */
public class FileBrowserSettings extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName("filebrowser_settings");
		setPreferenceScreen(getPreferenceManager().createPreferenceScreen(this));
	}
}
