/*
 * Links an app account to the SugarSync REST service. The sign-in dialogs pass credentials to an
 * auth task, and its Callback stores the user name, token and user url on this same object. Each
 * later request is built by open, which adds the token and records the connection in a shared
 * field. It is then checked by send, which turns error codes into exceptions. endRequest and
 * cancelRequest act on whichever connection open recorded last. Listing reads a folder's contents
 * page by page, and an upload finds or creates the file and then PUTs its data.
 */
package com.fenlerel.office.onlineDocs.accounts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.fenlerel.http.HttpConnection;
import com.fenlerel.office.AccountOperations;
import com.fenlerel.office.ActivityHost;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.exceptions.CanceledException;
import com.fenlerel.office.exceptions.InvalidTokenException;
import com.fenlerel.office.filesList.FileCallbacks;
import com.fenlerel.office.onlineDocs.AccountStore;
import com.fenlerel.office.onlineDocs.CredentialsDialog;
import com.fenlerel.office.onlineDocs.OnlineDocsUtils;
import com.fenlerel.sugarsync.SugarSyncAccountEntry;
import com.fenlerel.sugarsync.SugarSyncAuthTask;
import com.fenlerel.sugarsync.SugarSyncContentsHandler;
import com.fenlerel.sugarsync.SugarSyncCreateUserTask;
import com.fenlerel.sugarsync.SugarSyncHttp;
import com.fenlerel.sugarsync.SugarSyncLoginDialog;
import com.fenlerel.sugarsync.SugarSyncSignUpDialog;
import com.fenlerel.sugarsync.SugarSyncTask;
import com.fenlerel.sugarsync.SugarSyncUris;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * A SugarSync account. Signing in keeps the access token that the server hands out; every request
 * sends it, and a refused token asks the user to sign in again. The blocking methods run on
 * worker threads; one request at a time can be cancelled or ended.
 */
public class SugarSyncAccount extends BaseAccount
{
	private static final long serialVersionUID = 1L;

	public interface SugarSyncListener
	{
		void onSugarSyncAccountAdded(SugarSyncAccount account);
	}

	/**
	 * Asked while an upload runs whether it should stop.
	 */
	public interface UploadCallback
	{
		boolean isCancelled();
	}

	/**
	 * Sent unchanged as the Authorization header of every request; only a successful sign-in sets
	 * it.
	 */
	private String _token;
	/**
	 * The account root's listing is this url plus /folders.
	 */
	private String _userUrl;

	/**
	 * Package-visible so that SugarSyncLoginRetryListener can hand it back to login. Being
	 * transient, a stored account has none until authenticate or login sets it.
	 */
	transient SugarSyncListener loginListener;
	/**
	 * The connection open created last. endRequest takes it and closes it, under this account's
	 * lock.
	 */
	private transient HttpConnection connection;
	/**
	 * Set by cancelRequest and cleared by each open, so that send can report the IOException
	 * caused by the close as a CanceledException.
	 */
	private transient boolean cancelled;

	public SugarSyncAccount(String name)
	{
		super(name);
	}

	@Override
	public String getType()
	{
		return "com.sugarsync";
	}

	@Override
	public String getEntryName()
	{
		return "SugarSync";
	}

	@Override
	public int getEntryType()
	{
		return AppResources.StringIds.sugarsync_type;
	}

	@Override
	public Drawable getIcon(Context context)
	{
		return context.getResources().getDrawable(AppResources.DrawableIds.sugarsync);
	}

	/**
	 * Asks for the e-mail and password, or for a new account's, and signs in.
	 */
	public void authenticate(SugarSyncListener listener, final ActivityHost host)
	{
		// Kept in the field because the Callback reads it when the auth task finishes, long after
		// this method has returned.
		loginListener = listener;
		final Activity activity = host.getActivity();
		new SugarSyncSignUpDialog(new SugarSyncSignUpDialog.SignUpListener()
		{
			@Override
			public void onCredentials(String username, String password, String[] extraValues)
			{
				signIn(username, password, host);
			}

			@Override
			public void onSignUp(final String username, final String password)
			{
				// A new user is created first. The overridden onLinkResult then signs in with the
				// returned user and password, and failures reach the same error dialogs as a
				// sign-in.
				new SugarSyncCreateUserTask(username, password, new Callback(host)
				{
					@Override
					public void onLinkResult(String user, String pass)
					{
						signIn(user, pass, host);
					}
				}, activity).execute();
			}

			@Override
			public void onCancelled()
			{
			}
		}, activity).show();
	}

	/**
	 * Asks this account's user for the password again and signs in.
	 */
	public void login(SugarSyncListener listener, final ActivityHost host)
	{
		loginListener = listener;
		new SugarSyncLoginDialog(_name, new CredentialsDialog.CredentialsListener()
		{
			@Override
			public void onCredentials(String username, String password, String[] extraValues)
			{
				signIn(username, password, host);
			}

			@Override
			public void onCancelled()
			{
			}
		}, host.getActivity()).show();
	}

