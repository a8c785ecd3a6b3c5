/*
 * Uploads one local file to a SugarSync location given by a Uri, behind a progress dialog. It
 * reports the outcome to an ExportCallback, or with a toast or error dialog when there is no
 * callback. uploadFiles looks up the target by name in its parent folder and creates it with a
 * MIME type from the extension when it is missing. It then streams the file into it, with this
 * task as the progress receiver. The callback is notified from the background method itself, while
 * finishUpload handles the case with no callback and onCancelled handles the cancelled path. The
 * uploaded flag lets a cancellation after a finished upload still count as success.
 */
package com.fenlerel.sugarsync;

import android.app.Activity;
import android.net.Uri;
import android.widget.Toast;

import com.fenlerel.android.ui.ProgressDialogTask;
import com.fenlerel.office.AccountFileHelper;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.ExportCallback;
import com.fenlerel.office.exceptions.CanceledException;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.exceptions.NetworkException;
import com.fenlerel.office.filesList.LocalFileItem;
import com.fenlerel.office.onlineDocs.accounts.SugarSyncAccount;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class UploadFileTask extends ProgressDialogTask implements AccountFileHelper.TaskCallback, SugarSyncAccount.UploadProgress {

	private final Activity activity;
	private final SugarSyncAccount account;
	private final ExportCallback callback;

	private final Uri uri;

	private Throwable error = null;
	private boolean uploaded = false;

	public UploadFileTask(Activity activity,
			SugarSyncAccount acc, ExportCallback callback, Uri uploadUri) {
		super(activity, AppResources.AppStrings.progressDialogTitle, AppResources.AppStrings.progressDialogMessage);
		this.callback = callback;
		this.activity = activity;
		this.account = acc;
		this.uri = uploadUri;
	}

	private void showSuccessToast() {
		Toast.makeText(this.activity, AppResources.AppStrings.uploadSuccessMessage, Toast.LENGTH_LONG).show();
	}

	protected Void uploadFiles(File... params) {
		File file = params[0];
		setProgressMessage(AppResources.AppStrings.uploadingMessage);
		showProgressDialog();
		InputStream in = null;
		try {
			// the uri equivalent for the dir
			// check if the file is already on the remote server
			String remotePath = uri.getLastPathSegment();
			String dirUri = uri.toString();
			dirUri =  dirUri.substring(0, dirUri.lastIndexOf('/'));
			Uri parentUri = Uri.parse(dirUri);
			Uri fUri = account.findFile(remotePath, parentUri, this.activity);
			
			// A null or empty uri from findFile means the file does not exist yet.
			if (fUri == null || fUri.toString().length() <= 0) {
				// get the mime type
				int dot = remotePath.lastIndexOf('.');
				// Keeps the dot, so report.docx gives .docx; a name without a dot passes an empty
				// string to getMimeType.
				String mime = dot >= 0 ? remotePath.substring(dot) : "";
				mime = LocalFileItem.getMimeType(mime);
				if (this.isCancelled()) {
					return null;
				}
				fUri = account.createFile(parentUri, remotePath, mime, this.activity);
				if(fUri == null) {
					// FileNotFoundException is an IOException, so this failure reaches the
					// callback wrapped as a NetworkException.
					throw new FileNotFoundException();
				}
			}
	
			try {
				in = new BufferedInputStream(new FileInputStream(file));
				if (!this.isCancelled()) {
					// The result is stored so that a cancellation arriving after a successful
					// upload is still reported as finished.
					this.uploaded = account.uploadStream(in, fUri, file.length(), activity, this);
				}
			} finally {
				if (in != null) {
					in.close();
				}
			}
		}
		catch (CanceledException e) {
			// cancel(false) routes completion to onCancelled instead of onPostExecute.
			this.cancel(false);
		}
		catch (IOException e) {
			error = new NetworkException(e);
		}
		catch (Throwable t) {
			error = t;
		}
		if (this.isCancelled()) {
			// On cancellation, the callback hears of success only when uploadStream already
			// returned true; otherwise onCancelled reports onExportCancelled.
			if (this.uploaded && this.callback != null) {
				this.callback.onExportFinished(uri.toString());
			}
		} else if (error != null && this.callback != null) {
			this.callback.onExportFailed(error);
		} else if (this.callback != null) {
			this.callback.onExportFinished(uri.toString());
		}
		return null;
	}

	protected void finishUpload(Void result) {
		super.onPostExecute(result);
		// With a callback present, the outcome was already reported in uploadFiles, so only tasks
		// without a callback show a dialog or toast.
		if (error != null) {			
			if (this.callback == null) {
				ErrorDialogs.showError(this.activity, error);
			}
		}
		else if(this.callback == null)
			this.showSuccessToast();
	}
	
	@Override
	protected Object doInBackground(Object[] params) {
		return uploadFiles((File[]) params);
	}

	@Override
	public void onFailure(Throwable t) {
		// Stores the reported failure in the field that the upload and finish paths check.
		error = t;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (this.uploaded) {
			this.showSuccessToast();
		} else if (callback != null) {
			this.callback.onExportCancelled();
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		finishUpload((Void)result);
	}
}
