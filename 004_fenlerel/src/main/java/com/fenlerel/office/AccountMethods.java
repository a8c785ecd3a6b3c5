/*
 * Provides the account operations for five cloud storage types ("net.box", "dropbox",
 * "com.sugarsync", "com.skydrive", "com.google"): listing folders, uploading streams or files,
 * creating folders, moving and copying Box items, and deciding whether a folder accepts writes.
 * Accounts live in an AccountStore over the ".accountSettings" file and are looked up by the
 * string form of a URI. Each public operation then branches on the account's type string or Java
 * class to a per-provider helper. Expired credentials are handled by retry loops: Google clears
 * and reconnects its client, Box saves the refreshed account and tries again. The gDriveRef field
 * is shared under the instance lock between enumGoogleFiles and cancelRemoteDocsRequest, so a
 * Google listing in progress can be cancelled.
 */
package com.fenlerel.office;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;

import com.box.boxandroidlibv2.dao.BoxAndroidFile;
import com.box.boxandroidlibv2.dao.BoxAndroidFolder;
import com.box.boxjavalibv2.dao.BoxResourceType;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveOperationException;
import com.fenlerel.boxnet.BoxNetAuth;
import com.fenlerel.boxnet.BoxNetFile;
import com.fenlerel.boxnet.BoxNetFolder;
import com.fenlerel.boxnet.exception.BoxNetException;
import com.fenlerel.boxnet.BoxNetUploadTask;
import com.fenlerel.dropbox.DropBoxManager;
import com.fenlerel.gdrive.GoogleDriveClient;
import com.fenlerel.gdrive.GoogleDriveFile;
import com.fenlerel.gdrive.GoogleDriveUploadTask;
import com.fenlerel.office.exceptions.CanceledException;
import com.fenlerel.office.exceptions.InvalidTokenException;
import com.fenlerel.office.exceptions.Message;
import com.fenlerel.office.exceptions.NetworkException;
import com.fenlerel.office.filesList.AccountFileEntry;
import com.fenlerel.office.filesList.FileCallbacks;
import com.fenlerel.office.onlineDocs.CreateAccountDialog;
import com.fenlerel.office.onlineDocs.NoAccountException;
import com.fenlerel.office.onlineDocs.OnlineDocsUtils;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;
import com.fenlerel.office.onlineDocs.accounts.BoxNetAccountV2;
import com.fenlerel.office.onlineDocs.accounts.DropBoxAcc;
import com.fenlerel.office.onlineDocs.accounts.DropBoxFile;
import com.fenlerel.office.onlineDocs.accounts.GoogleAccount;
import com.fenlerel.office.onlineDocs.accounts.SkyDriveAccount;
import com.fenlerel.office.onlineDocs.accounts.SugarSyncAccount;
import com.fenlerel.office.onlineDocs.AccountStore;
import com.fenlerel.skydrive.SkyDriveUploadTask;
import com.fenlerel.skydrive.SkyDriveUtils;
import com.fenlerel.sugarsync.SugarSyncUploadTask;
import com.fenlerel.sugarsync.SugarSyncUris;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Instances come only from create or the package-private constructor, and every operation draws
 * its Context or Activity from the given ActivityHost.
 */
public class AccountMethods implements AccountOperations
{
	/**
	 * Supplies the Context for every AccountStore, the Activity for Box reauthentication, and is
	 * handed on to the provider calls.
	 */
	protected ActivityHost					contextProvider;
	/**
	 * Weak, so holding it does not keep a finished Google client reachable; it is set while
	 * enumGoogleFiles runs and cleared when it exits.
	 */
	protected WeakReference<GoogleDriveClient> gDriveRef;

	/* package */ AccountMethods(ActivityHost provider)
	{
		contextProvider = provider;
	}
	
	public int getNumberOfAddedAccounts()
	{
		// A fresh store is built on each call, so the count reflects what is stored at that
		// moment.
		AccountStore accountStore = new AccountStore(contextProvider.getContext(), AccountMethods.ACCOUNT_STORE_FILE_NAME);
		return accountStore.getAccountCount();
	}

	public void handleAddAcount(BaseAccount acc)
	{
		saveAccount(acc);
	}

	private void saveAccount(BaseAccount acc)
	{
		// An account that is already stored is moved to the end rather than added a second time,
		// so repeated adds leave one entry.
		AccountStore accountStore = new AccountStore(contextProvider.getContext(), AccountMethods.ACCOUNT_STORE_FILE_NAME);
		if (accountStore.hasAccount(acc))
			accountStore.moveAccountToEnd(acc);
		else
			accountStore.addAccount(acc);

		((DropboxHost) contextProvider.getContext()).reload();
	}

    @Override
    public void save(BaseAccount acc)
    {
    	// Delegates to the static form with the host's current context.
    	persistAccount(contextProvider.getContext(), acc);
    }

