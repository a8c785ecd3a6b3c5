/*
 * Wraps a DropBoxManager in an account object that lists, downloads, uploads and deletes files and
 * creates folders in Dropbox, and it acts as the manager's listener. Each request sets busy and
 * calls the manager. The manager answers through one of the listener callbacks, which clear busy
 * under the manager's monitor and call notifyAll. connect2, listFiles and createFolder block in
 * waitForResult until that happens, while downloads, deletes and uploads hand their result to a
 * stored callback instead. Only the key, the secret and the base fields survive serialization, so
 * connect2 or uploadWithListener must run again after deserializing.
 */
package com.fenlerel.office.onlineDocs.accounts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.dropbox.client2.DropboxAPI;
import com.fenlerel.dropbox.DropBoxAccount;
import com.fenlerel.dropbox.DropBoxManager;
import com.fenlerel.office.AccountOperations;
import com.fenlerel.office.ActivityHost;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.ExportCallback;
import com.fenlerel.office.exceptions.Message;
import com.fenlerel.office.exceptions.NetworkException;
import com.fenlerel.office.filesList.FileCallbacks;
import com.fenlerel.office.util.NoInternetException;
import com.fenlerel.office.util.ConnectivityUtils;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.TimeoutException;

public class DropBoxAcc extends BaseAccount implements DropBoxManager.DropBoxListener
{
	private static final long serialVersionUID = 5947224839517733407L;

	/**
	 * Receives the outcome of downloadFile or downloadFileWithProgress; each listener callback
	 * clears the stored field after calling it, so it is told at most once per request.
	 */
	public interface DownloadCallback 
	{
		public void onDownloaded(File file);
		public void onDownloadFailed();
		public void onDownloadCancelled();
	}
	
	/**
	 * Receives the outcome of deleteFile: onConflict reports done, onError reports failed and
	 * onCanceled reports cancelled.
	 */
	public interface DeleteCallback
	{
		public void onDeleteDone();
		public void deleteFailed();
		public void onDeleteCancelled();
	}
	
	/**
	 * Credentials copied into each DropBoxAccount handed to the manager and replaced by
	 * onAccountLoaded.
	 */
	protected String _key = null;
	protected String _secret = null;

	private transient DropBoxManager dropBoxManager = null;
	private transient DeleteCallback deleteCallback = null;
	
	private transient FileCallbacks [] listedEntries = null;
	/**
	 * Set true before each manager request and cleared by every listener callback while it holds
	 * the manager's monitor.
	 */
	private transient boolean busy = false;

	private transient DownloadCallback downloadCallback = null;
	
	/**
	 * 1 means an upload is waiting for the connect to finish, so onAccountLoaded starts it; 0
	 * means nothing follows the connect.
	 */
	private transient int	operationType	= 0;
	private transient String _path 			= null;
	private transient ExportCallback transferListener = null;
	private transient File uploadFile = null;
	/**
	 * Set by onAccountLoaded; listFiles checks it after waiting and, when it is set, sends the
	 * listing once more.
	 */
	private transient boolean retryNeeded = false;
	transient AccountOperations accountSaver;
	transient ActivityHost uiProvider;
	/**
	 * Set only by onError and read by createFolder to decide whether to raise the failure message.
	 */
	private transient boolean operationFailed;
	
	public DropBoxAcc(String name)
	{
		super(name);
	}
	
	@Override
	public String getType()
	{
		return "dropbox";
	}
	
	public void setTokens(String key, String secret)
	{
		this._key = key;
		this._secret = secret;
	}
		
	/**
	 * True as soon as a manager exists, even while its connect is still pending.
	 */
	public boolean isConnected()
	{
		return this.dropBoxManager != null;
	}
	
	public void connect2(final ActivityHost uiProvider, final AccountOperations accountSaver)
	{
		// Returns early on a second call, so the existing manager is kept.
		if(isConnected())
			return;
		
		this.accountSaver = accountSaver;
		this.uiProvider = uiProvider;
		DropBoxAccount acc = new DropBoxAccount();
		acc.accountId = this._name;
		acc._key = this._key;
		acc._secret = this._secret;
		operationType = 0;
		dropBoxManager = new DropBoxManager(acc, uiProvider, DropBoxAcc.this);
		// When the manager is not yet connected, this requests a connect and blocks for up to
		// about 200 seconds until a callback such as onAccountLoaded clears busy.
		if(!dropBoxManager.isConnected())
		{
			busy = true;
			retryNeeded = false;
			dropBoxManager.connect(false);
			waitForResult();
		}		
	}
	
