/*
 * Maps account URIs onto locations, account paths, names and numeric type codes, and hands folder
 * creation, listing and uploads to an AccountMethods instance that shares the same FileBrowser.
 * Stored accounts are looked up through an AccountStore opened on the ".accountSettings" name at
 * each call, and those lookups decide the type used elsewhere. getAccountType feeds isFolderUri,
 * which then picks a per-service folder test. getFileAsync runs getFile on an AccountLoadThread
 * that reports to a LoadListener. PendingUpload holds an upload's arguments until startUpload or
 * cancel is called.
 */
package com.fenlerel.office;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveOperationException;
import com.fenlerel.office.exceptions.CanceledException;
import com.fenlerel.office.exceptions.Message;
import com.fenlerel.office.filesList.AccountFileEntry;
import com.fenlerel.office.filesList.FileListEntry;
import com.fenlerel.office.onlineDocs.AccountStore;
import com.fenlerel.office.onlineDocs.OnlineDocsUtils;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;
import com.fenlerel.office.onlineDocs.accounts.GoogleAccount;
import com.fenlerel.office.onlineDocs.accounts.SugarSyncAccount;
import com.fenlerel.sugarsync.SugarSyncUris;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class AccountFileHelper
{	
	protected FileBrowser fileBrowser;
	protected AccountMethods methods;
	
	AccountFileHelper(FileBrowser fileBrowser)
	{
		super();
		this.fileBrowser = fileBrowser;
		// AccountMethods is built from the same FileBrowser, so work forwarded to it runs against
		// the browser this helper reloads.
		this.methods = new AccountMethods(fileBrowser);
	}
	
	public static void uploadFile(
		Activity activity, 
		Uri accUri,
		ExportCallback callback, 
		File loc,
		boolean withPublishCheck)
	{
		// The Activity is wrapped in a SimpleActivityHost before delegating, so callers with only
		// an Activity can start an upload.
		AccountMethods.uploadFile(new SimpleActivityHost(activity), accUri, callback, loc, withPublishCheck);
	}
	
	public static AccountFileHelper create(FileBrowser fileBrowser)
	{
		return new AccountFileHelper(fileBrowser);
	}

	/**
	 * Strips the service prefix chosen by type and splits the rest at its first slash. For example
	 * "/acc/docs/a" becomes account "acc" with path "/docs/a". "acc/" gives account "acc" with no
	 * path, meaning the account's root, and a path with no slash is taken whole as the account
	 * name.
	 */
	public static LocationEntry parseAccountUri(
		Uri uri,
		int type)
	{
		LocationEntry accLoc = new LocationEntry();
		accLoc.setRemote(true);
		
		String path = null;
		
		if (type == AccountFileHelper.ACCOUNT_TYPE_BOX)
		{
			path = OnlineDocsUtils.uriToPath(uri);
			
			if (path.startsWith("net.box://"))
				path = path.substring("net.box://".length());
		}
		else if (type == AccountFileHelper.ACCOUNT_TYPE_SUGARSYNC)
		{
			path = OnlineDocsUtils.uriToPath(uri);
			
			if (path.startsWith("com.sugarsync://"))
				path = path.substring("com.sugarsync://".length());
		}
		else if (type == AccountFileHelper.ACCOUNT_TYPE_SKYDRIVE)
		{
			path = OnlineDocsUtils.uriToPath(uri);
			
			if (path.startsWith("com.skydrive://"))
				path = path.substring("com.skydrive://".length());
		}
		else if (type == AccountFileHelper.ACCOUNT_TYPE_UNKNOWN || type == AccountFileHelper.ACCOUNT_TYPE_GOOGLE)
		{
			path = OnlineDocsUtils.uriToPath(uri);
			
			if (path.startsWith("com.google://"))
				path = path.substring("com.google://".length());
		}
		else
		{
			// Any other type code, including DROPBOX, uses the raw URI path, which carries no
			// prefix to strip.
			path = uri.getPath(); 
		}
		
		if (path.startsWith("/"))
			path = path.substring(1);
		
		int slashPos = path.indexOf('/');
		
		if (slashPos>0)
		{
			accLoc.setAccountName(path.substring(0, slashPos));
			
			path = path.substring(slashPos);
			
			// A doubled slash after the account name, as in "acc//x", collapses to "/x".
			if (path.startsWith("//"))
				path = path.substring(1);
			
			if (path.length() == 1)
			{
				//account's root
			}
			else
			{
				accLoc.setPath(path);
			}
		}
		else
			accLoc.setAccountName(path);
		
		return accLoc;
	}
	
	/**
	 * Toggles membership: an account already in the store is removed, otherwise it is added. The
	 * browser is then reloaded so its listing shows the change.
	 */
	private void updateAccount(BaseAccount acc)
	{
		AccountStore store = new AccountStore(this.fileBrowser, ".accountSettings");
		
		if (store.hasAccount(acc))
			store.removeAccount(acc);
		else
			store.addAccount(acc);
		
		this.fileBrowser.reload();
	}
	
	private BaseAccount findAccount(String uri)
	{
		AccountStore store = new AccountStore(this.fileBrowser, ".accountSettings");
		return store.findAccountByUrl(uri);		
	}
	
	public static String getAccountPathFromString(String uriS)
	{
		return getAccountPath(Uri.parse(uriS));
	}

	private BaseAccount findAccountByUri(Uri uri)
	{
		return this.findAccount(uri.toString());
	}
	
	public interface TaskCallback 
	{
		void onFailure(Throwable t);
		boolean isCancelled();
	}
	
	public interface LoadListener 
	{
		void onError(Throwable error);
		void onFinished();
	}
	
	/**
	 * Runs getFile once on its own thread and reports the outcome to the listener. accountHelper
	 * is cleared after the first run, so a later call to run returns at once without loading
	 * again.
	 */
	public static class AccountLoadThread extends Thread
	{
		private AccountFileHelper accountHelper = null;
		private LoadListener listener = null;
		private Uri uri = null;
		private String _name = null;
		private BaseAccount _account;
		
		public AccountLoadThread(
			AccountFileHelper accountHelper, 
			Uri uri, 
			String name, 
			BaseAccount accountToLoadFrom, 
			LoadListener listener)
		{
			super();
			
			this.accountHelper = accountHelper;
			this.uri = uri;
			this._name = name;
			this._account = accountToLoadFrom;
			this.listener = listener;
		}
		
		@Override
		public void run()
		{
			if (accountHelper == null)
				return;
			
			try
			{
				accountHelper.getFile(this.uri, _account, _name);
			}
			catch (Throwable e)
			{
				// A failure in getFile goes only to onError, and onFinished is then never called.
				listener.onError(e);
				accountHelper = null;
				return;
			}
			
			try
			{
				listener.onFinished();
			}
			catch (Throwable e)
			{}
			finally
			{
				accountHelper = null;
			}
		}
	}
	
	/**
	 * getAccountType matches these codes to the strings "net.box", "dropbox", "com.sugarsync",
	 * "com.skydrive" and "com.google". Any other string maps to UNKNOWN.
	 */
	public static final int ACCOUNT_TYPE_UNKNOWN = 0, 
	                        ACCOUNT_TYPE_BOX = 1, 
	                        ACCOUNT_TYPE_DROPBOX = 2, 
	                        ACCOUNT_TYPE_SUGARSYNC = 3, 
	                        ACCOUNT_TYPE_SKYDRIVE = 4, 
	                        ACCOUNT_TYPE_GOOGLE = 5;		
	
	public int requiresTokenRefresh(Object acc) 
	{
		// The conditional groups as (a || b) ? 1 : 0, so it returns 1 for either of the two
		// account classes and 0 for anything else, including null.
		return (acc instanceof SugarSyncAccount) || 
		       (acc instanceof GoogleAccount) ? 
				1 : 0;		
	}
	
	/**
	 * @param uri - uri of the parent folder relative to which the file is loaded
	 * */
	public FileListEntry getFile(
		Uri uri, 
		BaseAccount accountToLoadFrom,
		String name) throws LiveAuthException, LiveOperationException, CanceledException, Message, IOException, TimeoutException 
	{
		// Callers must log in before calling; a system account is rejected. For every account type
		// this creates a folder called name under uri and returns its entry.
		return this.methods.createNewFolderSync(uri, accountToLoadFrom, name);
	}

	public FileListEntry uploadToAccount(
		Object acc, 
		Uri uri, 
		InputStream in, 
		String filename, 
		String mime, 
		long size,
		long modTime,
		boolean withPublishCheck) throws IOException
	{
		// A null account uploads nothing and returns null. The sizes go on in the order the
		// callers pass them, which is the order uploadStream reads them in.
		return this.methods.uploadStream(acc, uri, null, in, filename, mime, size, modTime, withPublishCheck);
	}

	/**
	 * loads the file asynchronously
	 * */
	public void getFileAsync(
		Uri uri,
		String name,
		LoadListener listener) 
	{
		// When no stored account matches the URI, no thread is started and the listener is never
		// called.
		BaseAccount acc = this.findAccountByUri(uri);
		
		if (acc != null)
		{		
			AccountLoadThread loadThread = new AccountLoadThread(this, uri, name, acc, listener);
			loadThread.start();
		}
	}

	public FileListEntry[] listFiles(
		Uri uri, 
		TaskCallback callback,
		boolean writableOnly)
	{
		// The final copy lets the anonymous AccountListener capture the callback. The listener
		// passes errors and cancellation checks straight through to it.
		final TaskCallback taskCallback = callback;
		
		return this.methods.enumAccount(uri, new AccountOperations.AccountListener()
		{
			@Override
			public void onError(Throwable error)
			{
				taskCallback.onFailure(error);
			}
			
			@Override
			public boolean isCancelled()
			{
				return taskCallback.isCancelled();
			}
		}, writableOnly);
	}

	public void removeAccount(BaseAccount acc)
	{
		this.updateAccount(acc);
	}	 
	
	public static String getAccountPath(Uri uri)
	{
		String host = uri.getAuthority();
		String accountPath = null;
		
		if (host.equals("com.google"))
			accountPath = OnlineDocsUtils.uriToPath(uri);
		else
			if (host.equals("net.box"))
				accountPath = OnlineDocsUtils.uriToPath(uri);
			else 
				if (host.equals("dropbox"))
				{
					String path = uri.getPath();
					accountPath = "dropbox://" + (path.endsWith("/") ? path.substring(0, path.length()-1) : path);
				}
				else if (host.equals("com.sugarsync"))
				{
					accountPath = OnlineDocsUtils.uriToPath(uri);
				}
				else if (host.equals("com.skydrive"))
				{
					accountPath = OnlineDocsUtils.uriToPath(uri);
				}
				else
					accountPath = uri.toString();
		
		return accountPath;
	}

	public static String getAccountName(Uri uri)
	{
		String host = uri.getAuthority();
		// The four named authorities take their name from getFileName. Every other authority uses
		// the URI's last path segment.
		if ("net.box".equals(host))
			return OnlineDocsUtils.getFileName(uri);
		else if ("com.sugarsync".equals(host))
			return OnlineDocsUtils.getFileName(uri);
		else if ("com.skydrive".equals(host))
			return OnlineDocsUtils.getFileName(uri);
		else if ("com.google".equals(host))
			return OnlineDocsUtils.getFileName(uri);
		else
			return uri.getLastPathSegment();
	}

	/**
	 * The title of a location in an account: the account's name. The caller adds the service's
	 * title and icon for the account type.
	 */
	public static MenuItemInfo createTitleInfo(Uri uri, int accountType)
	{
		MenuItemInfo info = new MenuItemInfo();
		info.setDescription(getAccountName(uri));
		return info;
	}

	public static Uri getParentUri(Uri uri)
	{
		// This check runs only when Java assertions are enabled. Otherwise any scheme passes
		// through.
		assert "account".equals(uri.getScheme());
		
		Uri parentUri = null;
		
		List<String> parts = uri.getPathSegments();
		// A URI with at most one path segment is an account root and has no parent, so null is
		// returned.
		if (parts.size() <= 1)
		{
			parentUri = null;//account root
		}
		else
		{
			String uriS = uri.toString();
			
			if (uriS.endsWith("/"))
				uriS = uriS.substring(0, uriS.length() - 1);
			
			uriS = uriS.substring(0, uriS.lastIndexOf('/') + 1);
			
			parentUri = Uri.parse(uriS);
		}
		
		return parentUri;
	}

	/**
	 * Appends to the caller's list without clearing it, adding one AccountFileEntry with its icon
	 * for each stored account.
	 */
	public void listAccounts(ArrayList<FileListEntry> entries)
	{
		AccountStore as = new AccountStore(this.fileBrowser, ".accountSettings");
		ArrayList<BaseAccount> accounts = as.getAccounts();
		
		BaseAccount acc = null;
		
		for (int i=0, size = accounts.size(); i<size; i++)
		{
			acc = accounts.get(i);

			entries.add(new AccountFileEntry(acc, acc.getIcon(this.fileBrowser)));
		}
	}

	public boolean hasAccount(String uri)
	{
		return this.findAccount(uri) != null;
	}

	public void deleteAccount(BaseAccount account)
	{
		AccountStore store = 
			new AccountStore(this.fileBrowser, ".accountSettings");
		
		if (store.hasAccount(account))
			store.removeAccount(account);
		
		// save runs even when the account was not stored, which rewrites the store unchanged.
		store.save();		
	}

	public int getAccountType(Uri uri)
	{
		BaseAccount acc = findAccountByUri(uri);
		
		String type = acc == null ? 
				uri.getAuthority() : 
				acc.getType();
		
		return "net.box".equals(type) ? ACCOUNT_TYPE_BOX :
			    "dropbox".equals(type) ? ACCOUNT_TYPE_DROPBOX :				
			    "com.sugarsync".equals(type) ? ACCOUNT_TYPE_SUGARSYNC :
			    "com.skydrive".equals(type) ? ACCOUNT_TYPE_SKYDRIVE :
			    "com.google".equals(type) ? ACCOUNT_TYPE_GOOGLE :
			      ACCOUNT_TYPE_UNKNOWN;
	}

	public void cancelPendingRequest() 
	{
		// Nothing to cancel when no Google listing is running.
		this.methods.cancelRemoteDocsRequest();
	}
	
	public boolean isNonDropboxAccount(Uri folderUri)
	{
		BaseAccount acc = this.findAccountByUri(folderUri);
		// Returns false when no stored account matches, as well as for an account whose type is
		// "dropbox".
		return acc != null && !"dropbox".equals(acc.getType());
	} 

	public Object getAccount(Uri folderUri) 
	{
		return this.findAccountByUri(folderUri);
	}

	public boolean isSugarSyncFolder(Uri uri) 
	{
		String resourceId = SugarSyncUris.getResourceId(uri);		
		// True only for a resource id that begins with "folder". A null or empty id gives false.
		return resourceId != null && resourceId.length()>0 && resourceId.startsWith("folder");
	}
	
	public boolean isNotSkyDriveRoot(Uri uri) 
	{
		return this.methods.writeSupportedInSkyDriveFolder(uri);
	}

	public boolean isNotSharedWithMe(Uri uri) 
	{
		String id = OnlineDocsUtils.getFileId(uri);
		
		// The comparison ignores case, so "SHARED_WITH_ME" also counts as shared. A null id gives
		// false.
		return id != null && !"shared_with_me".equalsIgnoreCase(id);
	}

	/**
	 * Counts only the bytes actually returned by reads.
	 */
	static class CountingInputStream extends FilterInputStream
	{
		private long count;

		private CountingInputStream(InputStream in)
		{
			super(in);
			
			this.count = 0;
		}
		
		private long getCount()
		{
			return this.count;
		}

		@Override
		public boolean markSupported()
		{
			// Mark and reset are refused, so the count can never be wound back by re-reading.
			return false;
		}
		
		@Override
		public long skip(long n)
		{
			// skip never advances the stream and always returns 0, so no bytes can pass by without
			// being counted.
			assert false;
			return 0;
		}
		
		@Override
		public int read() throws IOException
		{
			int ret = super.read();
			// An end-of-stream result of -1 does not change the count.
			count = (ret >= 0) ? count + 1 : count;
			return ret;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException
		{
			int ret = super.read(b, off, len);
			// Only positive results are added. A read that returns 0 or -1 leaves the count
			// unchanged.
			count = (ret > 0) ? count + ret : count; 
			return ret;
		}

	}
	
	public static class AccountItem
	{
		public Drawable icon;
		public BaseAccount _account;
	}

	/**
	 * URIs that are not in the account scheme, and account types with no case below, are treated
	 * as folders. For example, an account URI of type DROPBOX returns true without any further
	 * test.
	 */
	public boolean isFolderUri(Uri uri) 
	{
		boolean res = true;
		
		if ("account".equals(uri.getScheme()))
		{
			int type = this.getAccountType(uri);
			
			switch (type)
			{
				case ACCOUNT_TYPE_SUGARSYNC:
				{
					res = this.isSugarSyncFolder(uri);
					break;
				}
				case ACCOUNT_TYPE_SKYDRIVE:
				{
					res = this.isNotSkyDriveRoot(uri);
					break;
				}
				case ACCOUNT_TYPE_GOOGLE:
				{
					res = this.isNotSharedWithMe(uri);
					break;
				}
			}
		}
		
		return res;
	}
	
	/**
	 * Holds an upload's arguments so that it can be started later with a chosen publish check, or
	 * cancelled.
	 */
	public static class PendingUpload
	{
		private final Activity activity;
		private final Uri uri;
		private final ExportCallback callback;
		private final File file;
		
		public PendingUpload(Activity activity, Uri uri, ExportCallback callback, File file)
		{
			super();
			this.activity = activity;
			this.uri = uri;
			this.callback = callback;
			this.file = file;
		}
		
		public void startUpload(boolean withCheck)
		{
			AccountFileHelper.uploadFile(activity, uri, callback, file, withCheck);
		}
		
		public void cancel()
		{
			// Cancelling only notifies the callback. No upload is started or stopped here.
			this.callback.onCancelled();
		}
	}
	
}
