package com.fenlerel.office;

import android.content.Intent;

import com.fenlerel.cache.DailyPruneService;
import com.fenlerel.office.exceptions.ErrorDialogs;

/**
 * Housekeeping when the file browser starts: the application context is kept for the parts called
 * without one, the cache prune runs (and keeps its daily alarm set) and old error reports are
 * removed.
 */
public class StartupTasks {
	public static void run(FileBrowser browser) {
		// The licence level (LicenseManager) keeps store purchases through the context set here
		IntentUtils.initialize(browser);
		try {
			browser.startService(new Intent(browser, DailyPruneService.class));
		} catch (Throwable t) {
			// Housekeeping must never keep the browser from starting
		}
		ErrorDialogs.deleteOldReports(browser);
	}
}
