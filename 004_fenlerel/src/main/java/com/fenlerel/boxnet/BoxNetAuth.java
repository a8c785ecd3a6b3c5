/*
 * Runs Box operations for one account through a BoxClient whose API, upload and OAuth hosts can be
 * redirected by system properties. connect has to come first, because it registers this object for
 * token refreshes and hands the stored token to the client. Most operations call the SDK and then
 * checkTokenRefreshed, which turns a refresh that happened in the meantime into a TOKEN_REFRESHED
 * BoxNetException. Null folder ids fall back to the root. Sign-in goes through requestToken:
 * reauthenticate calls it on the calling thread, and startAuthentication calls it on a background
 * thread that reports back on the UI thread.
 */
package com.fenlerel.boxnet;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.box.boxandroidlibv2.dao.BoxAndroidFile;
import com.box.boxandroidlibv2.dao.BoxAndroidFolder;
import com.box.boxjavalibv2.BoxClient;
import com.box.boxjavalibv2.BoxConfigBuilder;
import com.box.boxjavalibv2.IBoxConfig;
import com.box.boxjavalibv2.authorization.OAuthRefreshListener;
import com.box.boxjavalibv2.dao.BoxCollection;
import com.box.boxjavalibv2.dao.BoxFile;
import com.box.boxjavalibv2.dao.BoxFolder;
import com.box.boxjavalibv2.dao.BoxOAuthToken;
import com.box.boxjavalibv2.dao.BoxTypedObject;
import com.box.boxjavalibv2.dao.IAuthData;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.boxjavalibv2.filetransfer.IFileTransferListener;
import com.box.boxjavalibv2.jsonparsing.BoxJSONParser;
import com.box.boxjavalibv2.jsonparsing.BoxResourceHub;
import com.box.boxjavalibv2.requests.requestobjects.BoxFolderDeleteRequestObject;
import com.box.boxjavalibv2.requests.requestobjects.BoxFolderRequestObject;
import com.box.boxjavalibv2.requests.requestobjects.BoxImageRequestObject;
import com.box.boxjavalibv2.requests.requestobjects.BoxItemCopyRequestObject;
import com.box.boxjavalibv2.requests.requestobjects.BoxItemRequestObject;
import com.box.boxjavalibv2.requests.requestobjects.BoxPagingRequestObject;
import com.box.restclientv2.exceptions.BoxRestException;
import com.box.restclientv2.requestsbase.BoxDefaultRequestObject;
import com.box.restclientv2.requestsbase.BoxFileUploadRequestObject;
import com.fenlerel.boxnet.exception.BoxNetException;
import com.fenlerel.office.AccountOperations;
import com.fenlerel.office.filesList.FileCallbacks;
import com.fenlerel.office.onlineDocs.OnlineDocsUtils;
import com.fenlerel.office.onlineDocs.accounts.BoxNetAccountV2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The Box client of one account: the entries and AccountMethods make every Box request through
 * it, on the Box Java SDK. The account's folder ids are the Box ids, "0" being the root.
 */
public class BoxNetAuth implements OAuthRefreshListener
{
	/**
	 * Told how signing in to Box ended.
	 */
	public interface BoxAuthListener
	{
		void onBoxAuth(BoxClient client, String login, int requestCode);
		void onErrorMessage(String message);
		void onCompleted();
	}

	/**
	 * The settings that point the requests at another server, for example a local stand-in, as
	 * scheme://host:port.
	 */
	public static final String API_URL_SETTING = "com.fenlerel.boxnet.apiUrl";
	public static final String UPLOAD_URL_SETTING = "com.fenlerel.boxnet.uploadUrl";
	public static final String OAUTH_URL_SETTING = "com.fenlerel.boxnet.oauthUrl";

