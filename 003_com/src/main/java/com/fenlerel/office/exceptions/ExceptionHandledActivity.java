package com.fenlerel.office.exceptions;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.File;

/**
 * Base of the program's activities: an uncaught exception on any thread ends in the error screen
 * (CrashHandler) instead of the system's crash dialog. Document screens name their document so
 * the error report can carry a copy.
 */
public abstract class ExceptionHandledActivity extends SherlockFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		super.onCreate(savedInstanceState);
	}

	/**
	 * The open document's file, or null when this screen shows none.
	 */
	public File getDefaultFolder() {
		return null;
	}

	public String getDefaultName() {
		return null;
	}
}
