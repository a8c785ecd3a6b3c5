/*
 * Represents one remote file in the Box list. Opening it downloads the file into a temp directory
 * behind a cancelable progress dialog and records it in recent files under its URL form. It then
 * hands a view intent and the local copy to the listener. getInputStream instead streams the
 * content directly through BoxNetInputStream. Name, id, size and time come from the wrapped item,
 * and the extension drives the icons and MIME type.
 */
package com.fenlerel.boxnet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.box.androidlib.a_2;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.FileOpenIntents;
import com.fenlerel.office.OriginalUriKeys;
import com.fenlerel.office.exceptions.NetworkException;
import com.fenlerel.office.filesList.FileListEntry;
import com.fenlerel.office.filesList.LocalFileItem;
import com.fenlerel.office.onlineDocs.accounts.BoxNetAccount;
import com.fenlerel.office.recentFiles.RecentFilesClient;
import com.fenlerel.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class BoxNetFile extends BoxNetEntry
{
	private com.box.androidlib.a.a item;
	
	public BoxNetFile(BoxNetAccount account, Uri baseUri, com.box.androidlib.a.a item)
	{
		super(account, baseUri);
		
		this.item = item;
	}

	@Override
	protected String getEntryType()
	{
		return "file";
	}

	@Override
	protected long getEntryId()
	{
		return item.getId();
	}

	@Override
	public boolean isDirectory()
	{
		return false;
	}

	@Override
	public boolean canDelete()
	{
		return true;
	}

	@Override
	public String getEntryName()
	{
		return getFileName();
	}

	@Override
	public String getFileName()
	{
		return item.getFileName();
	}

	@Override
	public long getFileSize()
	{
		return item.getSize();
	}

	@Override
	public void open(final Activity activity, final FileListEntry.OpenListener listener)
	{
		String fileName = item.getFileName();
		final File parentDir = FileUtils.createTempDir(activity, "box_", fileName, false);
		final File target = new File(parentDir, fileName);
		// Rejects names whose canonical path does not sit directly in the temp directory, such as
		// "../a.doc" or "sub/a.doc", before any download starts.
		if (!isDirectChild(parentDir, target))
		{
			listener.onError(new NetworkException(new IOException("Invalid file name: " + fileName)));
			return;
		}
		
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle(AppResources.AppStrings.progress_title);
		progressDialog.setMessage(activity.getString(AppResources.AppStrings.downloading_file_message, item.getFileName()));
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				// Removes the target file, which may hold a partly written download, before
				// reporting cancellation.
				target.delete();
				
				listener.onCancelled();
			}
		});
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// A finishing activity gets no dialog and no listener call.
		if (activity.isFinishing())
			return;
		
		progressDialog.show();
		a_2.b("YOUR_BOX_API_KEY").a(account.getToken(), item.getId(), target, null, new com.box.androidlib.c.b()
		{
			@Override
			public void u(String message)
			{
				if (!progressDialog.isShowing() || activity.isFinishing())
					return;
				
				progressDialog.dismiss();
				
				String recentPath = getUrl();
				RecentFilesClient.sendAddRecent(activity, item.getFileName(), recentPath);
				
				Uri fileUri = Uri.fromFile(target);
				Intent intent = FileOpenIntents.createViewIntent(fileUri, getExtension(), activity, false);
				// onOpened is still called, with a null intent, when no viewer intent can be built
				// for the extension.
				if (intent != null)
					intent.putExtra(OriginalUriKeys.getOriginalUriKey(activity), recentPath);
				
				listener.onOpened(intent, target);
			}

			@Override
			public void l(long totalSize)
			{
			}

			@Override
			public void a(IOException e)
			{
				// Deleted before the dialog check so the partial file is removed even when the
				// result is otherwise ignored.
				target.delete();
				
				if (!progressDialog.isShowing() || activity.isFinishing())
					return;

				progressDialog.dismiss();
				
				listener.onError(new NetworkException(e));
			}
		});
	}
	
	/**
	 * Resolves both paths canonically, so dot segments are collapsed before comparing parents. Any
	 * IOException during resolution counts as not a child.
	 */
	private static boolean isDirectChild(File dir, File file)
	{
		try
		{
			File parent = file.getCanonicalFile().getParentFile();
			return parent != null && parent.equals(dir.getCanonicalFile());
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	@Override
	public String getDisplayName()
	{
		return getFileName();
	}
	
	/**
	 * Uses the same dot rule as the base class but keeps the original case and is not cached, so
	 * "Report.DOCX" gives "DOCX".
	 */
	@Override
	public String getExtension()
	{
		String name = getFileName();

		String ext = "";
		int lastIndexOfDot = name.lastIndexOf('.');
		if (lastIndexOfDot > 0)
			ext = name.substring(lastIndexOfDot + 1);
		
		return ext;
	}

	@Override
	public int getSmallIcon()
	{
		return LocalFileItem.getSmallIconForExtension(getExtension());
	}
	
	@Override
	public int getDeleteTitleId()
	{
		return AppResources.AppStrings.delete_title;
	}

	@Override
	public int getIcon()
	{
		return LocalFileItem.getIconForExtension(getExtension());
	}

	@Override
	public int getDeleteMessageId()
	{
		return AppResources.AppStrings.delete_file_message;
	}

	@Override
	public int getDeletedMessageId()
	{
		return AppResources.AppStrings.file_deleted_message;
	}

	@Override
	public InputStream getInputStream() throws IOException
	{
		// The returned stream connects and checks the response in its constructor, so this call
		// blocks on the network.
		return new BoxNetInputStream(account.getToken(), item.getId());
	}

	@Override
	public long lastModified()
	{
		// Multiplied by 1000 so the result is in the milliseconds that getModifiedText passes to
		// Date.
		return item.v() * 1000L;
	}
	
	/**
	 * Updates the wrapped item, so later getFileSize calls return the new value.
	 */
	public void setSize(long size)
	{
		item.setSize(size);
	}
}
