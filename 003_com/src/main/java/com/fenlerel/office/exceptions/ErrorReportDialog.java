package com.fenlerel.office.exceptions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.fenlerel.android.ui.dialog.ThemedAlertDialog;
import com.fenlerel.office.R;
import com.fenlerel.office.util.MutableBoolean;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Shows the message that ErrorDialogs.getErrorMessage gives for an error. When that message asks
 * for details, a second button shows the stack trace. A cancellation has no message: then only
 * the listener is told. The report folder (ErrorDialogs makes one when its caller gives none) goes
 * with the dialog; the document's file, which showActivityError hands next, stays.
 */
class ErrorReportDialog {
	static void show(final Activity activity, final Throwable error, final DialogInterface.OnDismissListener listener,
			final File reportDir, File doc, String docName) {
		MutableBoolean showDetails = new MutableBoolean();
		MutableBoolean sendReport = new MutableBoolean();
		String message = ErrorDialogs.getErrorMessage(activity, error, showDetails, sendReport);
		if (message == null) {
			if (listener != null) {
				listener.onDismiss(null);
			}
			return;
		}
		if (sendReport._value) {
			Log.e("ErrorReport", message, error);
		}
		AlertDialog.Builder builder = ThemedAlertDialog.createBuilder(activity);
		builder.setTitle(R.string.error_title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, null);
		if (showDetails._value) {
			builder.setNeutralButton(R.string.details, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					StringWriter trace = new StringWriter();
					error.printStackTrace(new PrintWriter(trace));
					AlertDialog.Builder details = ThemedAlertDialog.createBuilder(activity);
					details.setTitle(R.string.details);
					details.setMessage(trace.toString());
					details.setPositiveButton(R.string.ok, null);
					details.show();
				}
			});
		}
		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				// The report folder is only needed while the dialog is up; the document stays
				if (reportDir != null) {
					com.fenlerel.util.FileUtils.deleteDir(reportDir);
				}
				if (listener != null) {
					listener.onDismiss(d);
				}
			}
		});
		dialog.show();
	}
}
