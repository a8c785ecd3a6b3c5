/*
 * Uploads a local file to a SugarSync destination URI on a background thread while showing a
 * progress dialog. upload reuses an existing file of that name in the destination's parent folder,
 * or creates one, and streams the local file to it. upload also reports to the ExportCallback
 * itself, from the background thread. Failures land in _uploadError, from the catch blocks or from
 * the account's onError callback, and success in _uploaded. The UI-side hooks report only when
 * there is no callback, through an error dialog or a toast, and a cancel after a finished upload
 * still counts as success.
 */
package com.fenlerel.sugarsync;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.fenlerel.android.ui.ProgressDialogTask;
import com.fenlerel.office.AccountOperations;
import com.fenlerel.office.ActivityHost;
import com.fenlerel.office.AppResources.StringIds;
import com.fenlerel.office.ExportCallback;
import com.fenlerel.office.exceptions.CanceledException;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.exceptions.NetworkException;
import com.fenlerel.office.onlineDocs.OnlineDocsUtils;
import com.fenlerel.office.onlineDocs.accounts.SugarSyncAccount;
import com.fenlerel.office.filesList.LocalFileItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class SugarSyncUploadTask extends ProgressDialogTask<File, Void> implements AccountOperations.AccountListener, SugarSyncAccount.UploadCallback
{
	public SugarSyncUploadTask(ActivityHost host, SugarSyncAccount account, ExportCallback callback, Uri destinationUri)
	{
		super(host.getContext(), StringIds.online_docs_progress_title, StringIds.common_accountprogress_message);
		_callback = callback;
		_host = host;
		_account = account;
		_destinationUri = destinationUri;
	}

    private final ActivityHost _host;
	private final Uri _destinationUri;
	private final ExportCallback _callback;
	private final SugarSyncAccount _account;

	private Throwable _uploadError = null;
	/**
	 * Set from uploadFile's result; lets a task cancelled afterwards still report the export.
	 */
	private boolean _uploaded = false;

	protected Void upload(File ... params)
	{
		File file = params[0];
		setProgressMessage(StringIds.uloading_file_message);
		startProgress();
		Uri accountUri = null;
		try
		{
			String fileName = OnlineDocsUtils.getFileName(_destinationUri);
			String destUri = _destinationUri.toString();
			// Cuts the destination at its last slash, e.g. x/Docs/a.docx gives the parent x/Docs.
			String parentDirUriStr = destUri.substring(0, destUri.lastIndexOf('/'));
			Uri parentDirUri = Uri.parse(parentDirUriStr);
			accountUri = _account.findFileUri(fileName, parentDirUri, _host);
			// A null or empty URI means no such file exists yet, so one is created with a MIME
			// type derived from the name.
			if (accountUri == null || accountUri.toString().length() <= 0 )
			{
				String mimeType = LocalFileItem.getMimeTypeForPath(fileName);
				// Cancellation is checked before each network step; returning early here skips all
				// callback reporting.
				if (!isCancelled())
					accountUri = _account.createFile(parentDirUri, fileName, mimeType, _host);
				else
					return null;
			}
			if (accountUri != null)
			{
				InputStream stream = null;
				try
				{
					stream = new BufferedInputStream(new FileInputStream(file));
					if (!isCancelled())
						_uploaded = _account.uploadFile(stream, accountUri, file.length(), _host, this);
					else
						return null;
				} finally {
					if (stream != null)
						stream.close();
				}
			}
			else
				throw new FileNotFoundException();
		} catch (CanceledException e) {
			// A CanceledException from the account becomes task cancellation, without interrupting
			// the thread.
			cancel(false);
		} catch (IOException e) {
			// The FileNotFoundException thrown when createFile gives null is an IOException, so it
			// is also wrapped as a NetworkException here.
			_uploadError = new NetworkException(e);
		} catch (Throwable e) {
			_uploadError = e;
		}
		if (isCancelled())
		{
			if (_uploaded && _callback != null)
				_callback.onExported(accountUri.toString());
		}
		else
		{
			if (_uploadError != null && _callback != null)
				_callback.onError(_uploadError);
			else if (_callback != null)
			{
				_callback.onExported(accountUri.toString());
			}
		}
		return null;
	}

	@Override
	protected void onCancelled()
	{
		super.onCancelled();
		// An upload that completed before the cancel shows the success toast instead of calling
		// onCancelled.
		if (_uploaded)
			showUploadSuccessToast();
		else if (_callback != null)
			_callback.onCancelled();
	}

	private void showUploadSuccessToast()
	{
		Context ctx = _host.getContext();
		if (ctx instanceof Activity)
			Toast.makeText(ctx, StringIds.file_uploaded_successfully, Toast.LENGTH_LONG).show();
	}

	protected void onUploadFinished(Void result)
	{
		super.onPostExecute(result);
		Context ctx = _host.getContext();
		if (ctx instanceof Activity)
		{
			// Without a callback the task reports for itself, errors through ErrorDialogs and
			// success through a toast, but only when the context is an Activity.
			if (_uploadError != null)
			{
				if (_callback == null)
					ErrorDialogs.showError((Activity)ctx, _uploadError);
			}
			else
			{
				if (_callback == null)
					showUploadSuccessToast();
			}
		}
	}

	@Override
	public void onError(Throwable e)
	{
		_uploadError = e;
	}

	@Override
	protected Void doInBackground(File[] params)
	{
		return upload(params);
	}

	@Override
	protected void onPostExecute(Void result)
	{
		this.onUploadFinished(result);
	}

}
