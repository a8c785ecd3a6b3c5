/*
 * Base class for remote Box list items; the file and folder subclasses feed it through
 * getEntryType, getEntryId and their names. Derived strings are computed on first use and then
 * cached for the object's lifetime, so they never reflect later name changes. These are the
 * lower-case name, extension, URI, URL, path and modified text. Deletion runs either
 * asynchronously behind a cancelable progress dialog or synchronously. Deleting a folder refreshes
 * the file index for its account path.
 */
package com.fenlerel.boxnet;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.box.androidlib.a_2;
import com.box.androidlib.b_2;
import com.fenlerel.office.AccountFileHelper;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.exceptions.NetworkException;
import com.fenlerel.office.filesList.FileListEntry;
import com.fenlerel.office.filesList.FileListItem;
import com.fenlerel.office.filesList.LocalFileItem;
import com.fenlerel.office.onlineDocs.accounts.BoxNetAccount;
import com.fenlerel.office.search.EnumerateFilesService;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public abstract class BoxNetEntry extends FileListItem
{
	/**
	 * Supplies the token sent with each delete request and with subclass downloads.
	 */
	protected final BoxNetAccount account;
	/**
	 * Parent URI that getUri and getUrl append this entry to.
	 */
	private Uri baseUri;
	private String lowerName;
	private String extension;
	private String url;
	private Uri uri;
	private String _path;
	private String modifiedText;

	protected BoxNetEntry(BoxNetAccount account, Uri baseUri)
	{
		this.account = account;
		
		this.baseUri = baseUri;
	}
	
	protected abstract String getEntryType();
	
	protected abstract long getEntryId();
	
	@Override
	public String getLowerCaseName()
	{
		if (lowerName == null)
			lowerName = getFileName().toLowerCase();
		
		return lowerName;
	}
	
	@Override
	public String getLowerCaseExtension()
	{
		// Takes the text after the last dot of the lower-case name; a leading dot or no dot gives
		// "". So "Report.DOCX" yields "docx" and ".profile" yields "".
		if (extension == null)
		{
			if (lowerName == null)
				getLowerCaseName();

			String ext = "";
			int lastIndexOfDot = lowerName.lastIndexOf('.');
			if (lastIndexOfDot > 0)
				ext = lowerName.substring(lastIndexOfDot + 1);
			
			extension = ext;
		}
		
		return extension;
	}
	
	@Override
	public boolean canRename()
	{
		return false;
	}
	
	@Override
	public int getFileSystemType()
	{
		return 1;
	}
	
	@Override
	public boolean isRemote()
	{
		return true;
	}
	
	@Override
	public boolean canEdit()
	{
		return false;
	}
	
	@Override
	public boolean isShared()
	{
		return false;
	}
	
	@Override
	public int getSourceNameId()
	{
		return AppResources.AppStrings.box_net;
	}

	@Override
	public String getMimeType()
	{
		return LocalFileItem.getMimeTypeForExtension(getExtension());
	}

	@Override
	public Uri getUri()
	{
		if (uri == null)
			uri = BoxNetUtils.buildUri(baseUri, getEntryId(), getFileName());
		
		return uri;
	}

	@Override
	public String getUrl()
	{
		if (url == null)
		{
			// Unlike getUri, this appends the raw name without the id; BoxNetFile uses this form
			// as the recent-file path.
			url = Uri.withAppendedPath(baseUri, getFileName()).toString();
		}
		
		return url;
	}

	@Override
	public String getPath()
	{
		if (_path == null)
		{
			_path = BoxNetUtils.toBoxPath(getUri());
		}
		
		return _path;
	}

	@Override
	public Drawable getIconDrawable()
	{
		return null;
	}

	@Override
	public CharSequence getModifiedText()
	{
		// A lastModified of 0 leaves the cache null, so null is returned and the check repeats on
		// later calls.
		if (modifiedText == null)
		{
			long time = lastModified();
			if (time != 0)
			{
				DateFormat format = DateFormat.getDateTimeInstance();
				modifiedText = format.format(new Date(time));
			}
		}
		
		return modifiedText;
	}

	@Override
	public File getFile(Context context)
	{
		return null;
	}

	@Override
	public void deleteAsync(final Context context, final FileListEntry.LoadListener listener)
	{
		final ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(AppResources.AppStrings.progress_title);
		progressDialog.setMessage(context.getString(AppResources.AppStrings.deleting_message));
		progressDialog.setCancelable(true);
		// Cancelling dismisses the dialog, and both request callbacks return early once it is not
		// showing, so any result arriving after a cancel is ignored.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				if (listener != null)
					listener.onCancelled();
			}
		});
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
		a_2.b("YOUR_BOX_API_KEY").a(account.getToken(), getEntryType(), getEntryId(), new com.box.androidlib.c.a()
		{
			@Override
			public void u(String message)
			{
				if (!progressDialog.isShowing())
					return;
				
				progressDialog.dismiss();
				
				if (listener != null)
				{
					// The folder refresh happens only when a listener was given.
					if (isDirectory())
					{
						EnumerateFilesService.refreshFolder(AccountFileHelper.getAccountPath(getUri()), context);
					}
					
					listener.onLoaded(BoxNetEntry.this);
				}
			}

			@Override
			public void a(IOException e)
			{
				if (!progressDialog.isShowing())
					return;
				
				progressDialog.dismiss();
				
				if (listener != null)
					listener.onError(new NetworkException(e));
			}
		});
	}

	@Override
	public void delete(Context context, FileListEntry.CompletionCallback callback)
	{
		// Blocks the calling thread until the request finishes. The method declares no checked
		// exceptions, so the IOException is rethrown wrapped in NetworkException.
		b_2 client = b_2.c("YOUR_BOX_API_KEY");
		
		try
		{
			client.a(account.getToken(), getEntryType(), getEntryId());
			
			if (isDirectory())
			{
				EnumerateFilesService.refreshFolder(AccountFileHelper.getAccountPath(getUri()), context);
			}
		}
		catch (IOException e)
		{
			throw new NetworkException(e);
		}
	}
}