	public void uploadWithListener(ActivityHost uiProvider, Uri cloudFile, ExportCallback transferListener, File uploadFile)
	{
		// Strips this account's string form from the URI; for example, if toString() is P and the
		// URI is P + "docs/a.docx", _path becomes "/docs/a.docx".
		this._path = cloudFile.toString();
		_path = _path.substring(this.toString().length());
		if(!_path.startsWith("/"))
			_path = "/" + _path;
		this.transferListener = transferListener;
		
		this.uploadFile = uploadFile;
		
		// Without a manager the upload cannot start yet: operationType 1 makes onAccountLoaded
		// call startUpload once the connect succeeds, and this method does not block.
		if(!isConnected())
		{
			DropBoxAccount acc = new DropBoxAccount();
			acc.accountId = this._name;
			acc._key = this._key;
			acc._secret = this._secret;
			dropBoxManager = new DropBoxManager(acc, uiProvider, DropBoxAcc.this);
		
			busy = true;
			retryNeeded = false;
			operationType = 1;
			dropBoxManager.connect(false);
		}
		else
			startUpload();
	}

	/**
	 * Splits _path at its last slash, so "/docs/a.docx" gives the folder "/docs/" and the name
	 * "a.docx"; transferListener is answered later by onPathError, onError or onCanceled.
	 */
	private void startUpload()
	{
		if(_path != null)
		{
			busy = true;
			retryNeeded = false;
			// Reset so that a later onAccountLoaded does not start the same upload again.
			operationType = 0;
			String path = _path;
			String name = null;
			int idx = _path.lastIndexOf("/");
			if(idx >= 0)
			{
				name = _path.substring(idx + 1);
				path = _path.substring(0, idx + 1);
			}
			dropBoxManager.uploadWithProgress(path, uploadFile, name);
		}
	}
	
	@Override
	public void onAccountLoaded(final DropBoxAccount data)
	{
		// Keeps the tokens the manager obtained and saves them through accountSaver when one was
		// given.
		setTokens(data._key, data._secret);
		try
		{
			retryNeeded = true;
			if (accountSaver != null)
				accountSaver.save(this);
			
			// Wakes the thread blocked in waitForResult from connect2 or listFiles.
			synchronized(dropBoxManager)
			{
				busy = false;
				dropBoxManager.notifyAll();				
			}
			
			switch(operationType)
			{
			case 1:
				//Start upload once connected
				this.startUpload();
				break;
			}
		}
		catch (Throwable t) {}
	}	
	
