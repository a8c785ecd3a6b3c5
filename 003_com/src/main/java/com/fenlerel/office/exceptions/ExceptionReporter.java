package com.fenlerel.office.exceptions;

import android.app.Activity;
import android.content.Context;

/**
 * Reports an error that a screen caught: an activity shows it in the error dialog.
 */
public class ExceptionReporter {
	public static void handleException(Context context, Throwable error) {
		if (error != null)
			error.printStackTrace();
		if (context instanceof Activity)
			ErrorDialogs.showError((Activity) context, error);
	}
}
