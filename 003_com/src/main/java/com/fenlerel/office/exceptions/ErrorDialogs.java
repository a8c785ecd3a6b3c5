/*
 * Turns throwables into user-facing text and routes them to one of two error UIs. getErrorMessage
 * maps an exception to a localized string and can set optional flags for showing details and
 * sending a report. The showError* methods post a runnable to the UI thread, which shows either a
 * no-internet dialog with a Wi-Fi settings shortcut or the report dialog. startErrorActivity
 * launches ErrorActivity instead, possibly attaching a copy of the open document, and always
 * finishes the calling activity. Report directories in the temp folder share the "error_report_"
 * prefix, and ones older than two weeks are removed whenever a new one is created.
 */
package com.fenlerel.office.exceptions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.android.ui.dialog.ThemedAlertDialog;
import com.fenlerel.boxnet.BoxNetUtils;
import com.fenlerel.boxnet.exception.BoxNetException;
import com.fenlerel.TempDirs;
import com.fenlerel.gcp.GCloudPrintException;
import com.fenlerel.office.R;
import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.excel.tableView.SelectionNotCompatibleForPaste;
import com.fenlerel.office.filesList.SDCardMissingException;
import com.fenlerel.office.onlineDocs.NoAccountException;
import com.fenlerel.office.ui.SDCardRemovedException;
import com.fenlerel.office.util.MutableBoolean;
import com.fenlerel.office.util.NoInternetException;
import com.fenlerel.office.word.convert.doc.BadWordFormatException;
import com.fenlerel.skydrive.SkyDriveException;
import com.fenlerel.skydrive.SkyDriveSharedFilesException;
import com.fenlerel.tempFiles.TempFilesManagerDeadException;
import com.fenlerel.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.zip.ZipException;

import org.apache.poi.POIException;
import org.apache.poi.hslf.exceptions.CorruptPowerPointFileException;

public class ErrorDialogs
{

	/**
	 * Has no body, so a call only makes the JVM load and initialize this class.
	 */
	public static void init() {
		// Intentionally empty.
	}

