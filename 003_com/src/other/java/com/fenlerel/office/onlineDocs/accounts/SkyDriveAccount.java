/*
 * Signs in to a SkyDrive account through the Live SDK and, once signed in, lists folders, creates
 * folders, uploads, downloads, streams and deletes files. Each file operation except openStream
 * first calls ensureLoggedIn, which blocks the calling thread on this object's monitor until an
 * auth callback clears waitingForLogin. Interactive connect runs initialize, then login, then a
 * background UserInfoTask that fetches the user id and e-mail and reports success on the UI
 * thread. The auth and Live clients are transient, so a deserialized account signs in again on
 * first use, while _userID survives.
 */
package com.fenlerel.office.onlineDocs.accounts;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveDownloadOperation;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveOperationListener;
import com.microsoft.live.LiveStatus;
import com.microsoft.live.LiveUploadOperationListener;
import com.fenlerel.office.AccountFileHelper;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.exceptions.CanceledException;
import com.fenlerel.office.exceptions.NetworkException;
import com.fenlerel.office.filesList.FileListEntry;
import com.fenlerel.skydrive.SkyDriveEntry;
import com.fenlerel.skydrive.SkyDriveException;
import com.fenlerel.skydrive.SkyDriveSharedFilesException;
import com.fenlerel.skydrive.SkyDriveUris;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkyDriveAccount extends BaseAccount implements LiveAuthListener
{
	private static final long serialVersionUID = 1L;

	/**
	 * Scopes requested by both the interactive login in connect and the silent initialize in
	 * ensureLoggedIn.
	 */
	private static final Iterable<String> SCOPES = Arrays.asList("wl.skydrive_update", "wl.emails", "wl.offline_access", "wl.contacts_skydrive");

	public SkyDriveAccount(String name)
	{
		super(name);
	}

	private transient LiveAuthClient authClient = null;
	private transient LiveConnectClient liveClient = null;
	/**
	 * Not transient, so it persists with the account; it prefixes folder ids such as _userID +
	 * "/skydrive".
	 */
	private String _userID = null;
	
	@Override
	public int getTitleResId()
	{
		return AppResources.AppStrings.skydrive_title;
	}

	@Override
	public Drawable getIcon(Context context)
	{
		return context.getResources().getDrawable(AppResources.AppDrawables.skydrive_icon);
	}

	@Override
	public String getEntryName()
	{
		return "SkyDrive";
	}

	@Override
	public String getType()
	{
		return "com.skydrive";
	}
	
	public void deleteFile(Activity activity, String file_id) throws LiveAuthException, CanceledException
	{
		ensureLoggedIn(activity);
		liveClient.cw(file_id);
	}

	/**
	 * Skips ensureLoggedIn, so liveClient must already have been set by an earlier operation.
	 */
	public InputStream openStream(String file_id)
	{
		return liveClient.cx(file_id + "/content").hD();
	}
	/**
	 * onConnected arrives on the UI thread; onError can arrive on the UserInfoTask thread or from
	 * an auth callback.
	 */
	public interface ConnectListener
	{
		void onConnected(SkyDriveAccount account);
		void onError(Throwable e);
	}

	/**
	 * Runs on its own thread after login. It reads the "me" object, stores its id and its emails
	 * "account" value as _userID and _name, passes _userID and a further value from liveClient to
	 * authClient, then reports success on the UI thread. Any failure, including a missing JSON
	 * key, goes to onError on this worker thread.
	 */
	private class UserInfoTask implements Runnable
	{
		private final ConnectListener callback;
		private final Activity activity;

		public UserInfoTask(ConnectListener callback, Activity activity)
		{
			this.callback = callback;
			this.activity = activity;
		}

		@Override
		public void run()
		{
			try
			{
				JSONObject result = liveClient.cy("me").hF();

				String id = result.getString("id");
				String username = result.getJSONObject("emails").getString("account");

				_userID = id;
				_name = username;

				String auth = liveClient.hz().bJ();

				authClient.n(_userID, auth);

				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						callback.onConnected(SkyDriveAccount.this);
					}
				});
			}
			catch (Throwable e)
			{
				callback.onError(e);
			}
		}
	}
	
	public LiveDownloadOperation getContent(Activity activity, String path) throws LiveAuthException, CanceledException
	{
		ensureLoggedIn(activity);
		return liveClient.cx(path + "/content");
	}		
	
	private String getSharedFolderPath()
	{
		return _userID + "/skydrive/shared";
	}
	
	/**
	 * Builds an entry from a Live JSON object. name, id, type and updated_time are required, and a
	 * missing one throws JSONException, while size is optional. Entries under a shared-files
	 * parent are marked remotely read-only.
	 */
	private SkyDriveEntry parseEntry(JSONObject entry, Uri parentUri) throws JSONException
	{
		String name = entry.getString("name");
		String id = entry.getString("id");
		String type = entry.getString("type");
		String updatedTime = entry.getString("updated_time");
		
		SkyDriveEntry e = new SkyDriveEntry(name, id, type, parentUri, this);
		e.parseModifiedDate(updatedTime);
		
		boolean readOnly = SkyDriveUris.isSharedFilesUri(parentUri);
		e.setRemoteReadOnly(readOnly);
		
		if (entry.has("size"))
			e.setSize(entry.getLong("size"));
		
		return e;
	}
	
	/**
	 * The account's own URI maps to _userID + "/skydrive", and any other parent is resolved
	 * through SkyDriveUris.getFolderId. JSON errors are rethrown as SkyDriveException.
	 */
	public FileListEntry createFolder(String name, Uri parentUri, Activity activity) throws LiveAuthException, LiveOperationException, CanceledException
	{
		ensureLoggedIn(activity);
		
		JSONObject body = new JSONObject();
		try
		{
			body.put("name", name);
			String folderId = parentUri.toString().equals(toString()) ? _userID + "/skydrive" : SkyDriveUris.getFolderId(parentUri);
			JSONObject responseBody = liveClient.a(folderId, body).hF();
			return parseEntry(responseBody, parentUri);
		}
		catch (JSONException e)
		{
			throw new SkyDriveException(e);
		}
	}

	/**
	 * Uses the same root mapping and URI-encodes the target name. A response carrying an error
	 * object becomes SkyDriveException with its message. Otherwise the new id is read again so
	 * parseEntry gets full metadata.
	 */
	public FileListEntry uploadStream(InputStream in, Uri parentUri, String targetFileName, Activity activity) throws LiveAuthException, LiveOperationException, CanceledException
	{
		ensureLoggedIn(activity);
		
		String folderId = parentUri.toString().equals(toString()) ? _userID + "/skydrive" : SkyDriveUris.getFolderId(parentUri);
		JSONObject responseBody = liveClient.a(folderId, Uri.encode(targetFileName), in, true).hF();
		try
		{
			if (responseBody.has("error"))
			{
				JSONObject error = responseBody.getJSONObject("error");
				if (error != null)
				{
					String message;
					message = error.getString("message");
					throw new SkyDriveException(message);
					
				}
			}
			
			String fileId = responseBody.getString("id");
			JSONObject b2 = liveClient.cy(fileId).hF();

			return parseEntry(b2, parentUri);
		}
		catch (JSONException e)
		{
			throw new SkyDriveException(e);
		}
	}
	
	public LiveOperation downloadFile(Activity activity, String path, LiveOperationListener listener) throws LiveAuthException, CanceledException
	{
		ensureLoggedIn(activity);
		return liveClient.a(path, listener);
	}
	
	/**
	 * Rejects a shared-files destination with SkyDriveSharedFilesException before any upload
	 * starts.
	 */
	public LiveOperation uploadFile(Activity activity, Uri parentUri, String fileName, File file, LiveUploadOperationListener listener) throws LiveAuthException, CanceledException
	{
		ensureLoggedIn(activity);
		if (SkyDriveUris.isSharedFilesUri(parentUri))
			throw new SkyDriveSharedFilesException();
		String destFolder = toString();
		String parentFolderId = parentUri.toString().equals(destFolder) ? _userID + "/skydrive" : SkyDriveUris.getFolderId(parentUri);
		return liveClient.a(parentFolderId, fileName, file, true, listener, null);
	}

	/**
	 * The root matches either the exact account string or the URI plus a trailing slash. The root
	 * lists _userID + "/skydrive/files", the shared-with-me pseudo id maps to the shared path, and
	 * any other folder id gets "/files" appended. Cancellation is checked before and after the
	 * request, returning null. Notebook items are skipped. At the root, when requested, a
	 * synthetic folder with the pseudo id is appended last, so opening it later takes the
	 * shared-path branch.
	 */
	public FileListEntry[] listFiles(Uri uri, AccountFileHelper.TaskCallback callback, Activity activity, boolean addSharedFolder) throws LiveAuthException, CanceledException
	{
		ensureLoggedIn(activity);
		
		boolean isRoot = uri.toString().equals(toString()) || (uri.toString() + '/').equals(toString());
		addSharedFolder = isRoot && addSharedFolder;
		
		String folderId;
		if (isRoot)
			folderId = _userID + "/skydrive/files";
		else
		{
			folderId = SkyDriveUris.getFolderId(uri);
			if ("com.fenlerel.officesuite.sharedwithme".equals(folderId))
				folderId = getSharedFolderPath();
			else 
				folderId += "/files";
		}
		if (callback.isCancelled())
			return null;
		SkyDriveEntry[] ret = null;
		JSONObject contents = liveClient.cy(folderId).hF();
		List<SkyDriveEntry> entries = new ArrayList<SkyDriveEntry>();
		try
		{
			JSONArray data = contents.getJSONArray("data");
			int count = data.length();
			if (callback.isCancelled())
				return null;
			for (int i = 0; i < count; i++)
			{
				JSONObject entry = data.getJSONObject(i);
				String type = entry.getString("type");
				
				//skip all files that we cannot show.
				if ("notebook".equalsIgnoreCase(type))
					continue;
				
				SkyDriveEntry ent = parseEntry(entry, uri);
				entries.add(ent);
			}
		}
		catch (JSONException e)
		{	
			throw new SkyDriveException(e);
		}

		if (addSharedFolder)
		{
			String name = activity.getString(AppResources.AppStrings.skydrive_shared_with_me);
			String id = "com.fenlerel.officesuite.sharedwithme";
			String type = "folder";
			SkyDriveEntry folderEntry = new SkyDriveEntry(name, id, type, uri, this);
			entries.add(folderEntry);
		}

		ret = entries.toArray(new SkyDriveEntry[entries.size()]);
		return ret;
	}

	private String _client_id = "LIVE_CLIENT_ID_PLACEHOLDER";
	
	/**
	 * Resets loginError and creates a fresh auth client. Once initialize completes, whatever its
	 * status, an interactive login starts. The SDK's user-cancel and scope-denial messages become
	 * CanceledException, and other auth errors become NetworkException. Success creates liveClient
	 * and starts UserInfoTask.
	 */
	public void connect(final Activity activity, final ConnectListener listener)
	{		
		loginError = null;
		authClient = new LiveAuthClient(activity, _client_id);
		authClient.initialize(new LiveAuthListener()
		{			
			@Override
			public void onAuthError(LiveAuthException exception, Object userState)
			{
				listener.onError(new NetworkException(exception));
			}
			
			@Override
			public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState)
			{
				
				try
				{
					authClient.login(activity, SCOPES, new LiveAuthListener()
					{
						
						@Override
						public void onAuthError(LiveAuthException exception, Object userState)
						{					
							if ("The user cancelled the login operation.".equals(exception.getMessage())
									|| "The user has denied access to the scope requested by the client application.".equals(exception.getMessage()))
								listener.onError(new CanceledException());
							else
								listener.onError(new NetworkException(exception));
						}
						
						@Override
						public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState)
						{
							liveClient = new LiveConnectClient(session);
							new Thread(new UserInfoTask(listener, activity)).start();
						}
					});
				}
				catch (Throwable e)
				{
					//Exception in SDK
					listener.onError(e);
				}
				
			}
		});
		
	}

	/**
	 * Guarded by this object's monitor: ensureLoggedIn waits while it is true, and the auth
	 * callbacks clear it and call notifyAll.
	 */
	private transient boolean waitingForLogin = false;
	private transient Throwable loginError = null;
		
	/**
	 * Acts only while liveClient is null. The silent initialize uses this object as its listener;
	 * CONNECTED sets the client and ends the wait, and anything else falls back to the interactive
	 * connect on the UI thread. Interrupts are swallowed and the loop keeps waiting. Afterwards a
	 * stored CanceledException or LiveAuthException is rethrown, and a still-null liveClient
	 * becomes SkyDriveException.
	 */
	private void ensureLoggedIn(Activity activity) throws LiveAuthException, CanceledException
	{
		if (liveClient == null)
		{
			waitingForLogin = true;
			loginError = null;
			authClient = new LiveAuthClient(activity, _client_id);
			if (_userID != null)
			{
				authClient.cr(_userID);
			}
			
			authClient.initialize(SCOPES, this, activity);
			synchronized (this)
			{
				while (waitingForLogin)
				{
					try {
						wait();
					} catch (InterruptedException e) {}
				}
			}
			
			if (loginError != null)
			{
				if (loginError instanceof CanceledException)
					throw (CanceledException) loginError;
				else if (loginError instanceof LiveAuthException)
					throw (LiveAuthException) loginError;
			}
			
			if (liveClient == null)
				throw new SkyDriveException(activity.getString(AppResources.AppStrings.skydrive_login_failed));
		}		
	}

	/**
	 * Expects userState to be the Activity given to initialize in ensureLoggedIn; any silent auth
	 * error falls back to the interactive login.
	 */
	@Override
	public void onAuthError(LiveAuthException exception, Object userState)
	{
		Activity activity = (Activity) userState;
		reconnect(activity);
		
	}

	private void reconnect(final Activity activity)
	{
		//retry
		activity.runOnUiThread(new Runnable()
		{			
			@Override
			public void run()
			{
				connect(activity, createConnectListener(activity));
			}
		});
	}
	
	/**
	 * Bridges connect's callbacks to a waiting ensureLoggedIn: both outcomes clear waitingForLogin
	 * under the monitor and wake waiters, and an error is stored in loginError for rethrow.
	 */
	private ConnectListener createConnectListener(final Activity activity)
	{
		return new ConnectListener()
		{			
			@Override
			public void onConnected(SkyDriveAccount account)
			{
				synchronized (SkyDriveAccount.this)
				{
					waitingForLogin = false;
					SkyDriveAccount.this.notifyAll();
				}
			}
			
			@Override
			public void onError(Throwable e)
			{
				synchronized (SkyDriveAccount.this)
				{
					loginError = e;
					waitingForLogin = false;
					SkyDriveAccount.this.notifyAll();
				}
			}
		}; 
	}
	
	/**
	 * Only a CONNECTED status installs the client and ends the wait; any other status retries
	 * interactively, like an auth error.
	 */
	@Override
	public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState)
	{
		//login complete - check successfulness
		if (status == LiveStatus.CONNECTED)
		{
			synchronized (this)
			{
				waitingForLogin = false;
				liveClient = new LiveConnectClient(session);
				SkyDriveAccount.this.notifyAll();
			}
		}
		else
		{
			Activity activity = (Activity) userState;
			reconnect(activity);
		}
	}
}
