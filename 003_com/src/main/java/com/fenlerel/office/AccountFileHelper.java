package com.fenlerel.office;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.box.androidlib.ResponseParsers.AccountTreeResponseParser;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveOperationException;
import com.fenlerel.boxnet.BoxNetFile;
import com.fenlerel.boxnet.BoxNetFolder;
import com.fenlerel.boxnet.BoxNetUtils;
import com.fenlerel.boxnet.exception.BoxNetException;
import com.fenlerel.gdrive.DownloadFileTask;
import com.fenlerel.gdrive.GoogleDriveClient;
import com.fenlerel.gdrive.GoogleDriveFile;
import com.fenlerel.office.exceptions.CanceledException;
import com.fenlerel.office.exceptions.InvalidTokenException;
import com.fenlerel.office.exceptions.Message;
import com.fenlerel.office.exceptions.NetworkException;
import com.fenlerel.office.filesList.AccountListEntry;
import com.fenlerel.office.filesList.FileListEntry;
import com.fenlerel.office.onlineDocs.AccountStore;
import com.fenlerel.office.onlineDocs.NoAccountException;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;
import com.fenlerel.office.onlineDocs.accounts.BoxNetAccount;
import com.fenlerel.office.onlineDocs.accounts.DropBoxAcc;
import com.fenlerel.office.onlineDocs.accounts.DropBoxFile;
import com.fenlerel.office.onlineDocs.accounts.GoogleAccount;
import com.fenlerel.office.onlineDocs.accounts.SkyDriveAccount;
import com.fenlerel.office.onlineDocs.accounts.SugarSyncAccount;
import com.fenlerel.skydrive.SkyDriveUploadTask;
import com.fenlerel.skydrive.SkyDriveUtils;
import com.fenlerel.sugarsync.SugarSyncAccountEntry;
import com.fenlerel.sugarsync.SugarSyncUploadTask;
import com.fenlerel.sugarsync.SugarSyncUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class AccountFileHelper
{	
	protected FileBrowser fileBrowser;
	protected WeakReference<GoogleDriveClient> cachedGoogleClient;
	
	AccountFileHelper(FileBrowser fileBrowser)
	{
		super();
		this.fileBrowser = fileBrowser;
	}
	
	private FileListEntry uploadBoxStream(BoxNetAccount acc, Uri uri, InputStream in, String filename, long size)
	{
		com.box.androidlib.b_2 boxApi = 
			com.box.androidlib.b_2.c("YOUR_BOX_API_KEY");
		try
		{
			// A negative size means the length is unknown. The stream is then counted so the
			// returned entry can still carry a real size.
			final InputStream inFinal = 
				(size<0) ? new CountingInputStream(in) : in;
			com.box.androidlib.ResponseParsers.b ret = boxApi.a(acc.getAuthToken(), "upload", inFinal, filename, BoxNetUtils.parseId(uri), null, null);
			
			if (! "upload_ok".equals(ret.F()))
				throw new BoxNetException(ret.F());
			
			// The cast holds because inFinal was wrapped under the same size<0 condition.
			size = (size<0)?((CountingInputStream)inFinal).getCount():size;
			
			final BoxNetFile file = new BoxNetFile(acc, uri, ret.G());
			file.setSize(size);
			return file;
		} 
		catch (FileNotFoundException e)
		{
			throw new RuntimeException(e);
		} 
		catch (MalformedURLException e)
		{
			throw new RuntimeException(e);
		} 
		catch (IOException e)
		{
			throw new NetworkException(e);
		}
	}

	private FileListEntry createBoxFolder(BoxNetAccount acc, Uri uri, String name) throws IOException
	{		
		final com.box.androidlib.b_2 boxApi = 
			com.box.androidlib.b_2.c("YOUR_BOX_API_KEY");
		
		final long id = BoxNetUtils.parseId(uri);
		
		final com.box.androidlib.ResponseParsers.c ret = 
			boxApi.a(acc.getAuthToken(), id, name, false);
		
		if (! "create_ok".equals(ret.F()))
			throw new BoxNetException(ret.F());
		
		return new BoxNetFolder(acc, uri, ret.E());
	}

	private FileListEntry uploadDropboxStream(
		DropBoxAcc acc,
		Uri uri, 
		InputStream in, 
		String filename, 
		String mime, 
		long size)	throws IOException
	{		
		if (acc == null)
			return null;
		if (uri == null)
			return null;
		if (in == null)
			return null;
		if (filename == null)
			return null;
		
		//strip uri from account part
		String uriS = uri.toString();
		String accS = acc.toString();
		// Cutting at length-1 keeps the account string's last character as the path's first. A uri
		// equal to the account string minus that character yields an empty path, which the check
		// below turns into "/".
		if (uriS.startsWith(accS) || uriS.equals( accS.substring(0, accS.length()-1) ))
			uriS = uriS.substring(accS.length()-1);
		else return null;
		
		if (! uriS.startsWith("/") )
			uriS = "/" + uriS;
		
		final InputStream inFinal = 
			(size<0) ? new CountingInputStream(in) : in;
		
		acc.setContext(this.fileBrowser);
		
		acc.uploadStream(uriS, filename, size, inFinal);
			
		size = (size<0)?((CountingInputStream)inFinal).getCount():size;
		
		final DropBoxFile retFile = new DropBoxFile(acc, this.fileBrowser);
			
		retFile.setName(filename);
		
		// Stored paths have no leading slash. For example, "/docs/" or "/docs" with "a.txt" both
		// become "docs/a.txt".
		String path = uriS.substring(1);
		if ( path.endsWith("/") )
			retFile.setPath(path + filename);
		else 
			retFile.setPath(path + "/" + filename);
		
		retFile.setSize(size);
		retFile.setIsDirectory(false);
		retFile.setDescription(" ");
		retFile.setMimeType(mime);
			
		return retFile;
	}

	private FileListEntry createDropboxFolder(
		DropBoxAcc acc,
		Uri uri,
		String name) throws Message, TimeoutException
	{
		// This cuts at the full account length, unlike upload and listing, which cut at length-1.
		// The leading slash is re-added below. For example, name "new" under "docs" gives
		// "/docs/new", stored as "docs/new".
		String pathS = uri.toString().substring(acc.toString().length());
		
		if (! pathS.startsWith("/"))
			pathS = "/" + pathS;
		
		if (! pathS.endsWith("/"))
			pathS += "/";
		
		pathS += name;
		
		acc.setContext(this.fileBrowser);
		
		acc.createFolder(pathS);
		
		DropBoxFile file = new DropBoxFile(acc, this.fileBrowser);
		file.setName(name);
		file.setPath(pathS.substring(1));
		file.setIsDirectory(true);
		file.setDescription(" ");
		
		return file; 
	}

	private FileListEntry getGoogleFile(
		GoogleAccount acc,
		Uri uri, 
		String name) throws IOException
	{		
		GoogleDriveClient client = acc.getClient(this.fileBrowser);
		// Retries after refreshing the token for as long as the token is rejected. The loop ends
		// only on success or on a different exception.
		while (true)
		{
			try
			{
				return client.createFolder(uri, name);
			}
			catch (InvalidTokenException e)
			{
				client.invalidateToken();
				client.connect();
			}
		}
	}

	private FileListEntry uploadGoogleStream(
		GoogleAccount acc, 
		InputStream in,
		String filename, 
		String mime,
		long size,
		long modTime,
		boolean withPublishCheck, 
		Uri refFileUri) 
	{
		try
		{
			GoogleDriveClient client = acc.getClient(this.fileBrowser);
			
			boolean resubmit = true;
			
			while (resubmit)
			{
				// Cleared on each pass, so only a token failure leads to another attempt.
				resubmit = false;
				
				try
				{
					com.google.api.a.a.a.a uploadedFile = 
						client.upload(
								in, 
								filename, 
								mime, 
								size, 
								modTime, 
								withPublishCheck, 
								GoogleDriveClient.getFileId(refFileUri) );
					if (uploadedFile != null)
						return new GoogleDriveFile(client, uploadedFile, refFileUri);
					return null;
				}
				catch (InvalidTokenException e)
				{
					client.invalidateToken();
					client.connect();
					
					// Retrying sends the same stream again, so it must support reset to a mark at
					// its start. Otherwise reset throws and the failure surfaces through the
					// wrapping below.
					in.reset();
					
					resubmit = true;
				}
			}
			
			return null;
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{			
			throw new RuntimeException(e);
		}
	}

	private FileListEntry uploadSkyDriveStream(SkyDriveAccount acc, Uri uri, InputStream in, String filename) 
	{
		try
		{
			return acc.uploadFile(in, uri, filename, this.fileBrowser);
		}
		catch (CanceledException e)
		{
			throw new RuntimeException(e);
		}
		catch (LiveAuthException e)
		{
			throw new RuntimeException(e);
		}
		catch (LiveOperationException e)
		{
			throw new RuntimeException(e);
		}
	}

	private FileListEntry getSkyDriveFile(
		SkyDriveAccount acc, 
		Uri uri, 
		String name) throws LiveAuthException, LiveOperationException, CanceledException
	{
		return acc.createFolder(name, uri, this.fileBrowser);
	}

	private FileListEntry uploadSugarSyncStream(SugarSyncAccount acc, Uri uri, InputStream in, String filename, String mime, long size) 
	{
		try
		{
			return acc.saveFile(in, uri, filename, mime, size, this.fileBrowser);
		}
		catch (IOException e)
		{
			throw new NetworkException(e);
		} 
		catch (SAXException e)
		{
			throw new NetworkException(e);
		} 
		catch (ParserConfigurationException e)
		{
			throw new NetworkException(e);
		}
	}

	private FileListEntry getSugarSyncFile(
		SugarSyncAccount acc, 
		Uri uri, 
		String name) throws CanceledException, IOException
	{
		FileListEntry accFolder = acc.createFolder(name, uri, this.fileBrowser);
		
		return accFolder;
	}
	
	public static void uploadFile(
		Activity activity, 
		Uri accUri,
		ExportCallback callback, 
		File loc,
		boolean withPublishCheck)
	{
		BaseAccount acc = 
			new AccountStore(activity, ".accountSettings")
			.findAccountByUri(accUri);
		
		String type = acc.getType();
		
		// Dispatch is by stored account type. Other types start no upload and never call the
		// callback.
		if ("net.box".equals(type))
			uploadBoxFile((BoxNetAccount) acc, activity, accUri, callback, loc);
		else if ("dropbox".equals(type))
			uploadDropboxFile((DropBoxAcc) acc, activity, accUri, callback, loc);
		else if ("com.google".equals(type))
			uploadGoogleFile(activity, (GoogleAccount) acc, accUri, callback, loc, withPublishCheck);
		else if ("com.sugarsync".equals(type))
			uploadSugarSyncFile((SugarSyncAccount) acc, activity, accUri, callback, loc);
		else if ("com.skydrive".equals(type))
			uploadSkyDriveFile((SkyDriveAccount) acc, activity, accUri, callback, loc);
	}
	
	private static void uploadGoogleFile(
		Activity activity, 
		GoogleAccount acc,
		Uri uri, 
		ExportCallback callback, 
		File loc,
		boolean withPublishCheck)
	{
		DownloadFileTask task = 
			new DownloadFileTask(activity, acc, callback, uri, withPublishCheck);
		task.execute(loc);
	}
	
	private static void uploadBoxFile(
		final BoxNetAccount acc, 
		final Activity activity, 
		final Uri uri, 
		final ExportCallback callback, 
		final File loc)
	{
		final long fileSize = loc.length();
		
		final StorageSpaceDialog progress = new StorageSpaceDialog(activity);
		progress.setTitle(AppResources.AppStrings.upload_title);
		progress.setMessageResId(AppResources.AppStrings.upload_message);
		progress.setCancelable(true);
		progress.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				if (callback != null)
					callback.onCancel();
			}
		});
		progress.setMaxSize(fileSize);
		progress.show();
		
		com.box.androidlib.a_2 boxApi = 
			com.box.androidlib.a_2.b("YOUR_BOX_API_KEY");
		
		String filename = BoxNetUtils.getNameFromUri(uri);
		
		long folder = BoxNetUtils.parseId(AccountFileHelper.getParentUri(uri));
		
		boxApi.a(
			acc.getAuthToken(), 
			"upload", 
			loc, 
			filename, 
			folder, 
			new com.box.androidlib.c.c()
			{
				@Override
				public void a(IOException e)
				{
					// Each callback acts only while the dialog is showing. The first result
					// dismisses it, and a result arriving after the user cancelled is dropped. The
					// caller therefore hears exactly one of cancel, error or success.
					if (progress.isShowing())
					{
						progress.dismiss();
						
						if (callback != null)
							callback.onError(new NetworkException(e));
					}
				}
				
				@Override
			    public void a(MalformedURLException e)
				{
					if (progress.isShowing())
					{
						progress.dismiss();
						
						if (callback != null)
							callback.onError(e);
					}
				}
				
				@Override
			    public void a(FileNotFoundException e)
				{
					if (progress.isShowing())
					{
						progress.dismiss();
						
						if (callback != null)
							callback.onError(e);
					}
				}
				
				@Override
			    public void a(com.box.androidlib.a.a respObj, String respString)
				{
					if (progress.isShowing())
					{
						progress.dismiss();
						
						if (callback != null)
						{
							if ("upload_ok".equals(respString))
								callback.onSuccess(uri.toString());
							else
								callback.onError(new BoxNetException(respString));
						}
					}
				}

				@Override
				public void l(long total)
				{
					if (progress.isShowing())
					{
						// Progress is capped at the file size so the reported value never exceeds
						// the dialog's maximum.
						progress.setSizes(Math.min(fileSize, total), fileSize);
					}
				}
				
			});
	}
	
	private static void uploadDropboxFile(DropBoxAcc acc, Activity activity, Uri uri, ExportCallback callback, File loc)
	{
		if (acc != null && loc != null)
		{
			acc.upload(activity, uri, callback, loc);
		}
		else
		{
			// A missing account or file is reported as a cancel.
			if (callback != null) callback.onCancel();
		}
	}
	
	private static void uploadSkyDriveFile(final SkyDriveAccount acc, Activity activity, Uri uri, ExportCallback callback, File loc)
	{
		(new SkyDriveUploadTask(activity, callback, acc, uri)).execute(loc);
	}
	
	private static void uploadSugarSyncFile(SugarSyncAccount acc, Activity activity, Uri uri, ExportCallback callback, File loc)
	{
		(new SugarSyncUploadTask(activity, acc, callback, uri)).execute(loc);
	}
	
	private FileListEntry[] listBoxFiles(
		BoxNetAccount acc, 
		Uri uri, 
		TaskCallback callback)
	{
		com.box.androidlib.b_2 boxApi = 
			com.box.androidlib.b_2.c("YOUR_BOX_API_KEY");
		
		FileListEntry[] entries = null;
		
		try {
			long folder = BoxNetUtils.parseId(uri);
			
			final AccountTreeResponseParser ret = 
				boxApi.a(acc.getAuthToken(), folder,
					new String[] { "onelevel" });
			
			if ("listing_ok".equals(ret.F()))
			{
				com.box.androidlib.a.b accFolder = ret.E();
				int size = 0;
				
				List<com.box.androidlib.a.b> folders = accFolder.A();
				List<com.box.androidlib.a.a> files = accFolder.z();
				
				if (folders != null)
					size += folders.size();
				
				if (files != null)
					size += files.size();
				
				// Sized for folders plus files. Folders fill the array first, then files, so the
				// index never passes size.
				entries = new FileListEntry[size];
				
				int i = 0;
				
				if (folders != null)
					for (com.box.androidlib.a.b bFolder : folders)
						entries[i++] = new BoxNetFolder(acc, uri, bFolder);
				
				if (files != null)
					for (com.box.androidlib.a.a bFile : files)
						entries[i++] = new BoxNetFile(acc, uri, bFile);
			}
			else
				callback.onFailure(new BoxNetException(ret.F()));
		}
		catch (IOException e) {
			callback.onFailure(new NetworkException(e));
		}
		
		return entries;
	}
	
	private FileListEntry[] listDropboxFiles(
		DropBoxAcc acc, 
		Uri uri, 
		TaskCallback callback)
	{
		FileListEntry[] entries = null;
		
		try
		{
			if (acc != null)
			{
				acc.setContext(fileBrowser);
				String uriS = uri.toString().substring(acc.toString().length() - 1);
				
				if (! uriS.startsWith("/") )
					uriS =  "/" + uriS;
				
				entries = acc.listFiles(uriS, callback);
			}
		} 
		catch (Throwable e)
		{
		}
		
		return entries;
	}
	
	private FileListEntry[] listGoogleFiles(
		GoogleAccount acc, 
		Uri uri, 
		TaskCallback callback)
	{
		ArrayList<FileListEntry> list = new ArrayList<FileListEntry>();
		
		FileListEntry[] result = null;
		
		try
		{
			GoogleDriveClient client = acc.getClient(this.fileBrowser);
			
			// keep only a weak reference to the client, so a pending request can be cancelled
			synchronized (this)
			{
				if (cachedGoogleClient != null && cachedGoogleClient.get() != client)
				{
					// a different client is simply replaced
				}
				cachedGoogleClient = new WeakReference<GoogleDriveClient>(client);
			}
			
			boolean repeatOnFail = true;
			while (repeatOnFail)
			{
				repeatOnFail = false;
				
				// Checked before each attempt and again after the listing returns. Cancellation
				// yields null, while a failure still yields an empty array.
				if (callback.isCancelled())
					return null;
				
				try
				{
					List<com.google.api.a.a.a.a> filesList = client.listFiles(uri, callback);
					
					if (callback.isCancelled())
						return null;
					
					for (com.google.api.a.a.a.a file : filesList)
						list.add(new GoogleDriveFile(client, file, uri));
					
					break;
				}
				catch (InvalidTokenException e)
				{
					client.invalidateToken();
					client.connect();
					
					repeatOnFail = true;
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			callback.onFailure(new NetworkException(e));
		}
		catch (Throwable e)
		{
			callback.onFailure(e);
		}
		finally
		{
			// Cleared on every exit so a later cancel does not reach a client that is no longer
			// listing.
			cachedGoogleClient = null;
		}
		
		result = new FileListEntry[list.size()];
		list.toArray(result);
		
		return result;
	}
	
	private FileListEntry[] listSkyDriveFiles(
		SkyDriveAccount acc, 
		Uri uri, 
		TaskCallback callback,
		boolean writableOnly)
	{
		FileListEntry[] entries = null;
		
		try {
			entries = acc.listFiles(uri, callback, this.fileBrowser, writableOnly);
		}
		catch (Throwable e) {
			callback.onFailure(e);
		}
		
		return entries;
	}
	
	private FileListEntry[] listSugarSyncFiles(
		SugarSyncAccount acc, 
		Uri uri, 
		TaskCallback callback)
	{
		SugarSyncAccountEntry[] entries = null;
		
		try {
			entries = acc.listChildren(fileBrowser, uri, callback);
		}
		catch (IOException e) {
			callback.onFailure(new NetworkException(e));
		}
		catch (Throwable e) {
			callback.onFailure(e);
		}
		
		return entries;
	}
	
	public static AccountFileHelper create(FileBrowser fileBrowser)
	{
		return new AccountFileHelper(fileBrowser);
	}

	/**
	 * Strips the service prefix and one leading slash. The first segment is the account name, and
	 * the remainder, keeping its leading slash, is the path. For example, "name/docs/a" gives
	 * account "name" and path "/docs/a". "name/" gives account "name" with no path (root), and
	 * "name" gives the account alone.
	 */
	public static AccountLocation parseAccountUri(
		Uri uri,
		int type)
	{
		AccountLocation accLoc = new AccountLocation();
		accLoc.setRemote(true);
		
		String path = null;
		
		if (type == AccountFileHelper.ACCOUNT_TYPE_BOX)
		{
			path = BoxNetUtils.toBoxPath(uri);
			
			if (path.startsWith("box://"))
				path = path.substring("box://".length());
		}
		else if (type == AccountFileHelper.ACCOUNT_TYPE_SUGARSYNC)
		{
			path = SugarSyncUtils.toSugarSyncPath(uri);
			
			if (path.startsWith(SugarSyncUtils.SCHEME_PREFIX))
				path = path.substring(SugarSyncUtils.SCHEME_PREFIX.length());
		}
		else if (type == AccountFileHelper.ACCOUNT_TYPE_SKYDRIVE)
		{
			path = SkyDriveUtils.toSkyDrivePath(uri);
			
			if (path.startsWith("skydrive://"))
				path = path.substring("skydrive://".length());
		}
		else if (type == AccountFileHelper.ACCOUNT_TYPE_UNKNOWN || type == AccountFileHelper.ACCOUNT_TYPE_GOOGLE)
		{
			path = GoogleDriveClient.toDrivePath(uri);
			
			if (path.startsWith("gdrive://"))
				path = path.substring("gdrive://".length());
		}
		else
		{
			path = uri.getPath(); 
		}
		
		if (path.startsWith("/"))
			path = path.substring(1);
		
		int slashPos = path.indexOf('/');
		
		if (slashPos>0)
		{
			accLoc.setAccountName(path.substring(0, slashPos));
			
			path = path.substring(slashPos);
			
			// A doubled slash after the account name is collapsed once.
			if (path.startsWith("//"))
				path = path.substring(1);
			
			// A lone "/" is the account root, so the path stays unset.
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
	
	private void updateAccount(BaseAccount acc)
	{
		AccountStore store = new AccountStore(this.fileBrowser, ".accountSettings");
		
		// Toggles membership: an existing account is removed, any other is added, and the browser
		// is then reloaded.
		if (store.contains(acc))
			store.remove(acc);
		else
			store.add(acc);
		
		this.fileBrowser.reload();
	}
	
	private BaseAccount findAccount(String uri)
	{
		AccountStore store = new AccountStore(this.fileBrowser, ".accountSettings");
		return store.findAccountByPrefix(uri);		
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
				// getFile creates the folder; a failure is reported only through onError, and
				// onFinished is then not called.
				accountHelper.getFile(this.uri, _account, _name);
			}
			catch (Throwable e)
			{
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
				// Clearing the helper makes a second run() return at once.
				accountHelper = null;
			}
		}
	}
	
	public static final int ACCOUNT_TYPE_UNKNOWN = 0, 
	                        ACCOUNT_TYPE_BOX = 1, 
	                        ACCOUNT_TYPE_DROPBOX = 2, 
	                        ACCOUNT_TYPE_SUGARSYNC = 3, 
	                        ACCOUNT_TYPE_SKYDRIVE = 4, 
	                        ACCOUNT_TYPE_GOOGLE = 5;		
	
	public int requiresTokenRefresh(Object acc) 
	{
		// || binds tighter than ?:, so 1 is returned for either SugarSync or Google and 0
		// otherwise.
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
		// Callers must log in before calling; an account still requiring login is rejected.
		if (accountToLoadFrom.requiresLogin())
			throw new AssertionError();
		
		FileListEntry file = null;
		String type = accountToLoadFrom.getType();
		
		// For every account type this creates a folder called name under uri and returns its
		// entry.
		if ("net.box".equals(type))
		{
			file = this.createBoxFolder((BoxNetAccount) accountToLoadFrom, uri, name);
		}
		else if ("dropbox".equals(type))
		{
			file = this.createDropboxFolder((DropBoxAcc) accountToLoadFrom, uri, name);
		}
		else if ("com.sugarsync".equals(type))
		{
			file = this.getSugarSyncFile((SugarSyncAccount) accountToLoadFrom, uri, name);
		}
		else if ("com.skydrive".equals(type))
		{
			file = this.getSkyDriveFile((SkyDriveAccount) accountToLoadFrom, uri, name);
		}
		else if ("com.google".equals(type))
		{
			file = this.getGoogleFile((GoogleAccount) accountToLoadFrom, uri, name);
		}
		else
			throw new AssertionError(); 
		
		return file;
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
		FileListEntry retFile = null;
		
		// A null account uploads nothing and returns null.
		if (acc == null)
			retFile = null;
		else if (acc instanceof GoogleAccount)
			retFile = this.uploadGoogleStream((GoogleAccount)acc, in, filename, mime, size, modTime, withPublishCheck, uri);
		else if (acc instanceof DropBoxAcc)
			retFile = this.uploadDropboxStream((DropBoxAcc)acc, uri, in, filename, mime, modTime);
		else if (acc instanceof BoxNetAccount)
			retFile = this.uploadBoxStream((BoxNetAccount)acc, uri, in, filename, modTime);
		else if (acc instanceof SugarSyncAccount)
			retFile = this.uploadSugarSyncStream((SugarSyncAccount) acc, uri, in, filename, mime, modTime);
		else if (acc instanceof SkyDriveAccount)
			retFile = this.uploadSkyDriveStream((SkyDriveAccount) acc, uri, in, filename);
		else
			assert false;
		
		return retFile;		
	}

	/**
	 * loads the file asynchronously
	 * */
	public void getFileAsync(
		Uri uri,
		String name,
		LoadListener listener) 
	{
		BaseAccount acc = this.findAccountByUri(uri);
		
		// With no matching account nothing starts, and the listener is never called.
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
		BaseAccount acc = this.findAccountByUri(uri);
		
		FileListEntry[] entries = null;
		
		// A missing account throws, whereas an unrecognised account type returns null.
		if (acc == null)
			throw new NoAccountException();
		else
		{
			String type = acc.getType();
			
			if ("net.box".equals(type))
			{
				entries = this.listBoxFiles((BoxNetAccount) acc, uri, callback);
			}
			else if ("dropbox".equals(type))
			{
				entries = this.listDropboxFiles((DropBoxAcc) acc, uri, callback);
			}
			else if ("com.google".equals(type))
			{
				entries = this.listGoogleFiles((GoogleAccount) acc, uri, callback);
			}
			else if ("com.sugarsync".equals(type))
			{
				entries = this.listSugarSyncFiles((SugarSyncAccount) acc, uri, callback);
			}
			else if ("com.skydrive".equals(type))
			{
				entries = this.listSkyDriveFiles((SkyDriveAccount) acc, uri, callback, writableOnly);
			}
			else
				entries = null; 
		}
		
		return entries;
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
			accountPath = GoogleDriveClient.toDrivePath(uri);
		else
			if (host.equals("net.box"))
				accountPath = BoxNetUtils.toBoxPath(uri);
			else 
				if (host.equals("dropbox"))
				{
					String path = uri.getPath();
					accountPath = "dropbox://" + (path.endsWith("/") ? path.substring(0, path.length()-1) : path);
				}
				else if (host.equals("com.sugarsync"))
				{
					accountPath = SugarSyncUtils.toSugarSyncPath(uri);
				}
				else if (host.equals("com.skydrive"))
				{
					accountPath = SkyDriveUtils.toSkyDrivePath(uri);
				}
				else
					accountPath = uri.toString();
		
		return accountPath;
	}

	public static String getAccountName(Uri uri)
	{
		String host = uri.getAuthority();
		if ("net.box".equals(host))
			return BoxNetUtils.getNameFromUri(uri);
		else if ("com.sugarsync".equals(host))
			return SugarSyncUtils.getNameFromUri(uri);
		else if ("com.skydrive".equals(host))
			return SkyDriveUtils.getNameFromUri(uri);
		else if ("com.google".equals(host))
			return GoogleDriveClient.getNameFromUri(uri);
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
		// Checked only when assertions are enabled.
		assert "account".equals(uri.getScheme());
		
		Uri parentUri = null;
		
		List<String> parts = uri.getPathSegments();
		// Zero or one path segment means the account root, which has no parent.
		if (parts.size() <= 1)
		{
			parentUri = null;//account root
		}
		else
		{
			String uriS = uri.toString();
			
			if (uriS.endsWith("/"))
				uriS = uriS.substring(0, uriS.length() - 1);
			
			// The cut keeps the trailing slash. For example, ".../name/docs/a.txt" and
			// ".../name/docs/a.txt/" both give ".../name/docs/".
			uriS = uriS.substring(0, uriS.lastIndexOf('/') + 1);
			
			parentUri = Uri.parse(uriS);
		}
		
		return parentUri;
	}

	public void listAccounts(ArrayList<FileListEntry> entries)
	{
		AccountStore as = new AccountStore(this.fileBrowser, ".accountSettings");
		ArrayList<BaseAccount> accounts = as.getAccounts();
		
		BaseAccount acc = null;
		
		for (int i=0, size = accounts.size(); i<size; i++)
		{
			acc = accounts.get(i);

			// Appends to entries without clearing them first.
			entries.add(new AccountListEntry(acc, acc.getIcon(this.fileBrowser)));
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
		
		if (store.contains(account))
			store.remove(account);
		
		// Saves even when the account was not stored.
		store.save();		
	}

	public int getAccountType(Uri uri)
	{
		BaseAccount acc = findAccountByUri(uri);
		
		// With no stored account, the uri authority decides the type.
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
		GoogleDriveClient client = null;
		
		// Only the reference is read under the lock. cancel is called outside it, so it never runs
		// while holding this helper's monitor.
		synchronized (this)
		{
			if (this.cachedGoogleClient != null)
				client = this.cachedGoogleClient.get();
		}
		
		// Nothing to cancel when no Google listing is running or the client has been collected.
		if (client != null)
			client.cancel();
	}
	
	public boolean isNonDropboxAccount(Uri folderUri)
	{
		BaseAccount acc = this.findAccountByUri(folderUri);
		return acc != null && !"dropbox".equals(acc.getType());
	} 

	public Object getAccount(Uri folderUri) 
	{
		return this.findAccountByUri(folderUri);
	}

	public boolean isSugarSyncFolder(Uri uri) 
	{
		String resourceId = SugarSyncUtils.getResourceId(uri);		
		return resourceId != null && resourceId.length()>0 && resourceId.startsWith("folder");
	}
	
	public boolean isNotSkyDriveRoot(Uri uri) 
	{
		return SkyDriveUtils.isRoot(uri) ? false : true;
	}

	public boolean isNotSharedWithMe(Uri uri) 
	{
		String id = GoogleDriveClient.getFileId(uri);
		
		// The match is case-insensitive, and a null id counts as not a folder.
		return id != null && !"shared_with_me".equalsIgnoreCase(id);
	}

	/**
	 * Wraps an upload stream whose length is unknown so the number of bytes actually consumed can
	 * be read back once the upload returns. Only bytes returned by read are counted.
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
			// Reports no mark/reset support, so callers cannot rewind and count the same bytes
			// twice.
			return false;
		}
		
		@Override
		public long skip(long n)
		{
			// Skipped bytes would not be counted, so skipping is refused and nothing is skipped.
			assert false;
			return 0;
		}
		
		@Override
		public int read() throws IOException
		{
			int ret = super.read();
			// End of stream (-1) leaves the count unchanged.
			count = (ret >= 0) ? count + 1 : count;
			return ret;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException
		{
			int ret = super.read(b, off, len);
			// Only positive results are added, so -1 and 0 leave the count alone. For example,
			// reads of 4096, 4096 and 100 followed by -1 give a count of 8292.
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
	 * Non-account uris and Box, Dropbox or unknown accounts always count as folders.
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
	 * Keeps the upload arguments so the upload can be started later with the publish check chosen
	 * then.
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
			// Requires a non-null callback.
			this.callback.onCancel();
		}
	}
	
}
