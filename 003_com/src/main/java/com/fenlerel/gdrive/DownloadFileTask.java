/*
 * Uploads a local file to Google Drive in the background while a progress dialog shows the bytes
 * sent. The first argument to execute is the file, and the task's URI supplies the title, the
 * remote id and the parent folder id. The upload stream reports progress through the
 * ProgressListener callbacks, and those callbacks can also stop it once the task is cancelled. The
 * outcome goes to the ExportCallback if one was given; otherwise it shows as an error dialog or a
 * toast.
 */
package com.fenlerel.gdrive;

import android.app.Activity;
import android.net.Uri;
import android.widget.Toast;

import com.fenlerel.android.ui.ProgressDialogTask;
import com.fenlerel.io.ProgressNotificationInputStream;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.ExportCallback;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.exceptions.InvalidTokenException;
import com.fenlerel.office.exceptions.NetworkException;
import com.fenlerel.office.onlineDocs.accounts.GoogleAccount;

import java.io.File;
import java.io.IOException;

public class DownloadFileTask extends ProgressDialogTask implements ProgressNotificationInputStream.ProgressListener {
	private final GoogleAccount account;
	private final Uri uri;
	Throwable error;
	private final Activity activity;
	private final ExportCallback listener;
	private final boolean overwrite;
	
	public DownloadFileTask(Activity activity, GoogleAccount account, ExportCallback listener, Uri uri,  boolean overwrite) {
		super(activity, AppResources.string.upload_title, AppResources.string.upload_message);
		this.account = account;
		this.activity = activity;
		this.uri = uri;
		this.overwrite = overwrite;
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(File... file) {
		File localFile = file[0];
		setProgressMessage(AppResources.string.uploading_file);
		// The file's byte count sets the progress maximum, so the byte counts passed to
		// onBytesRead fill the bar up to full.
		setMaxProgress(localFile.length());
		String title = GoogleDriveClient.getTitleFromUri(uri);
		String remoteId = GoogleDriveClient.getIdFromUri(uri);
		String targetId = GoogleDriveClient.getParentIdFromUri(uri);
		Uri result = null;
		try {
			GoogleDriveClient gdrive = account.getDriveClient(activity);
			// Retry after refreshing an expired token
			for (boolean repeat = true; repeat;) {
				if (isCancelled())
					return null;
				
				repeat = false;
				try {
					com.google.api.services.drive.model.File created = gdrive.uploadLocalFile(localFile, title, remoteId, targetId, overwrite, this);
					// With a remote id the existing file is written over and the same URI is the
					// result. Otherwise the new file's URI is built from the given URI with
					// everything after its last '/' dropped.
					result = remoteId != null ? uri : GoogleDriveClient.buildUri(Uri.parse(uri.toString().substring(0, uri.toString().lastIndexOf('/'))), created);
				} catch (InvalidTokenException tex) {
					// The expired token is invalidated and a new one fetched, then the loop
					// uploads again; nothing limits how often this repeats.
					gdrive.signOut();
					gdrive.connect();
					repeat = true;
				}
				
				if (isCancelled())
					return null;
			}
		} catch (IOException ioex) {
			// IOExceptions are wrapped in NetworkException before they are reported.
			error = new NetworkException(ioex);
		} catch (Throwable err) {
			error = err;
		}
		
		if (isCancelled()) {
			// A cancelled run reports only the cancellation and drops any error caught on the way.
			error = null;
			if (listener != null)
				listener.onExportCancelled();
		} else if (error != null) {
			if (listener != null)
				listener.onExportFailed(error);
		} else if (listener != null)
			listener.onExportSucceeded(result.toString());

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (error != null) {
			if (listener != null)
				;
			else
				ErrorDialogs.showError(activity, error);
		} else if (listener != null)
			;
		else
			Toast.makeText(activity, AppResources.string.upload_succeeded, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onCancelled(Void result) {
		super.onCancelled(result);
		if (listener != null)
			listener.onExportCancelled();
	}
	
	@Override
	public void onBytesRead(long bytesRead) {
		// The upload stream calls this with the count of bytes read so far, which becomes the
		// dialog's progress.
		updateProgress(bytesRead);	
	}
	
	@Override
	public boolean shouldCancel() {
		// Lets the upload stream stop reading once the task is cancelled.
		return isCancelled();
	}
}