	static final String ACCOUNT_STORE_FILE_NAME = ".accountSettings";
	/**
	 * Static, so the anonymous callback in uploadBoxNetFile can call it. An account already in the
	 * store is moved to the end before the store is written; an account not found is not added
	 * here.
	 */
	static void persistAccount(Context context, BaseAccount acc)
	{
        AccountStore accountStore = new AccountStore(context, ACCOUNT_STORE_FILE_NAME);
        if (accountStore.hasAccount(acc))
        	accountStore.moveAccountToEnd(acc);
        accountStore.save();
	}

    /**
     * Maps the type string to the code that writeSupported switches on: 1 Box, 2 Dropbox, 3
     * SugarSync, 4 SkyDrive, 5 Google, 0 anything else. With no stored match the URI authority
     * stands in for the type, so a URI whose authority is "dropbox" yields 2.
     */
    public int getAccountType(Uri uri)
    {
    	String type;
    	
    	BaseAccount acc = findAccountByUri(uri);
    	if (acc == null)
    	{
    		type = uri.getAuthority();
    	}
    	else
    	{
    		type = acc.getType();
    	}
    	
    	if ("net.box".equals(type))
    		return 1;
    	if ("dropbox".equals(type))
    		return 2;
    	if ("com.sugarsync".equals(type))
    		return 3;
    	if ("com.skydrive".equals(type))
    		return 4;
    	if ("com.google".equals(type))
    		return 5;
    	
    	return 0;
    }

    /**
     * Throws NoAccountException to the caller when no account matches. Listing errors go to the
     * listener instead, and null is returned in that case. An IOException is reported as
     * NetworkException, and any other Throwable is forwarded as it is.
     */
    public FileCallbacks[] enumAccount(Uri uri, AccountOperations.AccountListener l, boolean showHidden)
    {
		FileCallbacks[] result = null;

		BaseAccount acc = findAccountByUri(uri);
		if (acc == null)
			throw new NoAccountException();

		String type = acc.getType();
		boolean networkError = false;
		try
		{
			if ("net.box".equals(type))
			{
				result = enumBoxNetFiles((BoxNetAccountV2) acc, uri, l);
			}
			else if ("dropbox".equals(type))
			{
				// Set only for Dropbox, whose helper swallows its own errors and returns null.
				networkError = true;
				result = enumDropBoxFiles((DropBoxAcc) acc, uri, l);
			}
			else if ("com.google".equals(type))
			{
				result = enumGoogleFiles((GoogleAccount) acc, uri, l);
			}
			else if ("com.sugarsync".equals(type))
			{
				result = enumSugarSyncFiles((SugarSyncAccount) acc, uri, l);
			}
			else if ("com.skydrive".equals(type))
			{
				result = enumSkyDriveFiles((SkyDriveAccount) acc, uri, l, showHidden);
			}

			// A null result is reported as an unknown error, which also covers a type matching
			// none of the branches. For Dropbox this happens only when the context is not an
			// Activity.
			if (result == null && (!networkError || !(contextProvider.getContext() instanceof Activity)))
			{
				l.onError(new Message(contextProvider.getContext().getString(AppResources.StringIds.unknown_error), false, false));
			}
		}
		catch(IOException e)
		{
			l.onError(new NetworkException(e));
		}
		catch(Throwable e)
		{
			l.onError(e);
		}
		
		return result;
	}
    
    /**
     * False both for Dropbox accounts and for URIs with no stored account.
     */
    public boolean mustShowProgressDlg(Uri uri)
	{
    	BaseAccount acc = findAccountByUri(uri);
		return (acc != null && !"dropbox".equals(acc.getType()));
	} 
    
    /**
     * Retries with no limit, so it ends only on success or on an error it does not retry. A
     * TOKEN_REFRESHED status saves the account and lists again. AuthFatalFailureException
     * reauthenticates through the host Activity, saves, and lists again. All other errors are
     * wrapped in RuntimeException, which enumAccount forwards to the listener.
     */
    private FileCallbacks[] enumBoxNetFiles(BoxNetAccountV2 acc, Uri uri, AccountOperations.AccountListener l)
    {
		FileCallbacks[] result = null;
    	
    	BoxNetAuth client = acc.getClient();
    	boolean repeat = true;
    	while(repeat)
    	{
    		repeat = false;
    		
    		try
    		{
    			result = client.listFiles(uri, l);
    		}
    		catch (BoxNetException e)
    		{
				if (e.getStatus().equals(BoxNetException.Status.TOKEN_REFRESHED))
				{
					// The refreshed token must be written before the retry, or it would be lost
					// once this call returns.
					save(acc);
					
					repeat = true;
				}
				else
				{
					throw new RuntimeException(e);
				}
    		}
			catch (AuthFatalFailureException e) 
			{
				client.reauthenticate(contextProvider.getActivity());							
				save(acc);
				
				repeat = true;
			}
			catch (Throwable e) 
			{
				throw new RuntimeException(e);
			}
    	}
    	
    	return result;
    }
    