	private void signIn(String username, String password, ActivityHost host)
	{
		new SugarSyncAuthTask(host.getActivity(), new Callback(host), username, password).execute();
	}

	/**
	 * Receives the outcome of signing in or signing up.
	 */
	private class Callback implements SugarSyncTask.SugarSyncCallback
	{
		private final ActivityHost host;

		Callback(ActivityHost host)
		{
			this.host = host;
		}

		/**
		 * Overwrites the name, token and user url of this object, so a repeated login updates the
		 * existing account and the listener receives that same instance.
		 */
		@Override
		public void onSuccess(String username, String accessToken, String userUrl, int code)
		{
			_name = username;
			_token = accessToken;
			_userUrl = userUrl;
			if (loginListener != null)
				loginListener.onSugarSyncAccountAdded(SugarSyncAccount.this);
		}

		@Override
		public void onFailure(int code, String responseMessage, Throwable error)
		{
			// A 401 while signing in means the credentials were rejected, so the app's own message
			// replaces the server's text.
			showError(host, code == 401 ? host.getContext().getString(AppResources.StringIds.sugarsync_login_failed) : responseMessage);
		}

		@Override
		public void onError(int code, String msg, String responseMessage, Throwable error)
		{
			// Prefers the server's reply text and falls back to the local message.
			showError(host, responseMessage != null ? responseMessage : msg);
		}

		@Override
		public void onRequestCancelled()
		{
		}

		@Override
		public void onLinkResult(String url, String expire)
		{
		}
	}