	/**
	 * Returns null when t is null or the exception chain ends in a cancellation; otherwise returns
	 * a localized message. Both flag holders are reset to false first, so a caller always sees a
	 * definite value.
	 */
	public static String getErrorMessage(Context context, Throwable t, MutableBoolean showDetailsVal, MutableBoolean sendReportVal) {
		String msg = null;

		if (t != null)
			t.printStackTrace();
		
		if (showDetailsVal != null)
			showDetailsVal._value = false;
		if (sendReportVal != null)
			sendReportVal._value = false;
		
		if (t != null)
			t.printStackTrace();
		
		if (t != null) {
			// Follows the getException chain down to the innermost OOXMLException, or to the first
			// non-OOXMLException it wraps, before matching.
			if (t instanceof OOXMLException) {
				//if it has a sub exception, use that
				Throwable subException = ((OOXMLException)t).getException();
				if (subException != null) {
					//use the deepest
					while (t instanceof OOXMLException && ((OOXMLException) t).getException() != null)
						t = ((OOXMLException) t).getException();
				}
			}

			// Loops only through the getCause walk in the final else branch; every matched type
			// returns from inside the loop.
			while (true)
			{
				// Cancellation types break out with msg still null, so callers show nothing for
				// them.
				if (t instanceof OOXMLCanceledException || t instanceof CanceledException 
						|| t instanceof TempFilesManagerDeadException || t.getClass().getName().equals("android.accounts.OperationCanceledException"))
					break;
				if (t instanceof BoxNetException)
					return context.getString(BoxNetUtils.getErrorStringId((BoxNetException)t));
				if (t instanceof OutOfMemoryError)
					return context.getString(R.string.out_of_memory);
				if (t instanceof FileCorruptedException || t instanceof CorruptPowerPointFileException)
					return context.getString(R.string.file_corrupted);
				if (t instanceof PasswordInvalidException)
					return context.getString(R.string.invalid_password);
				if (t instanceof UnsupportedCryptographyException)
					return context.getString(R.string.unsupported_cryptography);
				if (t instanceof UnsupportedFileFormatException ||
					t instanceof POIException ||
					t instanceof BadWordFormatException ||
					t instanceof OOXMLException)
					return context.getString(R.string.unsupported_file_format);
				// FileNotFoundException is an IOException, so it has to be tested before the
				// IOException branch below.
				if (t instanceof FileNotFoundException)
					return String.format(context.getString(R.string.file_not_found), t.getMessage());
				if (t instanceof RemoteFileNotFoundException)
					return context.getString(R.string.file_not_found, t.getMessage());
				// Example: an IOException with the message "disk full" yields the io_error text, a
				// newline, then "disk full", and details are turned on.
				if (t instanceof IOException)
				{
					msg = context.getString(R.string.io_error);

					String extraMsg = t.getLocalizedMessage(); 
					if ( extraMsg != null && extraMsg.length() > 0)
						msg +=  "\n" + extraMsg;
					if (showDetailsVal != null)
						showDetailsVal._value = true;
				} else if (t instanceof NetworkException) {
					return context.getString(R.string.network_error);
				} else if (t instanceof SelectionNotCompatibleForPaste) {
					return context.getString(R.string.selection_not_compatible_for_paste);
				} else if (t instanceof ZipException) {
					return context.getString(R.string.unsupported_file_format);
				} else if (t instanceof NotSupportedPictureFormat) {
					return context.getString(R.string.unsupported_picture_format);
				} else if (t instanceof InvalidGoogleEntryException) {
					return context.getString(R.string.invalid_google_entry);
				} else if (t instanceof SDCardRemovedException) {
					return context.getString(R.string.sd_card_removed);
				} else if (t instanceof SDCardMissingException) {
                    return context.getString(R.string.sd_card_missing);
                } else if (t instanceof DummyMessageThrowable) {
					return t.getMessage();
				} else if (t instanceof CannotAccessGoogleAccount) {
					return context.getString(R.string.cannot_access_google_account);
				} else if (t instanceof ErrorOpeningAttachment) {
					return context.getString(R.string.error_opening_attachment);
				} else if (t instanceof Message) {
					msg = t.getLocalizedMessage();
					if (sendReportVal != null)
						sendReportVal._value = ((Message)t)._sendReport;
					if (showDetailsVal != null)
						showDetailsVal._value = ((Message)t)._showDetails;
				} else if (t instanceof AccessDeniedException) {
					return context.getString(R.string.access_denied, t.getMessage());
				} else if (t instanceof ClientErrorException) {
					return context.getString(R.string.client_error);
				} else if (t instanceof ServerErrorException) {
					return context.getString(R.string.server_error);
				} else if (t instanceof GCloudPrintException) {
					msg = t.getMessage();
					msg = (msg != null && msg.length() > 0) ? msg : context.getString(R.string.cloud_print_error); 
				}
				else if (t instanceof SkyDriveSharedFilesException) {
					msg = context.getString(R.string.skydrive_shared_files_error);
				}
				else if (t instanceof SkyDriveException) {
					msg = t.getLocalizedMessage();
				}
				else if (t instanceof NoAccountException)
				    return context.getString(R.string.no_account);
				else {
					// An unrecognized wrapper is replaced by its cause and matched again. For
					// example, a RuntimeException wrapping a FileNotFoundException produces the
					// file_not_found message.
					Throwable cause = t.getCause();
					if (cause != null) {
						t = cause;
						continue;
					}

					// Reached only when no cause is left: generic text plus any message, with both
					// details and report requested.
					msg = context.getString(R.string.unexpected_error);

					String extraMsg = t.getLocalizedMessage();
					if (extraMsg != null && extraMsg.length() > 0)
						msg += "\n" + extraMsg;
					if (showDetailsVal != null)
						showDetailsVal._value = true;
					if (sendReportVal != null)
						sendReportVal._value = true;
				}
				return msg;
			}
		}
		return msg;
	}
	
	/**
	 * Any failure to post the dialog is ignored, and in that case the listener is not called.
	 */
	public static void showWifiSettingsDialog(Activity activity, DialogInterface.OnDismissListener listener) {
		try {
			activity.runOnUiThread(new WifiSettingsDialog(activity, listener));
			return;
		} catch (Throwable t) {
		}
	}
	
	static class WifiSettingsDialog implements Runnable
	{
		Context context;
		DialogInterface.OnDismissListener listener;
		
		public WifiSettingsDialog(Context context, DialogInterface.OnDismissListener listener)
		{
			this.listener = listener;
			this.context = context;
		}