    /**
     * Connects and then lists. Any Throwable is swallowed and leaves the result null, which
     * enumAccount then handles through its Dropbox rule.
     */
    private FileCallbacks[] enumDropBoxFiles(DropBoxAcc acc, Uri uri, AccountOperations.AccountListener l)
    {
		FileCallbacks[] result = null;		
		
        if (acc != null)
        {
        	try
			{
				acc.connect2(contextProvider, this);
					
				// Cuts the URI at one character less than the account string's length. If
				// acc.toString() has 20 characters, the path starts at index 19, and a leading "/"
				// is added when that character is not one.
				String path = uri.toString().substring(acc.toString().length()-1);
				
				if (!path.startsWith("/"))
					path = "/".concat(path);						
					
				result = acc.listFiles(path, l);
			} 
        	catch (Throwable e)
        	{}			        	
        }

		return result;
    }
    
    /**
     * Records the client in gDriveRef so cancelRemoteDocsRequest can call cancelAuth on it.
     * Cancellation is checked before and after each listing attempt and returns null.
     * InvalidTokenException clears the token, reconnects and retries. Other IOExceptions reach
     * enumAccount, which reports them as NetworkException.
     */
    private FileCallbacks[] enumGoogleFiles(GoogleAccount acc, Uri uri, AccountOperations.AccountListener l) throws IOException
    {
    	ArrayList<FileCallbacks> files = new ArrayList<FileCallbacks>();
    	
    	try
    	{
	    	GoogleDriveClient client = acc.gDrive(contextProvider);
	    	
	    	synchronized (this) 
	    	{
				// a client that is still registered is simply replaced
				if (gDriveRef != null && gDriveRef.get() != client)
				{
				}
					
				gDriveRef = new WeakReference<GoogleDriveClient>(client);
			}
	    	
			List<com.google.api.services.drive.model.File> gFiles = null;
			boolean repeat = true;
			
			while (repeat)
			{
				repeat = false;
				
				if (l.isCancelled())
					return null;
				
				try
				{
					gFiles = client.listFiles(uri, l);
				}
				catch(InvalidTokenException e)
				{
					client.clearToken();
					client.connect();
					repeat = true;
				}

				if (l.isCancelled())
					return null;
			}
			
			// Runs only after a listing returned without InvalidTokenException; each Drive file is
			// wrapped together with the client and the folder URI it was listed under.
			for (com.google.api.services.drive.model.File gFile : gFiles)
			{
				files.add(new GoogleDriveFile(client, gFile, uri));
			}
    	}
    	finally
    	{
    		// Runs on every exit, including the cancelled returns and exceptions, so a later
    		// cancel cannot reach this client.
    		gDriveRef = null;
    	}
    	
    	return files.toArray(new FileCallbacks[files.size()]);
    }
    
    private FileCallbacks[] enumSugarSyncFiles(SugarSyncAccount acc, Uri uri, AccountOperations.AccountListener l)
    {
		return acc.listFiles(contextProvider, uri, l);
    }
    
    private FileCallbacks[] enumSkyDriveFiles(SkyDriveAccount acc, Uri uri, AccountOperations.AccountListener l, boolean showHidden)
    {
		return acc.listFiles(uri, l, contextProvider, showHidden);
    }

    
	/**
	 * Appends one entry per stored account, in store order, each with its icon; the list passed in
	 * is not cleared first.
	 */
	public void enumAccounts(ArrayList<FileCallbacks> list)
	{
		AccountStore accountStore = new AccountStore(contextProvider.getContext(), AccountMethods.ACCOUNT_STORE_FILE_NAME);
		ArrayList<BaseAccount> accounts = accountStore.getAccounts();
		
		final int size = accounts.size();
		for (int i = 0; i < size; i++ )
		{
			BaseAccount acc = accounts.get(i);
			list.add(new AccountFileEntry(acc, acc.getIcon(contextProvider.getContext())));
		}
	}
	
	public void deleteFiles(FileCallbacks[] files)
	{
	}
	
	/**
	 * The reference is read under the lock and cancelAuth runs outside it. Nothing happens when no
	 * Google listing is active or the client has been collected.
	 */
	public void cancelRemoteDocsRequest()
	{
		GoogleDriveClient gClient;
		
		synchronized (this) 
		{
			if (gDriveRef == null)
				gClient = null;
			else
				gClient = gDriveRef.get();
		}
		
		if (gClient != null)
			gClient.cancelAuth();
	}	
	
	public boolean isGDocsAccount(Uri uri)
	{
		BaseAccount acc = findAccountByUri(uri);
		
		// System accounts count as Google accounts whatever their type string.
		if (acc.isSystemAccount())
			return true;	
			
		return acc.getType().equals("com.google");
	}

	/**
	 * The returned account, or null, is the object that uploadStream, copyFile and moveFile expect
	 * as their account argument.
	 */
	public Object connectToRemoteDocs(Uri uri)
	{
		return findAccountByUri(uri);
	}