	/**
	 * Passed to every BoxClient this class builds and to the code-for-token exchange; requestToken
	 * URL-encodes the id before putting it in the query string.
	 */
	private static final String CLIENT_ID = "YOUR_BOX_CLIENT_ID";
	private static final String CLIENT_SECRET = "YOUR_BOX_CLIENT_SECRET";
	private static final String ROOT_FOLDER_ID = "0";
	/**
	 * Fields added to each page request in listFiles.
	 */
	private static final String[] LIST_FIELDS = { "name", "size", "modified_at", "parent" };

	private final BoxNetAccountV2 account;
	private final BoxClient client;
	private BoxOAuthToken token;
	/**
	 * Set by onRefresh and cleared by checkTokenRefreshed, which may run on different threads;
	 * volatile makes the change visible to the thread that runs the request.
	 */
	private volatile boolean tokenRefreshed = false;

	public BoxNetAuth(BoxNetAccountV2 account, BoxOAuthToken token)
	{
		this.account = account;
		this.token = token;
		this.client = createClient();
	}

	private static BoxClient createClient()
	{
		BoxConfigBuilder config = new BoxConfigBuilder();
		URI api = URI.create(System.getProperty(API_URL_SETTING, BoxConfigBuilder.API_URL_SCHEME + "://" + BoxConfigBuilder.API_URL_AUTHORITY));
		// The upload host falls back first to the API override and then to the SDK's upload
		// default, so setting only the API property redirects uploads too.
		URI upload = URI.create(System.getProperty(UPLOAD_URL_SETTING, System.getProperty(API_URL_SETTING,
				BoxConfigBuilder.UPLOAD_URL_SCHEME + "://" + BoxConfigBuilder.UPLOAD_URL_AUTHORITY)));
		URI oauth = URI.create(getOAuthUrl());
		config.apiUrlScheme(api.getScheme());
		config.apiUrlAuthority(api.getAuthority());
		// Downloads reuse the API scheme and authority; there is no separate download setting.
		config.setDownloadUrlScheme(api.getScheme());
		config.setDownloadUrlAuthority(api.getAuthority());
		config.setUploadUrlScheme(upload.getScheme());
		config.setUploadUrlAuthority(upload.getAuthority());
		config.setAuthUrlScheme(oauth.getScheme());
		config.setOAuthUrlAuthority(oauth.getAuthority());
		IBoxConfig boxConfig = config.build();
		return new BoxClient(CLIENT_ID, CLIENT_SECRET, new BoxResourceHub(), new BoxJSONParser(new BoxResourceHub()), boxConfig);
	}

	private static String getOAuthUrl()
	{
		// Same fallback chain as for uploads: the OAuth override, then the API override, then the
		// SDK default.
		return System.getProperty(OAUTH_URL_SETTING, System.getProperty(API_URL_SETTING,
				BoxConfigBuilder.OAUTH_URL_SCHEME + "://" + BoxConfigBuilder.OAUTH_URL_AUTHORITY));
	}

	/**
	 * Hands the stored token to the client. A refreshed token is kept in the account, and the next
	 * call reports TOKEN_REFRESHED so that the caller saves the account.
	 */
	public void connect()
	{
		// The listener is registered before authenticate so that any refresh the client performs
		// reaches onRefresh; without a stored access token, nothing is handed over until
		// reauthenticate supplies one.
		client.addOAuthRefreshListener(this);
		if (token != null && token.getAccessToken() != null)
			client.authenticate(token);
	}

	@Override
	public void onRefresh(IAuthData newAuthData)
	{
		token = (BoxOAuthToken) newAuthData;
		// The account saves the new token before the flag is raised, so by the time a caller sees
		// TOKEN_REFRESHED the token is already stored.
		account.saveToken(token);
		tokenRefreshed = true;
	}

	private void checkTokenRefreshed()
	{
		if (tokenRefreshed)
		{
			// Cleared before throwing so that each refresh is reported once, by the first checked
			// operation that finishes after it, even though that Box operation itself has already
			// completed.
			tokenRefreshed = false;
			throw new BoxNetException(BoxNetException.Status.TOKEN_REFRESHED);
		}
	}