	/**
	 * Shows why signing in failed; closing the message asks for the password again.
	 */
	private void showError(ActivityHost host, String message)
	{
		AlertDialog dialog = new AlertDialog.Builder(host.getActivity())
			.setTitle("SugarSync")
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, null)
			.create();
		// Dismissing the message in any way opens the login dialog again, with the stored listener
		// and the same host.
		dialog.setOnDismissListener(new SugarSyncLoginRetryListener(this, host));
		dialog.show();
	}

	/**
	 * A refused token: the user signs in again, and the new token replaces this account's in the
	 * store.
	 */
	private void onTokenRefused(final ActivityHost host)
	{
		// send runs on a worker thread, so the login dialog is posted to the UI thread through the
		// host.
		host.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				login(new SugarSyncListener()
				{
					@Override
					public void onSugarSyncAccountAdded(SugarSyncAccount account)
					{
						// Runs only after a successful re-login. The account, now holding the new
						// token, is moved to the end of the .accountSettings store, and the store
						// is then saved.
						AccountStore store = new AccountStore(host.getContext(), ".accountSettings");
						store.moveAccountToEnd(account);
						store.save();
					}
				}, host);
			}
		});
	}

	/**
	 * The server url of the folder or file an entry uri names; the account root is the list of
	 * the user's folders.
	 */
	private String getResourceUrl(Uri uri)
	{
		// Example: an entry whose last segment is Report*abc gives id abc, and for a file the api
		// url plus /file/abc. A root uri, or a segment without *, has no id and maps to the user's
		// folder list.
		String id = OnlineDocsUtils.getFileId(uri);
		if (id == null)
			return _userUrl + "/folders";
		String type = SugarSyncUris.getResourceType(uri) == SugarSyncAccountEntry.ResourceType.FILE ? "file" : "folder";
		return SugarSyncHttp.getApiUrl() + "/" + type + "/" + id;
	}

	/**
	 * A non-null method enables output and sets the verb; null leaves a plain GET. The host
	 * argument is not read.
	 */
	private HttpConnection open(String url, String method, ActivityHost host) throws IOException
	{
		HttpConnection conn = SugarSyncHttp.openConnection(new URL(url));
		if (method != null)
		{
			conn.setDoOutput(true);
			conn.setRequestMethod(method);
		}
		conn.setRequestProperty("Authorization", _token);
		// Each new request starts out uncancelled and becomes the one that endRequest and
		// cancelRequest close.
		synchronized (this)
		{
			cancelled = false;
			connection = conn;
		}
		return conn;
	}

	/**
	 * Sends the request and checks the reply; a refused token asks for signing in again.
	 */
	private int send(HttpConnection conn, ActivityHost host) throws IOException, CanceledException
	{
		// Returns the status only for codes below 400. Every failure path closes the connection,
		// either directly or through the cancelRequest that caused it, so callers call endRequest
		// themselves only after a success.
		int code;
		try
		{
			code = conn.getResponseCode();
		}
		catch (IOException e)
		{
			// An IOException that follows cancelRequest closing the connection is reported as a
			// cancel, not as a network error.
			if (cancelled)
				throw new CanceledException();
			endRequest();
			throw e;
		}
		// 401 means the token was refused. With a host the user is asked to sign in again, and
		// InvalidTokenException is thrown in both cases. openStream passes null, so it only gets
		// the exception.
		if (code == 401)
		{
			endRequest();
			if (host != null)
				onTokenRefused(host);
			throw new InvalidTokenException();
		}
		if (code == 404)
		{
			endRequest();
			throw new FileNotFoundException(conn.getResponseMessage());
		}
		// Any other 4xx or 5xx reply becomes an IOException whose message is the code followed by
		// the server's reason text.
		if (code >= 400)
		{
			endRequest();
			throw new IOException(code + " " + conn.getResponseMessage());
		}
		return code;
	}

	/**
	 * The connection is taken under the lock and closed outside it. A second call finds null and
	 * does nothing.
	 */
	public void endRequest()
	{
		HttpConnection conn;
		synchronized (this)
		{
			conn = connection;
			connection = null;
		}
		if (conn != null)
			conn.close();
	}

	/**
	 * The flag is set before the close so that a worker blocked in send sees it when its read
	 * fails.
	 */
	public void cancelRequest()
	{
		synchronized (this)
		{
			cancelled = true;
		}
		endRequest();
	}

	public void cancelOperation()
	{
		cancelRequest();
	}

	/**
	 * Builds the body of a create request. The name and the media type are escaped with
	 * htmlEncode, so xml("folder", "A&B", null) puts A&amp;B inside displayName and adds no
	 * mediaType element.
	 */
	private String xml(String element, String name, String mimeType)
	{
		String body = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><" + element + "><displayName>" + TextUtils.htmlEncode(name) + "</displayName>";
		if (mimeType != null)
			body += "<mediaType>" + TextUtils.htmlEncode(mimeType) + "</mediaType>";
		return body + "</" + element + ">";
	}

	/**
	 * Creates an item in a folder and returns the id the server gave it.
	 */
	private String createItem(Uri parentUri, String body, ActivityHost host) throws IOException, CanceledException
	{
		HttpConnection conn = open(getResourceUrl(parentUri), "POST", host);
		conn.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
		OutputStream os = conn.getOutputStream();
		os.write(body.getBytes("UTF-8"));
		os.close();
		send(conn, host);
		// The new item's id is the last path part of the reply's Location header. A reply without
		// that header ends in an IOException.
		String location = conn.getHeaderField("Location");
		// Must come after the header is read, because it closes the connection.
		endRequest();
		if (location == null)
			throw new IOException();
		return SugarSyncUris.getLastPathComponent(location);
	}

	public FileCallbacks[] listFiles(ActivityHost host, Uri uri, AccountOperations.AccountListener listener)
	{
		ArrayList<SugarSyncAccountEntry> entries = new ArrayList<SugarSyncAccountEntry>();
		try
		{
			int start = 0;
			boolean more = true;
			// Each reply lists a slice of the folder, says whether more remain and gives the last
			// index it covered. The next request starts one past that index. Any failure goes to
			// listener.onError, and null is returned.
			while (more && !listener.isCancelled())
			{
				HttpConnection conn = open(getResourceUrl(uri) + "/contents?start=" + start, null, host);
				send(conn, host);
				SugarSyncContentsHandler handler = new SugarSyncContentsHandler(uri, false);
				InputStream is = conn.getInputStream();
				try
				{
					// The handler looks the elements up by their local names, which only a
					// namespace-aware parser reports.
					SAXParserFactory factory = SAXParserFactory.newInstance();
					factory.setNamespaceAware(true);
					XMLReader reader = factory.newSAXParser().getXMLReader();
					reader.setContentHandler(handler);
					reader.parse(new InputSource(is));
				}
				finally
				{
					is.close();
					endRequest();
				}
				entries.addAll(handler.getEntries());
				// Requiring the end index to be at least start stops the loop when a reply does
				// not advance. Otherwise the same page could be requested forever. Example: start
				// 0, end index 99 and more set gives start 100 for the next request.
				more = handler.hasMore() && handler.getEndIndex() >= start;
				start = handler.getEndIndex() + 1;
			}
		}
		catch (Throwable e)
		{
			listener.onError(e);
			return null;
		}
		// The account is attached only after every page has been read, so each entry's
		// getInputStream can use it.
		for (SugarSyncAccountEntry entry : entries)
			entry.setAccount(this);
		return entries.toArray(new FileCallbacks[entries.size()]);
	}

	public InputStream openStream(SugarSyncAccountEntry entry) throws IOException, CanceledException
	{
		// With no host, a refused token only throws and no login dialog appears. The open stream's
		// connection stays recorded as the current request, so endRequest or cancelRequest later
		// closes it.
		HttpConnection conn = open(getResourceUrl(entry.getEntryUri()) + "/data", null, null);
		send(conn, null);
		return conn.getInputStream();
	}

	/**
	 * The uri of the file with this name in the folder, null when there is none.
	 */
	public Uri findFileUri(String fileName, Uri parentDirUri, ActivityHost host) throws IOException
	{
		// ErrorKeeper rethrows any listing failure, so files is never null here. Only files match,
		// and only by exact name.
		FileCallbacks[] files = listFiles(host, parentDirUri, new ErrorKeeper());
		for (FileCallbacks file : files)
		{
			if (!file.isDirectory() && fileName.equals(file.getFileName()))
				return file.getUri();
		}
		return null;
	}

	public Uri createFile(Uri parentDirUri, String fileName, String mimeType, ActivityHost host) throws IOException, CanceledException
	{
		String id = createItem(parentDirUri, xml("file", fileName, mimeType), host);
		return SugarSyncUris.buildUri(parentDirUri, id, fileName, SugarSyncAccountEntry.ResourceType.FILE);
	}

	/**
	 * Writes the contents of a file; false when the upload was cancelled.
	 */
	public boolean uploadFile(InputStream stream, Uri fileUri, long length, ActivityHost host, UploadCallback callback) throws IOException, CanceledException
	{
		// Streams the input in chunks of 8192 bytes to the file's /data url with PUT.
		HttpConnection conn = open(getResourceUrl(fileUri) + "/data", "PUT", host);
		OutputStream os = conn.getOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = stream.read(buffer)) != -1)
		{
			// Checked before each chunk is written. A cancel closes the connection and returns
			// false without calling send.
			if (callback != null && callback.isCancelled())
			{
				cancelRequest();
				return false;
			}
			os.write(buffer, 0, read);
		}
		os.close();
		send(conn, host);
		endRequest();
		return true;
	}

	public FileCallbacks uploadStream(InputStream is, Uri dstDirUri, String fileName, String description, long expectedSize, ActivityHost host) throws IOException, SAXException, ParserConfigurationException
	{
		try
		{
			return upload(is, dstDirUri, fileName, description, expectedSize, host);
		}
		catch (CanceledException e)
		{
			// CanceledException is not among the declared exceptions, so it leaves as an unchecked
			// exception.
			throw new RuntimeException(e);
		}
	}

	private FileCallbacks upload(InputStream is, Uri dstDirUri, String fileName, String description, long expectedSize, ActivityHost host) throws IOException, CanceledException
	{
		// A file of the same name is reused, otherwise one is created, so uploading again writes
		// into the existing file. The description is passed to createFile as the media type.
		Uri fileUri = findFileUri(fileName, dstDirUri, host);
		if (fileUri == null)
			fileUri = createFile(dstDirUri, fileName, description, host);
		uploadFile(is, fileUri, expectedSize, host, null);
		// The returned entry is filled from values already known rather than read back: the
		// expected size, and the current time as the modification time.
		SugarSyncAccountEntry entry = new SugarSyncAccountEntry(dstDirUri, SugarSyncAccountEntry.ResourceType.FILE);
		entry.setName(fileName);
		// The id is the text after the last * in the file uri's last segment.
		entry.setRef(OnlineDocsUtils.getFileId(fileUri));
		entry.setSize(expectedSize);
		entry.setLastModified(System.currentTimeMillis());
		entry.setAccount(this);
		return entry;
	}

	public FileCallbacks createFolder(String name, Uri parentUri, ActivityHost host)
	{
		try
		{
			String id = createItem(parentUri, xml("folder", name, null), host);
			SugarSyncAccountEntry entry = new SugarSyncAccountEntry(parentUri, SugarSyncAccountEntry.ResourceType.FOLDER);
			entry.setName(name);
			entry.setRef(id);
			entry.setAccount(this);
			return entry;
		}
		catch (IOException e)
		{
			// Both checked failures are wrapped, because this method declares none.
			throw new RuntimeException(e);
		}
		catch (CanceledException e)
		{
			throw new RuntimeException(e);
		}
	}

	public void deleteEntry(Uri uri, ActivityHost host) throws IOException, CanceledException
	{
		HttpConnection conn = open(getResourceUrl(uri), "DELETE", host);
		send(conn, host);
		endRequest();
	}

	/**
	 * Keeps the failure of a listing made for another operation, which then throws it.
	 */
	private static class ErrorKeeper implements AccountOperations.AccountListener
	{
		@Override
		public void onError(Throwable error)
		{
			// Checked errors are wrapped, because onError declares none. The throw escapes the
			// catch in listFiles, so the caller gets the exception instead of a null result.
			throw error instanceof RuntimeException ? (RuntimeException) error : new RuntimeException(error);
		}

		@Override
		public boolean isCancelled()
		{
			return false;
		}
	}

}
