/*
 * Downloads one SugarSync entry into a file in a temporary directory behind a progress dialog. It
 * reports the file, the cancellation or the error to a DownloadTask.DownloadCallback.
 * downloadEntry copies the entry's input stream to the file while updating progress and calls the
 * account's finishRequest when the copy ends, whether or not it threw. A cancelled or failed
 * download deletes the partial file and returns null. finishDownload then picks the callback by
 * checking cancellation first, then the file, then the stored error.
 */
package com.fenlerel.sugarsync;

import android.app.Activity;
import android.content.DialogInterface;

import com.fenlerel.android.ui.ProgressDialogTask;
import com.fenlerel.gdrive.DownloadTask;
import com.fenlerel.office.AppResources;
import com.fenlerel.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class DownloadEntryTask extends ProgressDialogTask {

	private Throwable error = null;

	private SugarSyncAccountEntry entry = null;
	private DownloadTask.DownloadCallback callback;
	private Activity activity;
	
	public DownloadEntryTask(Activity activity, DownloadTask.DownloadCallback callback) {
		super(activity, AppResources.AppStrings.progressDialogTitle, AppResources.AppStrings.progressDialogMessage);
		this.activity = activity;
		this.callback = callback;
	}

	protected File downloadEntry(SugarSyncAccountEntry... params) {
		File file = null, mFile = null;
		try {
			entry = params[0];
			String ext = entry.getExtension();
			String fileName = entry.getFileName();
			// The extension is appended only when the name lacks it: "report" with "docx" becomes
			// "report.docx", while "report.docx" stays as it is.
			if(!fileName.endsWith(ext))
				fileName += "." + ext;
			File cDir = FileUtils.getTempDir(activity, "sugarSync_", fileName, false);
			mFile = new File(cDir, fileName);
			setProgressMessageText(activity.getString(AppResources.AppStrings.downloadingFileMessage, fileName));
			showProgressDialog();
			InputStream in = null;
			FileOutputStream out = null;
			int currentByte = 0;
			try {
				in = entry.getInputStream();
				out = new FileOutputStream(mFile);
				byte[] buf = new byte[4096];
				int len;
				long fileSize = entry.getFileSize();
				// A size of -1 means the size is unknown, so the progress maximum is left unset.
				if (fileSize != -1) {
					setProgressMax(fileSize);
				}
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
					currentByte += len;
					// Cancellation is checked after each chunk is written, and the partial file is
					// deleted below.
					if (isCancelled()) {
						break;
					}
					if (len > 0) {
						setProgressValue(currentByte);
					}
				}
			} finally {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.flush();
					out.close();
				}
				// This runs even when the copy throws, releasing the account's request before the
				// outcome is decided.
				entry.getAccount().finishRequest();
			}
			// A cancelled download yields null, and its partial file is removed.
			file = isCancelled() ? null : mFile;
			if (file == null) {
				mFile.delete();
			}
		} catch (Throwable e) {
			// Any failure, including one before the stream opens, removes the partial file and
			// keeps the throwable for finishDownload.
			if (mFile != null) {
				mFile.delete();
			}
			error = e;
		}
		return file;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return downloadEntry((SugarSyncAccountEntry[]) params);
	}

	protected void finishDownload(File file) {
		super.onPostExecute(file);
		// Cancellation takes priority over a file or error that was produced.
		if (isCancelled()) {
			callback.onDownloadCancelled();
		} else if (file != null) {
			callback.onFileDownloaded(file);
		} else {
			callback.onDownloadError(error);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		entry.getAccount().cancelRequest();
		super.onCancel(dialog);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		callback.onDownloadCancelled();
	}

	@Override
	protected void onPostExecute(Object result) {
		finishDownload((File) result);
	}

}