	private static String folderId(String id)
	{
		return (id != null) ? id : ROOT_FOLDER_ID;
	}

	public FileCallbacks[] listFiles(Uri uri, AccountOperations.AccountListener listener)
			throws BoxRestException, BoxServerException, AuthFatalFailureException
	{
		// Every entry takes the writability of the listed folder's uri.
		boolean writable = OnlineDocsUtils.isWritable(uri);
		List<FileCallbacks> entries = new ArrayList<FileCallbacks>();
		int offset = 0;
		while (true)
		{
			// Pages of up to 1000 items; the offset moves on by the number of entries actually
			// returned.
			BoxPagingRequestObject request = BoxPagingRequestObject.pagingRequestObject(1000, offset);
			for (String field : LIST_FIELDS)
				request.getRequestExtras().addField(field);
			BoxCollection items = client.getFoldersManager().getFolderItems(folderId(OnlineDocsUtils.getFileId(uri)), request);
			// Checked after each page, so a refresh ends the listing with TOKEN_REFRESHED and
			// drops the pages already gathered.
			checkTokenRefreshed();
			// Cancellation returns null rather than the entries so far, and it is seen only
			// between pages.
			if (listener != null && listener.isCancelled())
				return null;
			for (BoxTypedObject item : items.getEntries())
			{
				// Items that are neither folders nor files are left out.
				if (item instanceof BoxFolder)
					entries.add(new BoxNetFolder(account, uri, new BoxAndroidFolder((BoxFolder) item), writable));
				else if (item instanceof BoxFile)
					entries.add(new BoxNetFile(account, uri, new BoxAndroidFile((BoxFile) item), writable));
			}
			offset += items.getEntries().size();
			Integer total = items.getTotalCount();
			// Stops on an empty page, a missing total, or once the offset reaches the total; with
			// a total of 2500, requests go out at offsets 0, 1000 and 2000, and the loop stops at
			// 2500.
			if (items.getEntries().isEmpty() || total == null || offset >= total.intValue())
				break;
		}
		return entries.toArray(new FileCallbacks[entries.size()]);
	}

	/**
	 * A new version of the file fileId when the paste replaces one, otherwise a new file named
	 * fileName in the folder folderId. (AccountMethods hands the id to replace on first and the
	 * name second.)
	 */
	public BoxAndroidFile uploadFile(InputStream is, String fileId, String fileName, String folderId)
			throws BoxRestException, BoxServerException, AuthFatalFailureException, InterruptedException
	{
		try
		{
			// A non-null fileId means a new version and folderId is not looked at; otherwise the
			// new file goes into folderId, or into the root when that is null.
			BoxFile file = (fileId != null)
					? client.getFilesManager().uploadNewVersion(fileId, BoxFileUploadRequestObject.uploadNewVersionRequestObject(fileName, is))
					: client.getFilesManager().uploadFile(BoxFileUploadRequestObject.uploadFileRequestObject(folderId(folderId), fileName, is));
			checkTokenRefreshed();
			return new BoxAndroidFile(file);
		}
		catch (com.box.boxjavalibv2.exceptions.BoxJSONException e)
		{
			// JSON parsing failures from the SDK are rethrown as BoxRestException, so the declared
			// exceptions stay the same.
			throw new BoxRestException(e, e.getMessage());
		}
	}