	/**
	 * Returns null when not connected, when path is null or when the wait times out; the array may
	 * hold null slots.
	 */
	public FileCallbacks[] listFiles(final String path, final AccountOperations.AccountListener listener)
	{		
		if(isConnected())
		{
			// Cleared first, so a listing that ends through onError returns null rather than an
			// earlier result.
			listedEntries = null;
			
			if(path == null)
				return null;
						
			busy = true;
			retryNeeded = false;
			dropBoxManager.listDir(path);
			if(waitForResult())
			{
				// A set retryNeeded means onAccountLoaded, not onEntryLoaded, ended the wait, so
				// the listing is sent again after the connect.
				if(!retryNeeded)
				{
					return listedEntries;						
				}
				else
				{
					listedEntries = null;
					busy = true;
					retryNeeded = false;
					dropBoxManager.listDir(path);
					if(waitForResult())
					{
						return listedEntries;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns right after sending the request, and the outcome reaches callback later.
	 */
	public void deleteFile(final String filePath, final DeleteCallback callback)
	{
		if(!isConnected())
		{
			callback.deleteFailed();
			return;
		}
			
		if(filePath == null)
		{
			callback.deleteFailed();
			return;
		}
		
		deleteCallback = callback;
		
		busy = true;
		retryNeeded = false;
		dropBoxManager.delete(filePath);		
	}

	/**
	 * Every failure leaves unchanged through rethrowUnchecked: a RuntimeException when not
	 * connected, an AssertionError for a null path, a TimeoutException after about 200 seconds, or
	 * a Message when onError fired and a UI provider exists.
	 */
	public void createFolder(final String folderPath)
	{
		try
		{
			if(!isConnected())
				throw new RuntimeException();
				
			if(folderPath == null)
				throw new AssertionError();
			
			busy = true;
			// Reset before the request because only onError sets it.
			operationFailed = false;
			dropBoxManager.newFolder(folderPath);
			
			if(!waitForResult())	
				throw new TimeoutException();
			
			if(operationFailed && uiProvider != null)
				throw new Message(uiProvider.getContext().getString(AppResources.StringIds.new_folder_failed), false, false);
		}
		catch (Throwable t)
		{
			rethrowUnchecked(t);
		}
	}	
		
	public boolean deleteSync(final String filePath)
	{
		if(!isConnected() || filePath == null)
			return false;
		
		return dropBoxManager.deleteSync(filePath);
	}
	
	/**
	 * Asynchronous, and a null callback is allowed; the file arrives through onFileDownloaded,
	 * while failures come through onError and cancels through onCanceled.
	 */
	public void downloadFile(final String path, DownloadCallback callback)
	{
		if(!isConnected())
		{
			if(callback != null)
				callback.onDownloadFailed();
			
			return;
		}
			
		if(path == null)
		{
			if(callback != null)
				callback.onDownloadFailed();
			
			return;
		}
		
		downloadCallback = callback;
		
		busy = true;
		retryNeeded = false;
		dropBoxManager.getFile(path);
	}
	
	/**
	 * Same flow as downloadFile, but the expected size is passed on to the manager.
	 */
	public void downloadFileWithProgress(final String path, DownloadCallback callback, long size)
	{		
		if(!isConnected())
		{
			if(callback != null)
				callback.onDownloadFailed();
			
			return;
		}
			
		if(path == null)
		{
			if(callback != null)
				callback.onDownloadFailed();
			
			return;
		}
		
		downloadCallback = callback;

		busy = true;
		retryNeeded = false;
		dropBoxManager.getFileWithProgress(path, size);
	}	
	
	public InputStream getInputStream(final String path)
	{
		return isConnected() && (path != null) ? dropBoxManager.getInputStream(path) : null;
	}
	
	/**
	 * Throws a bare RuntimeException when there is no manager or any reference argument is null.
	 */
	public void uploadStream(String currentFolder, String fileName, long length, InputStream stream)	
	{
		if(!isConnected())
			throw new RuntimeException();
		
		if(currentFolder == null)					
			throw new RuntimeException();
		
		if(fileName == null)					
			throw new RuntimeException();
		
		if(stream == null)					
			throw new RuntimeException();
		
		dropBoxManager.putFileStream(currentFolder, fileName, length, stream);
	}
	
	/**
	 * Waits in 1-second slices, at most 200 of them, so about 200 seconds. Returns false on
	 * timeout, on an interrupt (which stays set) or when there is no manager.
	 */
	private boolean waitForResult()
	{
		if(dropBoxManager != null)
		{
			synchronized(dropBoxManager)
			{
				int t = 200;
				try
				{
					// Loops because notifyAll may come from any callback and wait can return
					// early; t counts down the 1-second slices.
					while(busy)
					{
						dropBoxManager.wait(1000);
						if(--t <= 0)
							break;
					}
					
					if(busy)
						return false;				
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					return false;
				}
			}
			return true;
		}
		
		return false;
	}

	@Override
	public void onPathError()
	{
		// Reports the upload to transferListener as exported at this account's string form plus
		// _path, then clears the listener so it fires only once.
		synchronized(dropBoxManager)
		{
			busy = false;
			
			if(transferListener != null)
			{
				String uri = this.toString() + _path;
				transferListener.onExported(uri);
				transferListener = null;
			}	
		
			dropBoxManager.notifyAll();
		}
	}

	@Override
	public void onFileDownloaded(final File file)
	{
		synchronized(dropBoxManager)
		{
			busy = false;
			if(downloadCallback != null)
			{
				downloadCallback.onDownloaded(file);
				downloadCallback = null;
			}
			dropBoxManager.notifyAll();
		}
	}

	@Override
	public void onEntryLoaded(final DropboxAPI.Entry e)
	{
		// Builds one DropBoxFile per child entry; when the entry, its contents or uiProvider is
		// null, listedEntries is left as it was.
		synchronized(dropBoxManager)
		{
			if((e != null) && (e.contents != null) && (uiProvider != null))
			{
				final int n = e.contents.size();
				
				listedEntries = new FileCallbacks[n];
				
				for(int i = 0; i < n; ++i)
				{
					final DropboxAPI.Entry e2 = e.contents.get(i);
					// A null child leaves a null slot, so the array length still equals
					// contents.size().
					if(e2 == null)
						continue;
					
					final DropBoxFile dropBoxFile = new DropBoxFile(this, uiProvider, accountSaver);
					dropBoxFile.setName(e2.fileName());
					dropBoxFile.setDescription(e2.modified);
					String path = e2.path;
					// Drops one leading slash, so "/docs/a.docx" is stored as "docs/a.docx".
					if (path != null && path.length() > 0 && path.charAt(0) == '/')
						path = path.substring(1);
					dropBoxFile.setPath(path);
					dropBoxFile.setSize(e2.bytes);
					dropBoxFile.setDirectory(e2.isDir);
					dropBoxFile.setMimeType(e2.mimeType);
					dropBoxFile.setLink(e2.rev);
					dropBoxFile.setThumbExists(e2.thumbExists);
				
					listedEntries[i] = dropBoxFile;
				}
			}
	
			busy = false;		
			dropBoxManager.notifyAll();
		}
	}

	@Override
	public void onError(int errorCode)
	{
		// Fails whichever operation is pending: each stored callback is told once and then
		// cleared.
		synchronized(dropBoxManager)
		{
			busy = false;
			operationFailed = true;
			if(downloadCallback != null)
			{
				downloadCallback.onDownloadFailed();
				downloadCallback = null;
			}
			if(deleteCallback != null)
			{
				deleteCallback.deleteFailed();
				deleteCallback = null;
			}
			if(transferListener != null)
			{
				transferListener.onError(new NetworkException());
				transferListener = null;
				// error code 8 is reported for network failures
				if(dropBoxManager != null && errorCode == 8)
				{
					ActivityHost uiProvider = dropBoxManager.getUiProvider();
					if(uiProvider != null)
					{
						try
						{
							// During an upload, the error is shown as NoInternetException when
							// there is no network, and as NetworkException otherwise or when the
							// check itself throws.
							if(ConnectivityUtils.isNetworkAvailable(uiProvider.getContext()))
							{
								NetworkException networkException = new NetworkException();
								dropBoxManager.showError(networkException);
							}
							else
							{
								NoInternetException noInternetException = new NoInternetException();
								dropBoxManager.showError(noInternetException);
							}
						}
						catch(Throwable ignore)
						{
							NetworkException networkException = new NetworkException();
							dropBoxManager.showError(networkException);
						}
					}
					else
					{
						NetworkException networkException = new NetworkException();
						dropBoxManager.showError(networkException);
					}
				}
			}
			dropBoxManager.notifyAll();
		}		
	}

	@Override
	public void onCanceled()
	{
		// Tells each pending callback that the operation was cancelled, then wakes any waiter.
		synchronized(dropBoxManager)
		{
			busy = false;
			if(downloadCallback != null)
			{
				downloadCallback.onDownloadCancelled();
				downloadCallback = null;
			}
			if(deleteCallback != null)
			{
				deleteCallback.onDeleteCancelled();
				deleteCallback = null;
			}
			if(transferListener != null)
			{
				transferListener.onCancelled();
				transferListener = null;
			}
			dropBoxManager.notifyAll();
		}
	}

	@Override
	public void onConflict()
	{
		// A pending delete is reported here as done, not as failed.
		synchronized(dropBoxManager)
		{
			busy = false;
			if(deleteCallback != null)
			{
				deleteCallback.onDeleteDone();
				deleteCallback = null;
			}
			dropBoxManager.notifyAll();
		}
	}

	@Override
	public void onLimitReached()
	{
		// Only ends the wait; no stored callback is told.
		synchronized(dropBoxManager)
		{
			busy = false;
			dropBoxManager.notifyAll();
		}
	}

	/**
	 * Throws any Throwable without declaring it, because the cast to T is erased and a checked
	 * exception passes through as it is; the return is never reached.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T
    {
        throw (T) t; // rely on vacuous cast
    }
	
	@Override
	public Drawable getIcon(Context context)
	{
		return context.getResources().getDrawable(AppResources.DrawableIds.dropbox);
	}
	
	@Override
	public String getEntryName()
	{
		return "Dropbox";
	}

	@Override
	public int getEntryType()
	{
		return AppResources.StringIds.dropbox_type;
	}
}
