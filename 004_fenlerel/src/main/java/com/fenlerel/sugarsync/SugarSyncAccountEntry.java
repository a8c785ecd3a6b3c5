/*
 * Holds what a folder listing reports about one SugarSync item and presents it as the app's file
 * entry. The type decides folder or file, and the uri is built from the parent uri and this entry
 * on every request. Reading, opening and deleting go through the owning account, so setAccount
 * must be called before them. Opening a folder starts a browser activity at its uri. A file is
 * first downloaded by a task and then handed to a viewer intent.
 */
package com.fenlerel.sugarsync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fenlerel.gdrive.DownloadTask;
import com.fenlerel.office.ActivityHost;
import com.fenlerel.office.ActivityRouter;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.FileOpenIntents;
import com.fenlerel.office.OriginalUriKeys;
import com.fenlerel.office.exceptions.CanceledException;
import com.fenlerel.office.exceptions.NetworkException;
import com.fenlerel.office.filesList.FileEntry;
import com.fenlerel.office.onlineDocs.accounts.SugarSyncAccount;
import com.fenlerel.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A folder or file of a SugarSync account, as a listing of its parent folder describes it.
 */
public class SugarSyncAccountEntry extends FileEntry
{
	/**
	 * Only FILE counts as a file; every other value, UNKNOWN included, is treated as a directory.
	 */
	public enum ResourceType
	{
		FILE,
		FOLDER,
		RECEIVED_SHARE,
		MAGIC_BRIEFCASE,
		WORKSPACE,
		SHARED_WITH_ME,
		UNKNOWN
	}

	private final Uri baseUri;
	private final ResourceType resourceType;
	private String name;
	/**
	 * Stays -1 unless setSize is called.
	 */
	private long size = -1;
	/**
	 * The server id, returned by both getUrlId and getRemoteId.
	 */
	private String ref;
	private long lastModified;
	private SugarSyncAccount account;

	public SugarSyncAccountEntry(Uri baseUri, ResourceType resourceType)
	{
		this.baseUri = baseUri;
		this.resourceType = resourceType;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setSize(long size)
	{
		this.size = size;
	}

	public void setRef(String ref)
	{
		this.ref = ref;
	}

	public void setLastModified(long lastModified)
	{
		this.lastModified = lastModified;
	}

	public void setAccount(SugarSyncAccount account)
	{
		this.account = account;
	}

	public SugarSyncAccount getAccount()
	{
		return account;
	}

	/**
	 * The account keeps the request that reads this entry, so it can be ended or cancelled.
	 */
	public SugarSyncAccount getSession()
	{
		return account;
	}

	public ResourceType getResourceType()
	{
		return resourceType;
	}

	public String getUrlId()
	{
		return ref;
	}

	/**
	 * Not cached; it is built again on every call.
	 */
	public Uri getEntryUri()
	{
		return SugarSyncUris.buildEntryUri(baseUri, this);
	}

	@Override
	public Uri getUri()
	{
		return getEntryUri();
	}

	@Override
	public String getUriString()
	{
		return getEntryUri().toString();
	}

	@Override
	public String getFileName()
	{
		return name;
	}

	@Override
	public String getEntryName()
	{
		return name;
	}

	public String getFileExtension()
	{
		return FileUtils.getFileExtension(name);
	}

	@Override
	public String getExtension()
	{
		return isDirectory() ? null : getFileExtension();
	}

	@Override
	public String getMimeType()
	{
		return isDirectory() ? null : FileUtils.getMimeType(name);
	}

	@Override
	public long getFileSize()
	{
		return size;
	}

	@Override
	public long lastModified()
	{
		return lastModified;
	}

	@Override
	public boolean isDirectory()
	{
		return resourceType != ResourceType.FILE;
	}

	@Override
	public int getIconId()
	{
		return isDirectory() ? AppResources.DrawableIds.folder : FileUtils.getFileIconResource(getFileExtension());
	}

	@Override
	public String getPath()
	{
		return com.fenlerel.office.onlineDocs.OnlineDocsUtils.uriToPath(getUri());
	}

	@Override
	public String getRemoteId()
	{
		return ref;
	}

	@Override
	public InputStream getInputStream() throws CanceledException, IOException
	{
		// Fails with a NullPointerException if setAccount was never called.
		return account.openStream(this);
	}

	/**
	 * Folders open in the file browser; files are downloaded first and opened in their viewer.
	 */
	@Override
	public void open(final Activity activity, final OpenListener listener)
	{
		if (isDirectory())
		{
			// Launches the activity class that ActivityRouter gives for 5 at this folder's uri; no
			// file is passed to the listener.
			listener.onOpened(new Intent(Intent.ACTION_VIEW, getUri(), activity, ActivityRouter.getActivityClass(5)), null);
			return;
		}
		new SugarSyncDownloadTask(activity, new DownloadTask.DownloadListener()
		{
			@Override
			public void onDownloaded(File file)
			{
				// The viewer intent may be null. The SugarSync uri is attached only when an intent
				// exists, and the listener gets the downloaded file in both cases.
				Intent intent = FileOpenIntents.createViewIntent(Uri.fromFile(file), getFileExtension(), activity, false);
				if (intent != null)
					intent.putExtra(OriginalUriKeys.getOriginalUriKey(activity), getUriString());
				listener.onOpened(intent, file);
			}

			@Override
			public void onError(Throwable error)
			{
				// IO failures of the download reach the listener as NetworkException; other errors
				// pass through unchanged.
				listener.onError(error instanceof IOException ? new NetworkException(error) : error);
			}

			@Override
			public void onDownloadCancelled()
			{
				listener.onCancelled();
			}
		}).execute(this);
	}

	@Override
	public void delete(Context context, DeleteCallback callback)
	{
		// The callback form deletes in a background task.
		new SugarSyncEntryTask(context, callback).execute(this);
	}

	@Override
	public void delete(ActivityHost host, UnlinkCallback callback)
	{
		try
		{
			// Runs on the calling thread. IO failures become an unchecked NetworkException, and a
			// cancel becomes a RuntimeException.
			account.deleteEntry(getEntryUri(), host);
		}
		catch (IOException e)
		{
			throw new NetworkException(e);
		}
		catch (CanceledException e)
		{
			throw new RuntimeException(e);
		}
	}
}