	/**
	 * Saves the local file back under name: a new version of fileId when it is known, otherwise a
	 * new file in folderId, or in parentFolderId when the file's own folder is the account root.
	 */
	public BoxFile uploadFile(File file, String name, String fileId, String folderId, String parentFolderId, IFileTransferListener listener)
			throws BoxRestException, BoxServerException, AuthFatalFailureException, InterruptedException
	{
		try
		{
			BoxFile result;
			if (fileId != null)
			{
				BoxFileUploadRequestObject request = BoxFileUploadRequestObject.uploadNewVersionRequestObject(name, file);
				// The transfer listener is attached to the request in both branches.
				request.setListener(listener);
				result = client.getFilesManager().uploadNewVersion(fileId, request);
			}
			else
			{
				// folderId takes precedence; only when it is null does parentFolderId apply, and
				// the root when that is null as well.
				String target = (folderId != null) ? folderId : folderId(parentFolderId);
				BoxFileUploadRequestObject request = BoxFileUploadRequestObject.uploadFileRequestObject(target, name, file);
				request.setListener(listener);
				result = client.getFilesManager().uploadFile(request);
			}
			checkTokenRefreshed();
			return result;
		}
		catch (com.box.boxjavalibv2.exceptions.BoxJSONException e)
		{
			throw new BoxRestException(e, e.getMessage());
		}
	}

	public void downloadFile(String fileId, File destination, IFileTransferListener listener)
			throws BoxRestException, BoxServerException, AuthFatalFailureException, IOException, InterruptedException
	{
		// The trailing null is the SDK's request object, so no extra request options are sent.
		client.getFilesManager().downloadFile(fileId, destination, listener, null);
		checkTokenRefreshed();
	}

	public InputStream getInputStream(String fileId)
			throws BoxRestException, BoxServerException, AuthFatalFailureException
	{
		// The caller owns the returned stream and must close it.
		return client.getFilesManager().downloadFile(fileId, (BoxDefaultRequestObject) null);
	}

	public Bitmap fetchThumbnail(String fileId, int minWidth, int minHeight, int maxWidth, int maxHeight, String extension)
			throws BoxRestException, BoxServerException, AuthFatalFailureException, IOException
	{
		BoxImageRequestObject request = BoxImageRequestObject.previewRequestObject()
				.setMinWidth(minWidth).setMinHeight(minHeight).setMaxWidth(maxWidth).setMaxHeight(maxHeight);
		// Asks for a PNG thumbnail within the given minimum and maximum sizes.
		InputStream in = client.getFilesManager().downloadThumbnail(fileId, "png", request);
		try
		{
			// decodeStream returns null for data it cannot decode, and that null is passed on to
			// the caller.
			return BitmapFactory.decodeStream(in);
		}
		finally
		{
			// Closed in finally so the stream is released even when decoding throws.
			in.close();
		}
	}

	/**
	 * Deletes a file or, with all it holds, a folder.
	 */
	public void unlink(String itemId, String type)
			throws BoxRestException, BoxServerException, AuthFatalFailureException
	{
		// Any type other than "folder" is treated as a file; the true flag makes the folder delete
		// recursive.
		if ("folder".equals(type))
			client.getFoldersManager().deleteFolder(itemId, BoxFolderDeleteRequestObject.deleteFolderRequestObject(true));
		else
			client.getFilesManager().deleteFile(itemId, null);
		checkTokenRefreshed();
	}

	public void copyFile(String fileId, String folderId)
			throws BoxRestException, BoxServerException, AuthFatalFailureException
	{
		client.getFilesManager().copyFile(fileId, BoxItemCopyRequestObject.copyItemRequestObject(folderId(folderId)));
		checkTokenRefreshed();
	}

	/**
	 * Moves a file or folder into the folder folderId.
	 */
	public void moveItem(String itemId, String folderId, String type)
			throws BoxRestException, BoxServerException, AuthFatalFailureException, IOException
	{
		if ("folder".equals(type))
		{
			// Folders and files are both moved by changing their parent, but through different
			// managers and request objects.
			BoxFolderRequestObject request = BoxFolderRequestObject.updateFolderRequestObject();
			request.setParent(folderId(folderId));
			client.getFoldersManager().updateFolderInfo(itemId, request);
		}
		else
		{
			BoxItemRequestObject request = com.box.boxjavalibv2.requests.requestobjects.BoxFileRequestObject.getRequestObject();
			request.setParent(folderId(folderId));
			client.getFilesManager().updateFileInfo(itemId, (com.box.boxjavalibv2.requests.requestobjects.BoxFileRequestObject) request);
		}
		checkTokenRefreshed();
	}

