package com.fenlerel.office;

import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Queued by the file browser on a fresh start. On the first run it hands over to the welcome
 * screen (WelcomeScreenActivity, which comes back to the browser) and closes the browser; on
 * later runs it does nothing.
 */
public class WelcomeScreen implements FileBrowserListener {
	private static final String PREFS = "welcome_screen";

	private ActionCallback callback;

	@Override
	public void onOptionSelected(ActionCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onBrowserReady(FileBrowser browser) {
		SharedPreferences prefs = browser.getSharedPreferences(PREFS, 0);
		boolean show = !prefs.getBoolean("shown", false);
		if (show) {
			prefs.edit().putBoolean("shown", true).commit();
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClassName(browser, "com.fenlerel.office.WelcomeScreenActivity");
			show = browser.getPackageManager().resolveActivity(intent, 0) != null;
			if (show) {
				browser.startActivity(intent);
			}
		}
		callback.onResult(this, show);
	}
}