		/**
		 * Runs on the UI thread. The Wi-Fi settings button is left out on devices matched by the
		 * Kindle Fire and Barnes & Noble checks.
		 */
		public void run() {
			AlertDialog.Builder ad = ThemedAlertDialog.createBuilder(context);
			ad.setTitle(R.string.no_internet_title);
			ad.setMessage(R.string.no_internet_message);
			ad.setPositiveButton(R.string.ok, null);
			if (!VersionCompatibilityUtils.isKindleFire() && !VersionCompatibilityUtils.isBarnesAndNobleDevice())
				ad.setNegativeButton(R.string.wifi_settings, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Opens the system Wi-Fi settings, then notifies the listener only if it
						// also implements WifiSettingsCallback.
						context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
						
						if (listener instanceof WifiSettingsCallback)
							((WifiSettingsCallback) listener).onWifiSettingsRequested();
					}
				});
			AlertDialog alertDialog = ad.show();
			// The dismiss listener is attached to the shown dialog, so it fires whichever button
			// closes it.
			alertDialog.setOnDismissListener(listener);
		}
	};
	
	public interface WifiSettingsCallback
	{
		public void onWifiSettingsRequested();
	}
		
	public static void showError(Activity activity, Throwable e)
	{	
		showErrorWithListener(activity, e, null, null, null, null);
	}
	
	/**
	 * When docFile is null, a fresh report directory is created in its place. If posting to the UI
	 * thread fails, the listener gets onDismiss(null), so the caller is not left waiting.
	 */
	public static void showErrorWithListener(Activity activity, Throwable e, 
			final DialogInterface.OnDismissListener listener, File docFile, final File tempDir,
			String docName)
	{
		if (docFile == null)
			docFile = getErrorReportDir(activity);
		
		try {
			activity.runOnUiThread(new ErrorDialogRunnable(activity, e, listener, docFile, tempDir, docName));
		} catch (Throwable t) {
			if (listener != null)
				listener.onDismiss(null);
		}
	}
	
	static class ErrorDialogRunnable implements Runnable
	{
		Activity activity;
		Throwable error;
		DialogInterface.OnDismissListener listener;
		File docFile;
		File tempDir;
		String docName;
		
		public ErrorDialogRunnable(Activity activity, Throwable error,
				final DialogInterface.OnDismissListener listener, File docFile, final File tempDir,
				String docName)
		{
			this.activity = activity;
			this.error = error;
			this.listener = listener;
			this.tempDir = tempDir;
			this.docName = docName;
			this.docFile = docFile;
		}
		
		/**
		 * A null error only notifies the listener, a NoInternetException gets the Wi-Fi dialog,
		 * and anything else goes to ErrorReportDialog.
		 */
		private static void showErrorInternal(Activity activity, Throwable error, DialogInterface.OnDismissListener listener, File docFile, final File tempDir, String docName)
		{
			if (error == null)
			{
				if (listener != null)
					listener.onDismiss(null);
			}
			else if (error instanceof NoInternetException)
			{
				showWifiSettingsDialog(activity, listener);
			}
			else
			{
				ErrorReportDialog.show(activity, error, listener, docFile, tempDir, docName);
			}
		}
		
		/**
		 * If building the dialog throws, the listener is still called with a null dialog.
		 */
		public void run()
		{		
			try {
				showErrorInternal(activity, error, listener, docFile, tempDir, docName);
			} catch (Throwable t) {
				t.printStackTrace();
				if (listener != null)
					listener.onDismiss(null);
			}
		}
	}
	
	/**
	 * Closes the given activity as soon as the error dialog is dismissed.
	 */
	static class FinishOnDismissListener implements DialogInterface.OnDismissListener
	{
		Activity activity;
		
		public FinishOnDismissListener(Activity activity) {
			this.activity = activity;
		}
		
		public void onDismiss(DialogInterface dialog)
		{
			activity.finish();
		}
	}

	static void showErrorWithFinish(Activity activity, Throwable e, File docFile, final File tempDir, String docName)
	{
		DialogInterface.OnDismissListener listener = new FinishOnDismissListener(activity);
		showErrorWithListener(activity, e, listener, docFile, tempDir, docName);
	}

	public static void reportError(Activity activity, Throwable e, File docFile, String docName)
	{
		startErrorActivity(activity, e, docFile, docName);
	}
	
	public static void showActivityError(ExceptionHandledActivity activity, Throwable e)
	{
		showErrorWithListener(activity, e, null, null, activity.getDefaultFolder(), activity.getDefaultName());
	}
	
	/**
	 * Old reports are purged before a new uniquely named directory is created with the prefix that
	 * deleteOldReports filters on.
	 */
	private static File getErrorReportDir(Context context) {
		deleteOldReports(context);
		
		return TempDirs.create(FileUtils.getTempDir(context, false), "error_report_");
	}

	public static void deleteOldReports(Context context)
	{
		try {
			// A null listing or any deletion failure throws inside this try and is swallowed.
			for (File f : FileUtils.getTempDir(context, false).listFiles(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					return filename.startsWith("error_report_");
				}
			}))
			{
				// Holds 604,800,000 ms. A directory last modified 15 days ago exceeds twice this
				// value and is deleted, while one from 13 days ago is kept.
				final long MS_IN_A_WEEK = 7 * 24 * 60 * 60 * 1000;
				if (System.currentTimeMillis() - f.lastModified() > MS_IN_A_WEEK * 2)
					FileUtils.deleteDir(f);
			}
		} catch (Throwable t) {
			
		}
	}
	
	/**
	 * The finally block finishes the calling activity on every path, including the early return
	 * and a successful launch.
	 */
	public static void startErrorActivity(Activity activity, Throwable error, File docFile, String docName)
	{
		File copyOfDoc = null;
		File tempDir = null;
		try {
			try {
				String msg = getErrorMessage(activity, error, null, null);
				// A null message means a cancellation, so no error screen is started, but the
				// activity is still finished.
				if (msg == null)
					return;

				Intent errorDialog = new Intent(activity, ErrorActivity.class);
				errorDialog.putExtra("com.fenlerel.office.exceptions.extra.throwable", error);

				boolean fileCopySuccessful = false;

				// The document is copied only if it is at most 3 × 1024 × 1024 = 3,145,728 bytes
				// and has a name. The state extra is added only in this branch.
				if (docFile != null && docFile.length() <= 3 * 1024 * 1024 && docName != null) {
					tempDir = getErrorReportDir(activity);

					if (tempDir != null) {
						errorDialog.putExtra("com.fenlerel.office.exceptions.extra.temp_dir", tempDir);

						try {
							copyOfDoc = new File(tempDir, "opened_doc_" + docName);
							FileUtils.copyFile(docFile, copyOfDoc);
							fileCopySuccessful = true;
						} catch (Throwable t) {
						}

						// The document extras are attached only after the copy succeeded. The
						// temp-dir extra is attached either way, so the activity can clean up.
						if (fileCopySuccessful) {
							errorDialog.putExtra("com.fenlerel.office.exceptions.extra.opened_doc", copyOfDoc);
							errorDialog.putExtra("com.fenlerel.office.exceptions.extra.opened_doc_name", docName);
						}
					}
					
					if (activity instanceof StateProvider)
						errorDialog.putExtra("com.fenlerel.office.exceptions.extra.state", ((StateProvider)activity).getState());
				}

				try {
					activity.startActivity(errorDialog);
						return;
				} catch (Throwable t) {
				}
			} catch (Throwable t) {
			}

			// Reached only when starting the activity failed, so the copy and the directory are
			// removed here.
			if (copyOfDoc != null) {
				copyOfDoc.delete();
			}

			if (tempDir != null)
				tempDir.delete();
		} finally {
			activity.finish();
		}
	}
	
	public interface StateProvider
	{
		public String getState();
	}

	public static void startActivityError(ExceptionHandledActivity activity, Throwable error)
	{
		startErrorActivity(activity, error, activity.getDefaultFolder(), activity.getDefaultName());
	}
	
	public static void showMessage(Activity activity, String message) {
		// DummyMessageThrowable's message is returned verbatim by getErrorMessage, so the text is
		// shown as given.
		showError(activity, new DummyMessageThrowable(message));
	}
	
	public static void startMessage(Activity activity, String message) {
		// Passes no document, so no report directory or file copy is made, and the activity is
		// finished afterwards.
		startErrorActivity(activity, new DummyMessageThrowable(message), null, null);
	}
	
	
}