	/**
	 * A new folder in the folder parentId. A name that exists already comes back as a
	 * BoxServerException with status 409.
	 */
	public BoxAndroidFolder createFolder(String name, String parentId) throws BoxServerException
	{
		try
		{
			// A null parentId creates the folder under the root.
			BoxFolder folder = client.getFoldersManager().createFolder(
					BoxFolderRequestObject.createFolderRequestObject(name, folderId(parentId)));
			checkTokenRefreshed();
			return new BoxAndroidFolder(folder);
		}
		catch (BoxRestException e)
		{
			// REST and fatal auth failures become BoxNetExceptions carrying only the message;
			// BoxServerException, which carries the status, passes through unchanged.
			throw new BoxNetException(e.getMessage());
		}
		catch (AuthFatalFailureException e)
		{
			throw new BoxNetException(e.getMessage());
		}
	}

	/**
	 * Signs in again on the calling thread and keeps the new token in the account.
	 */
	public void reauthenticate(Activity activity)
	{
		try
		{
			// The client switches to the new token before the account saves it; any failure,
			// including an IOException from the HTTP call, becomes a BoxNetException with only its
			// message.
			BoxOAuthToken newToken = requestToken(client);
			client.authenticate(newToken);
			token = newToken;
			account.saveToken(newToken);
		}
		catch (Exception e)
		{
			throw new BoxNetException(e.getMessage());
		}
	}

	/**
	 * Asks the authorization endpoint for a code and trades it for a token.
	 */
	private static BoxOAuthToken requestToken(BoxClient boxClient) throws Exception
	{
		// Built on the same OAuth host the client uses, with response_type=code, the URL-encoded
		// client id and a fresh state token for each request.
		URL url = new URL(getOAuthUrl() + BoxConfigBuilder.OAUTH_WEB_URL_PATH + "?response_type=code&client_id="
				+ URLEncoder.encode(CLIENT_ID, "UTF-8") + "&state=" + com.box.boxjavalibv2.utils.Utils.generateStateToken());
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Redirects are not followed, so the Location header of the redirect response itself can
		// be read along with the code in its query.
		conn.setInstanceFollowRedirects(false);
		String location = conn.getHeaderField("Location");
		// The response code is kept only for the error message.
		int code = conn.getResponseCode();
		conn.disconnect();
		// A Location whose query holds code=abc yields abc; a missing header or a missing code
		// parameter fails with the HTTP status in the message.
		String authCode = (location != null) ? Uri.parse(location).getQueryParameter("code") : null;
		if (authCode == null)
			throw new BoxNetException("Box sign-in failed (" + code + ")");
		// Trades the authorization code for a token through the client's OAuth manager.
		return boxClient.getOAuthManager().createOAuth(authCode, CLIENT_ID, CLIENT_SECRET, null);
	}

	/**
	 * Signs in to Box off the UI thread; the listener hears the signed-in client on the UI thread,
	 * its login still unknown, or the error message.
	 */
	public static void startAuthentication(final Activity activity, final BoxAuthListener listener, final int requestCode)
	{
		// A new thread for each call; nothing joins or cancels it, and the listener is reached
		// only through runOnUiThread.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// A fresh client of its own, separate from any BoxNetAuth, with no refresh
					// listener registered on it.
					final BoxClient boxClient = createClient();
					boxClient.authenticate(requestToken(boxClient));
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// onCompleted always follows onBoxAuth or onErrorMessage within the
							// same UI-thread task.
							listener.onBoxAuth(boxClient, null, requestCode);
							listener.onCompleted();
						}
					});
				}
				catch (final Exception e)
				{
					// Any exception, including a BoxNetException from requestToken, reaches the
					// listener only as its message.
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							listener.onErrorMessage(e.getMessage());
							listener.onCompleted();
						}
					});
				}
			}
		}, "BoxNetAuth").start();
	}
}