	/**
	 * Dispatches on the runtime class rather than the type string. A null account returns null. An
	 * unknown class fails the assert only when assertions are enabled, and otherwise returns null.
	 */
	public FileCallbacks uploadStream(Object account, Uri dstDirUri, String mime, InputStream is, String name, String description, long expectedSize, long lastModified, boolean convertToGoogleFormat)
	{
		FileCallbacks res = null;
		
		if (account == null)
		{
			res = null;
		}
		else if (account instanceof GoogleAccount)
		{
			res = uploadGoogleStream((GoogleAccount) account, is, name, description, expectedSize, lastModified, convertToGoogleFormat, dstDirUri);
		}
		else if (account instanceof DropBoxAcc)
		{
			res = uploadDropBoxStream((DropBoxAcc) account, dstDirUri, is, name, description, lastModified);
		}
		else if (account instanceof BoxNetAccountV2)
		{
			res = uploadBoxNetStream((BoxNetAccountV2) account, dstDirUri, mime, is, name, lastModified);
		}
		else if (account instanceof SugarSyncAccount)
		{
			res = uploadSugarSyncStream((SugarSyncAccount) account, dstDirUri, is, name, description, lastModified);
		}
		else if (account instanceof SkyDriveAccount)
		{
			res = uploadSkyDriveStream((SkyDriveAccount) account, dstDirUri, is, name);
		}
		else
			assert false;
		
		return res;
	}
	
	/**
	 * Retries on InvalidTokenException after clearing and reconnecting. A null result from the
	 * client breaks out and returns null. Runtime exceptions are rethrown unchanged, and checked
	 * ones are wrapped in RuntimeException.
	 */
	private FileCallbacks uploadGoogleStream(GoogleAccount acc, InputStream is, String mime, String name, long expectedSize, long lastModified, boolean convertToGoogleFormat, Uri dstDirUri)
	{
		try
		{
			GoogleDriveClient client = acc.gDrive(contextProvider);
			
			boolean needConnect = true;
			while(needConnect)
			{
				needConnect = false;
				
				try
				{
					String parentId = OnlineDocsUtils.getFileId(dstDirUri);
					com.google.api.services.drive.model.File gFile = client.uploadStream(is, mime, name, expectedSize, lastModified, convertToGoogleFormat, parentId);
					if (gFile != null)
						return new GoogleDriveFile(client, gFile, dstDirUri);
						
					break;
				}
				catch(InvalidTokenException e)
				{
					client.clearToken();
					client.connect();
					// The stream is rewound before the retry so the upload restarts from the
					// marked position. If the stream cannot reset, the IOException ends up wrapped
					// in RuntimeException.
					is.reset();
					needConnect = true;
				}
			}
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		
		return null;
	}
	
	/**
	 * Cancellation and auth failures are wrapped in RuntimeException.
	 */
	private FileCallbacks uploadSkyDriveStream(SkyDriveAccount acc, Uri parentUri, InputStream is, String name)
	{
		try
		{
			return acc.uploadStream(is, parentUri, name, contextProvider);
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
			String msg = "An error occured while communicating with the server during the operation. Please try again later.";
			// Only this exact server-communication message is turned into NetworkException so
			// callers can treat it as a connectivity problem; other operation errors are wrapped
			// as runtime failures.
			if (msg.equals(e.getMessage()))
				throw new NetworkException(e);
			
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * I/O and XML parsing failures alike surface as NetworkException.
	 */
	private FileCallbacks uploadSugarSyncStream(SugarSyncAccount acc, Uri dstDirUri, InputStream is, String fileName, String description, long expectedSize)
	{
		try
		{
			return acc.uploadStream(is, dstDirUri, fileName, description, expectedSize, contextProvider);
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
	private FileCallbacks uploadBoxNetStream(BoxNetAccountV2 acc, Uri dstDirUri, String fileName, InputStream is, String description, long expectedSize)
	{
		// The folder id comes from the destination URI, and the new BoxNetFile keeps that folder's
		// writability flag.
		String folderId = OnlineDocsUtils.getFileId(dstDirUri);
		
		try
		{
			BoxNetAuth client = acc.getClient();
			
			BoxAndroidFile boxFile = client.uploadFile(is, fileName, description, folderId);
			return new BoxNetFile(acc, dstDirUri, boxFile, OnlineDocsUtils.isWritable(dstDirUri));
		}
		catch(Throwable e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Counts the bytes actually delivered by reads, so uploadDropBoxStream can learn the size of a
	 * stream whose length was unknown.
	 */
	static class CountingInputStream extends FilterInputStream 
	{
		private long count = 0;
		
		private CountingInputStream(InputStream is)
		{
			super(is);
		}

		@Override
		public boolean markSupported()
		{
			return false; // can't track mark() / reset()
		}

		@Override
		public int read() throws IOException
		{
			int ret;

			ret = super.read();
			// End of stream (-1) is not counted.
			if (ret >= 0)
				count++;

			return ret;
		}
		
		@Override
		public int read(byte[] buffer, int start, int length) throws IOException 
		{
			int read = super.read(buffer, start, length);
			// Only positive results add to the count. Reads of 8192 and 1000 bytes followed by -1
			// leave the count at 9192.
			if (read > 0)
				count += read;
			return read;
		}

		@Override
		public long skip(long n)
		{
			assert false;
			return 0;
		}
		
		private long getCount()
		{
			return count;
		}
	}
	
	/**
	 * Returns null when any required argument is null or when the directory lies outside the
	 * account. A directory is accepted when its URI starts with the account string, or equals that
	 * string minus its last character.
	 */
	private FileCallbacks uploadDropBoxStream(DropBoxAcc acc, Uri dstDirUri, InputStream is, String fileName, String description, long expectedSize)
	{
		if (acc == null || dstDirUri == null || is == null || fileName == null)
			return null;
		
		String dirPath = dstDirUri.toString();
		String uriAcc = acc.toString();

		if (!dirPath.startsWith(uriAcc) && !dirPath.equals(uriAcc.substring(0, uriAcc.length()-1)))
			return null;
		
		// The same path derivation as in enumDropBoxFiles, so listing and upload resolve one URI
		// to the same Dropbox path.
		dirPath = dirPath.substring(uriAcc.length()-1);
		if (!dirPath.startsWith("/"))
			dirPath = "/".concat(dirPath);
		
		long size = expectedSize; 
		InputStream dstIs = is;
		// A negative expected size means unknown, so the stream is wrapped to count what the
		// upload consumes; the upload call itself still receives the original negative value.
		if (size < 0)
		{
			dstIs = new CountingInputStream(dstIs);
		}
		
		acc.connect2(contextProvider, this);
		acc.uploadStream(dirPath, fileName, expectedSize, dstIs);

		if (size < 0)
			size = ((CountingInputStream) dstIs).getCount();
		
		DropBoxFile entry = new DropBoxFile(acc, contextProvider, this);
		entry.setName(fileName);
		
		// The stored path drops the leading "/". A dirPath of "/docs" with "a.txt" gives
		// "docs/a.txt", and a dirPath of "/" gives "a.txt".
		String relPath = dirPath.substring(1);
		if (relPath.length() > 0 && !relPath.endsWith("/"))
			entry.setPath(relPath + "/" + fileName);
		else
			entry.setPath(relPath + fileName);
		entry.setSize(size);
		entry.setDirectory(false);
		entry.setDescription(" ");
		entry.setMimeType(description);
		
		return entry;
	}
	
	public static AccountOperations create(ActivityHost contextProvider)
	{
		return new AccountMethods(contextProvider);
	}

	/**
	 * Static entry point for exporting a local file. The account is found by destination URI, and
	 * each type starts its own upload task that reports through the callback. An unmatched type
	 * starts nothing and never calls the callback.
	 */
	public static void uploadFile(ActivityHost host, Uri dstUri, ExportCallback callback, File src, boolean keepOriginalFormat)
	{
		BaseAccount acc = new AccountStore(host.getContext(), ACCOUNT_STORE_FILE_NAME).getAccountByUri(dstUri);
		String type = acc.getType();
		if ("net.box".equals(type))
		{
			uploadBoxNetFile((BoxNetAccountV2) acc, host, dstUri, callback, src);
		}
		else if ("dropbox".equals(type))
		{
			uploadDropBoxFile((DropBoxAcc)acc, host, dstUri, callback, src);
		}
		else if ("com.google".equals(type))
		{
			uploadGoogleFile(host, (GoogleAccount) acc, dstUri, callback, src, keepOriginalFormat);
		}
		else if ("com.sugarsync".equals(type))
		{
			uploadSugarSyncFile((SugarSyncAccount) acc, host, dstUri, callback, src);
		}
		else if ("com.skydrive".equals(type))
		{
			uploadSkyDriveFile((SkyDriveAccount) acc, host, dstUri, callback, src);
		}
	}
    
    private static void uploadGoogleFile(ActivityHost host, GoogleAccount account, Uri parentUri, ExportCallback callback, java.io.File file, boolean keepOriginalFormat)
    {
    	GoogleDriveUploadTask task = new GoogleDriveUploadTask(host, account, callback, parentUri, keepOriginalFormat);
    	task.execute(file);
    }
    
    private static void uploadDropBoxFile(DropBoxAcc acc, ActivityHost mainContext, Uri uri, ExportCallback callback, File file)
    {
    	// When the account or file is missing, the caller hears onCancelled, if a callback was
    	// given.
    	if (acc != null && file != null)
    	{
    		acc.uploadWithListener(mainContext, uri, callback, file);
    	}
    	else
    	{
    		if (callback != null)
    			callback.onCancelled();
    	}
    }

    /**
     * Wraps the caller's callback so that a TOKEN_REFRESHED failure saves the account and starts
     * one more task. That second task reports straight to the original callback, so a second
     * refresh is passed on to the caller instead of retried. The parameters are copied into finals
     * for the anonymous class.
     */
    private static void uploadBoxNetFile(BoxNetAccountV2 account, final ActivityHost host, Uri parentUri, final ExportCallback callback, java.io.File file)
    {
    	final BoxNetAccountV2 acc = account;
    	final Uri folderUri = parentUri;
    	final java.io.File uploadFile = file;
    	
		ExportCallback wrappedCallback = new ExportCallback()
		{
			@Override
			public void onError(Throwable e)
			{
				if (e instanceof BoxNetException && BoxNetException.Status.TOKEN_REFRESHED.equals(((BoxNetException) e).getStatus()))
				{
					persistAccount(host.getContext(), acc);
					BoxNetUploadTask task = new BoxNetUploadTask(host, acc, folderUri, callback);
					task.execute(uploadFile);
				}
				else
				{
					if (callback != null)
						callback.onError(e);
				}
			}
			
			@Override
			public void onCancelled()
			{
				if (callback != null)
					callback.onCancelled();
			}
			
			@Override
			public void onExported(String uri)
			{
				if (callback != null)
					callback.onExported(uri);
			}
		};

		// The first attempt reports through the wrapper so a token refresh can trigger the retry.
		BoxNetUploadTask task = new BoxNetUploadTask(host, account, parentUri, wrappedCallback);
		task.execute(file);
    }
    
    private static void uploadSugarSyncFile(SugarSyncAccount account, ActivityHost host, Uri dstUri, ExportCallback callback, File src)
    {
    	SugarSyncUploadTask task = new SugarSyncUploadTask(host, account, callback, dstUri);
    	task.execute(src);
    }

    private static void uploadSkyDriveFile(SkyDriveAccount acc, ActivityHost host, Uri dstUri, ExportCallback callback, File src)
    {
    	SkyDriveUploadTask task = new SkyDriveUploadTask(host, callback, acc, dstUri);
    	task.execute(src);
    }
    
    private BaseAccount findAccount(String url)
    {
		// Returns null when no stored account matches the URL.
		AccountStore accountStore = new AccountStore(contextProvider.getContext(), AccountMethods.ACCOUNT_STORE_FILE_NAME);
		return accountStore.findAccountByUrl(url);
    }
	
    private BaseAccount findAccountByUri(Uri uri)
    {
    	String url = uri.toString();
    	return findAccount(url);
    }

	/**
	 * Only Box accounts are handled; any other account returns false, and Box failures surface as
	 * RuntimeException.
	 */
	public boolean copyFile(Object account, Uri srcFile, Uri dstPath)
	{
		boolean res = false;
		if (account instanceof BaseAccount)
		{
			BaseAccount acc = (BaseAccount) account;
			if ("net.box".equals(acc.getType()))
				res = copyBoxNetFile((BoxNetAccountV2) acc, srcFile, dstPath);
		}
		return res;
	}

    private boolean copyBoxNetFile(BoxNetAccountV2 acc, Uri srcFile, Uri dstPath)
    {
    	BoxNetAuth client = acc.getClient();
		
		try
		{
			client.copyFile(
				OnlineDocsUtils.getFileId(srcFile), 
				OnlineDocsUtils.getFileId(dstPath));
			return true;
		}
		catch (Throwable e)
		{
			throw new RuntimeException(e);
		}
    }
    
    public boolean moveFile(Object account, Uri srcFile, Uri dstPath)
	{
		boolean res = false;
		if (account instanceof BaseAccount)
		{
			BaseAccount acc = (BaseAccount) account;
			if ("net.box".equals(acc.getType()))
				res = moveBoxNetItem((BoxNetAccountV2) acc, srcFile, BoxResourceType.FILE.toString(), dstPath);
		}
		return res;
    }

	public boolean moveFolder(Object account, Uri srcFolder, Uri dstPath)
	{
		boolean res = false;
		if (account instanceof BaseAccount)
		{
			BaseAccount acc = (BaseAccount) account;
			if ("net.box".equals(acc.getType()))
				res = moveBoxNetItem((BoxNetAccountV2) acc, srcFolder, BoxResourceType.FOLDER.toString(), dstPath);
		}
		return res;
	}

    /**
     * Both ids are read from their URIs. Returns true on success, and any failure is wrapped in
     * RuntimeException.
     */
    private boolean moveBoxNetItem(BoxNetAccountV2 acc, Uri srcFile, String type, Uri dstPath)
    {
    	BoxNetAuth client = acc.getClient();
		
		try
		{
			client.moveItem(
				OnlineDocsUtils.getFileId(srcFile), 
				OnlineDocsUtils.getFileId(dstPath),
				type);
			return true;
		}
		catch (Throwable e)
		{
			throw new RuntimeException(e);
		}
    }
    
    /**
     * Runs createNewFolderSync off the caller's thread and invokes the callback on this worker
     * thread. An exception thrown by onFolderCreated is swallowed, so it is not reported again
     * through onError. methods is nulled after the first run, so running the thread object again
     * does nothing.
     */
    public static class FolderCreateThread extends Thread
    {
    	private AccountOperations methods = null;
    	private AccountOperations.FolderCallback callback = null;
    	private Uri uri = null;
    	private String _name = null;
    	private BaseAccount _account;
    	
    	public FolderCreateThread(AccountOperations methods, Uri uri, String name, BaseAccount account, AccountOperations.FolderCallback c)
    	{
    		this.methods = methods;
    		this.uri = uri;
    		this._name = name;
    		this._account = account;
    		callback = c;
    	}
    	
    	@Override
    	public void run()
    	{
    		if (methods != null)
    		{
    			try
    			{
    				methods.createNewFolderSync(uri, _account, _name);
    	    		
    	    		try
    	    		{
    	    			callback.onFolderCreated();
    	    		}
    	    		catch (Throwable e)
    	    		{}
    			}
    			catch (Throwable e)
    			{
    				callback.onError(e);
    			}
        		
        		methods = null;
    		}
    	}
    }
    
   @Override
   public FileCallbacks createNewFolderSync(Uri uri, BaseAccount acc, String name)
   {
	   if (acc.isSystemAccount())
		   throw new AssertionError();
	   
	   String type = acc.getType();
	   if ("net.box".equals(type))
	   {
		   return createBoxNetFolder((BoxNetAccountV2) acc, uri, name);
	   }
	   else if ("dropbox".equals(type))
	   {
		   return createDropBoxFolder((DropBoxAcc) acc, uri, name);
	   }
	   else if ("com.sugarsync".equals(type))
	   {
		   return createSugarSyncFolder((SugarSyncAccount) acc, uri, name);
	   }
	   else if ("com.skydrive".equals(type))
	   {
		   return createSkyDriveFolder((SkyDriveAccount) acc, uri, name);
	   } 
	   else if ("com.google".equals(type))
	   {
		   return createGoogleFolder((GoogleAccount) acc, uri, name);
	   } 
	   else
	   {
		   throw new AssertionError();
	   }
   }
   
   public void createNewFolder(Uri uri, String name, AccountOperations.FolderCallback c)
   {
	   // With no stored account for the URI, no thread starts and the callback is never invoked.
	   BaseAccount acc = findAccountByUri(uri);
	   if (acc != null)
	   {
		   FolderCreateThread thread = new FolderCreateThread(this, uri, name, acc, c);
		   thread.start();
	   }
   }
   
   /**
    * Retries without limit for as long as the client reports an invalid token, reconnecting each
    * time; any other IOException becomes NetworkException.
    */
   private FileCallbacks createGoogleFolder(GoogleAccount account, Uri parentUri, String name)
   {
	   GoogleDriveClient client = account.gDrive(contextProvider);
   		
   	   try
   	   {
   	   while(true)
   	   {
   		try
   		{
			return client.createFolder(parentUri, name);
		} 
   		catch (InvalidTokenException e) 
   		{
   			client.clearToken();
   			client.connect();
		}
   	   }
   	   }
   	   catch (IOException e)
   	   {
   		   throw new NetworkException(e);
   	   }
   }


   private FileCallbacks createSugarSyncFolder(SugarSyncAccount account, Uri parentUri, String name)
   {
	   return account.createFolder(name, parentUri, contextProvider);
   }
   
   private FileCallbacks createSkyDriveFolder(SkyDriveAccount account, Uri parentUri, String name)
   {
	   return account.createFolder(name, parentUri, contextProvider);
   }

   private FileCallbacks createBoxNetFolder(BoxNetAccountV2 account, Uri parentUri, String name)
   {
	   BoxNetAuth client = account.getClient();
	   String parentId = OnlineDocsUtils.getFileId(parentUri);
	   
	   try
	   {
		   BoxAndroidFolder folder = client.createFolder(name, parentId);
		   return new BoxNetFolder(account, parentUri, folder, OnlineDocsUtils.isWritable(parentUri));
	   }
	   catch(BoxServerException e)
	   {
		   // HTTP 409 Conflict is reported with the localized "folder exists" text; other server
		   // errors carry the server's own message.
		   if (e.getStatusCode() == 409)
		   {
			   throw new BoxNetException(contextProvider.getContext().getString(AppResources.StringIds.box_net_err_folder_exists));
		   }
		   else
			   throw new BoxNetException(e.getError().getMessage());
	   }
   }
   
   private FileCallbacks createDropBoxFolder(DropBoxAcc account, Uri parentUri, String name)
   {
	   // Builds the new folder path from the parent. A parent path of "/docs" and the name "new"
	   // give "/docs/new", which is stored on the entry as "docs/new".
	   String path = parentUri.toString().substring(account.toString().length()-1); 
	   if (!path.startsWith("/"))
		   path = "/".concat(path);
	   if (!path.endsWith("/"))
		   path += "/";
	   path += name;
	   
	   account.connect2(contextProvider, this);
	   account.createFolder(path);
	   
	   DropBoxFile entry = new DropBoxFile(account, contextProvider, this);
	   entry.setName(name);
	   entry.setPath(path.substring(1));
	   entry.setDirectory(true);
	   entry.setDescription(" ");
	   
	   return entry;
   }
   
    public boolean writeSupportedInSugarSyncFolder(Uri uri)
    {
    	String id = SugarSyncUris.getResourceId(uri);
    	// Only resource ids starting with "folder" accept writes, so a null or empty id does not.
    	return id != null && id.length() > 0 && id.startsWith("folder");
    }
    
    public boolean writeSupportedInSkyDriveFolder(Uri uri)
    {
		return !SkyDriveUtils.isSharedWithMe(uri);
    }
    
    public boolean writeSupportedInGDriveFolder(Uri uri)
    {
    	String id = OnlineDocsUtils.getFileId(uri);
    	// A missing id and the "shared_with_me" pseudo-folder, compared case-insensitively, are
    	// read-only.
    	return id != null && !"shared_with_me".equalsIgnoreCase(id);
    }

    public boolean writeSupportedInBoxFolder(Uri uri)
    {
    	return OnlineDocsUtils.isWritable(uri);
    }
    
    public boolean writeSupported(Uri uri)
	{
		final String scheme = uri.getScheme();
		// URIs outside the "account" scheme are treated as writable.
		if (! "account".equals(scheme))
			return true;
		
    	int type = getAccountType(uri);
    	boolean res = true;
    	
    	// Dropbox (2) and unknown types (0) have no case and keep the default of true.
    	switch (type)
    	{
    		case 1:
    			res = writeSupportedInBoxFolder(uri);
    			break;
    		case 5:
    			res = writeSupportedInGDriveFolder(uri);
    			break;
    		case 4:
    			res = writeSupportedInSkyDriveFolder(uri);
    			break;
    		case 3:
    			res = writeSupportedInSugarSyncFolder(uri);
    			break;
    	}

    	return res;
	}

    public boolean accountExist(String url)
    {
    	return findAccount(url) != null;
    }
    
    public int getFileNameSensitivity(Object account)
    {
    	// Returns 1 for SugarSync and Google accounts and 0 for everything else, including null.
    	return(account instanceof SugarSyncAccount || account instanceof GoogleAccount  ? 
           1 :
           0);
    }
    
    /**
     * Created lazily and shared by the account dialog, handleError and the Dropbox listener;
     * createBoxAccount builds its own handler instead.
     */
    AddAccountHandler accountHelper = null;
    private AddAccountHandler getAccountHelper()
    {
    	if (accountHelper == null)
    	{
    		accountHelper = new AddAccountHandler(contextProvider, this);
    	}
    	
    	return accountHelper;
    }
    
    /**
     * Wraps a context so that getClassLoader returns a chosen loader instead of the base
     * context's.
     */
    static class ContextWithClassLoader extends ContextWrapper
    {
    	ClassLoader classLoader;

    	public ContextWithClassLoader(Context base, ClassLoader classLoader)
		{
			super(base);
			this.classLoader = classLoader;
		}

    	@Override
		public ClassLoader getClassLoader()
		{
			return classLoader;
		}

    }
    
    public Dialog createNewAccountDialog()
    {
		// The dialog gets a context whose class loader is the one that loaded AccountMethods.
		ContextWithClassLoader contextWrap = new ContextWithClassLoader(
        	contextProvider.getContext(),
        	getClass().getClassLoader());
		
		return new CreateAccountDialog(
				getAccountHelper(), 
				contextWrap
				);
    }

    public void createBoxAccount()
    {
    	AddAccountHandler handler = new AddAccountHandler(contextProvider, this);
    	// Uses a fresh handler each time rather than the shared one.
    	handler.onAccountSelected(2);
    }
    
    public boolean handleError(Throwable e)
    {
    	boolean ret = false;
		// Checks the exception itself and its direct cause only; deeper causes are not examined.
		if (e instanceof AuthFatalFailureException || (e.getCause() != null && e.getCause() instanceof AuthFatalFailureException))
		{
			final Activity activity = contextProvider.getActivity();
			
			((PlayServicesHost) activity).setAccountHandler(getAccountHelper());
			BoxNetAuth.startAuthentication(activity, getAccountHelper(), 302);
			// True tells the caller that the error was taken over by starting the Box
			// authentication flow.
			ret = true;
		}
		
		return ret;
    }
    
	public void removeDropBoxActivity(Context context)
	{
        DropBoxManager.removeDropBoxActivity(context);		
	}
	
	public void recreateDropboxActivityListener()
	{
		try
		{
			// Any failure while recreating the listener is swallowed.
			getAccountHelper().recreateDropboxActivityListener();
		}
		catch(Throwable e)
		{}
	}

	public boolean isGDriveType(FileCallbacks file)
	{
		// True only for Google Drive files that report preview support.
		if (!(file instanceof GoogleDriveFile))
			return false;
		
		return ((GoogleDriveFile) file).hasPreviewSupport();
	}
}
