/*
 * Uploads, lists, creates, deletes and downloads Google Drive files for one GoogleAccount, once
 * connect has found or obtained an access token. connect reads a stored "gdriveToken", else trades
 * a stored refresh token, else runs interactive authorization on the UI thread and blocks until
 * onAuthenticated or onAuthError wakes it. buildDriveService then creates the drive field that
 * every later request uses. Files are addressed by app URIs whose last segment is "title*id", and
 * the static URI helpers split those segments apart again. Uploads pick a mime type, reuse an
 * existing file id when one matches, and turn HTTP status codes into app exceptions through
 * handleHttpError.
 */
package com.fenlerel.gdrive;

import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.fenlerel.io.ProgressNotificationInputStream;
import com.fenlerel.office.exceptions.CanceledException;
import com.fenlerel.office.exceptions.InvalidTokenException;
import com.fenlerel.office.exceptions.RemoteFileNotFoundException;
import com.fenlerel.office.exceptions.ServerErrorException;
import com.fenlerel.office.filesList.FileListEntry;
import com.fenlerel.office.filesList.LocalFileItem;
import com.fenlerel.office.onlineDocs.accounts.GoogleAccount;
import com.fenlerel.office.TaskCallback;
import com.fenlerel.skydrive.SkyDriveUris;
import com.fenlerel.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleDriveClient implements GoogleAuthenticator.CloudPrintAuthCallback
{

	/**
	 * Adapts uploader progress callbacks to the app's ProgressNotificationInputStream listener;
	 * with a null listener every callback does nothing.
	 */
	public static class UploadProgressListener implements MediaHttpUploaderProgressListener
    {   
        private final ProgressNotificationInputStream.ProgressListener progressListener;
        
        public UploadProgressListener(ProgressNotificationInputStream.ProgressListener listener)
        {
            progressListener = listener;
        }
                
        @Override
        public void progressChanged(MediaHttpUploader mediaHttpUploader) 
        {
            if (progressListener != null)
            {
                MediaHttpUploader.UploadState state = mediaHttpUploader.cb();
                // Callbacks in any other upload state are dropped, so the listener hears only
                // about media progress and completion.
                if ((state == MediaHttpUploader.UploadState.MEDIA_IN_PROGRESS) || (state == MediaHttpUploader.UploadState.MEDIA_COMPLETE))
                    progressListener.onProgress(mediaHttpUploader.ca());  
            }
        }
    }
	private static final Boolean BOOLEAN_FALSE = Boolean.FALSE;
	/**
	 * Added to every list query so that trashed files never appear; Boolean.FALSE concatenates as
	 * "trashed=false".
	 */
	private static final String TRASHED_FILTER ="trashed="+BOOLEAN_FALSE;
	/**
	 * The native document, spreadsheet and presentation types; isGoogleDocType checks against
	 * exactly these three.
	 */
	private static final String[] GOOGLE_DOC_MIME_TYPES = new String[]{"application/vnd.google-apps.document",
															"application/vnd.google-apps.spreadsheet",
															"application/vnd.google-apps.presentation"};
	/**
	 * Used when overwriting a native Google file with a local upload: the native type is replaced
	 * by its matching Office Open XML type, so a spreadsheet becomes the .sheet type.
	 */
	public static final Map<String,String> EXPORT_MIME_TYPES = new HashMap<String,String>();
	static{
		EXPORT_MIME_TYPES.put("application/vnd.google-apps.document","application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		EXPORT_MIME_TYPES.put("application/vnd.google-apps.spreadsheet","application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		EXPORT_MIME_TYPES.put("application/vnd.google-apps.presentation","application/vnd.openxmlformats-officedocument.presentationml.presentation");
	}

    /**
     * Joins title and id in one URI segment. getTitleFromUri and getIdFromUri split at its last
     * occurrence, so a title may itself contain '*'.
     */
    private static char SEPARATOR = '*';

    /**
     * Example: title "Report" and id "abc1" append the segment "Report*abc1" to adapterUri.
     */
    public static Uri buildUri(Uri adapterUri,com.google.api.services.drive.model.File file)
    {
        String id = file.getId();
        String title = file.getTitle();
        Uri res = adapterUri.buildUpon().appendPath(title+SEPARATOR+id).build();
        return res;
    }
    /**
     * Set only by buildDriveService and cleared by signOut, so connect must run before any Drive
     * request.
     */
    private Drive drive;
    protected String token=null;
    /**
     * Volatile because onAuthenticated may replace it from the authorization callback while a
     * worker thread reads it.
     */
    protected volatile GoogleAccount account;

    private AccountManagerFuture<Bundle> authFuture = null;
    /**
     * Written by onAuthError and read by waitForAuthentication after it wakes; reset to null
     * before each authorization.
     */
    private volatile Throwable authError = null;
    protected final Activity activity;
    
    protected GoogleDriveClient(GoogleAccount inAccount,Activity inActivity)
    {
        account = inAccount;
        activity=inActivity;
    }

    /**
     * The constructors are protected, so callers obtain clients through this factory.
     */
    public static GoogleDriveClient newInstance(GoogleAccount inAccount, Activity inActivity)
    {
        // a result of 0 from the availability check selects the Play services client
        return com.google.android.gms.b.d.g(inActivity) == 0
                ? new PlayServicesGoogleDriveClient(inAccount, inActivity)
                : new GoogleDriveClient(inAccount, inActivity);
    }

    /**
     * Chooses the upload mime type, then streams the local file through a progress-reporting
     * stream into uploadFile, which decides whether to update or insert.
     */
    public com.google.api.services.drive.model.File uploadLocalFile(File file,String title,String overwriteId,String folderName,boolean convert,ProgressNotificationInputStream.ProgressListener progressListener) throws IOException
	{
		String mimeType = null;
		com.google.api.services.drive.model.File origFile = null;
		try{
			// New uploads take their type from the title's extension. Overwrites keep the existing
			// file's type when Drive reports one.
			if (overwriteId == null)
				mimeType = LocalFileItem.getMimeTypeForExtension(LocalFileItem.extractExtension(title));
			else
			{
				// Only mimeType and title of the existing file are requested, because nothing else
				// is read here.
				Drive.Files.Get files = drive.eb().bU(overwriteId);
				files.u(true);
				files.bV("mimeType, title");
				origFile = files.ee();
				mimeType = origFile.getMimeType();
				if (mimeType == null)
					mimeType = LocalFileItem.getMimeTypeForExtension(LocalFileItem.extractExtension(title));
				// For a native Google type, the type comes from the original title's extension
				// instead: "txt" gives text/plain, "rtf" gives application/rtf, and anything else
				// gives the Office type from EXPORT_MIME_TYPES.
				if (isGoogleDocType(mimeType))
				{
					String origTitle = null;
					origTitle = LocalFileItem.extractExtension(origFile.getTitle());
					if ("txt".equalsIgnoreCase(origTitle))
						mimeType = "text/plain";
					else if ("rtf".equalsIgnoreCase(origTitle))
						mimeType = "application/rtf";
					else
						mimeType = EXPORT_MIME_TYPES.get(mimeType);	
				}
			}
		}
		catch (GoogleJsonResponseException e)
        {
            // handleHttpError always throws, so a failed lookup never reaches the upload below.
            handleHttpError(e.getStatusCode(), e);
        }
        catch (HttpResponseException e)
        {
            handleHttpError(e.getStatusCode(), e);
        }
		// The same progressListener is given to this stream and, through uploadFile, to the
		// uploader callbacks.
		ProgressNotificationInputStream pinp = new ProgressNotificationInputStream(new FileInputStream(file),progressListener);
		try {
		// setLength lets the content report file.length(), which updateFile and insertFile test
		// for zero.
		InputStreamContent content = new InputStreamContent(mimeType,pinp).setLength(file.length()); 

		return uploadFile(content, overwriteId, title, mimeType, folderName,convert,progressListener);		
		} finally {
			// Closing in finally releases the FileInputStream whether the upload returns or
			// throws.
			pinp.close();
		}
	}

    /**
     * Fetches the current metadata of fileId, replaces its mime type and length, and sends it back
     * with or without content.
     */
    private com.google.api.services.drive.model.File updateFile (AbstractInputStreamContent content,String fileId,String mime,MediaHttpUploaderProgressListener uploadProgressListener) throws IOException
    {
        com.google.api.services.drive.model.File file = drive.eb().bU(fileId).ee();
        // Captured before the mime type is replaced, because the flag set below depends on what
        // the file was, not on what is being uploaded.
        String origMime = file.getMimeType();
        file.cc(mime);
        file.g(content.getLength());
        Drive.Files.Update update;
        // A zero-length upload sends metadata only. Otherwise the content goes with it in chunks
        // of 512*1024 = 524288 bytes, and uploadProgressListener receives progress.
        if (content.getLength() == 0)
            update = drive.eb().a(fileId, file);
        else
        {
            update = drive.eb().a(fileId, file, content);
            update.ef().s(512*1024);
            update.ef().a(uploadProgressListener);
        }
        if (isGoogleDocType(origMime))
            update.b(true);
        else
            update.b(false);
        // Same field list as insertFile, so callers get comparable File objects whichever path
        // ran.
        update.cb("id, title, mimeType, modifiedDate, fileSize, description, exportLinks, downloadUrl, editable, fileExtension, userPermission(role)");
        update.c(true);
        file = update.ee();   
        return file;
	}  

	/**
	 * Creates a new file from buildFileMetadata. As in updateFile, zero-length content is left out
	 * of the request and any other content is uploaded in 524288-byte chunks.
	 */
	private com.google.api.services.drive.model.File insertFile (AbstractInputStreamContent content,String title,String mime,String folderId,boolean convert,MediaHttpUploaderProgressListener uploadProgressListener) throws IOException
	{
		com.google.api.services.drive.model.File file = buildFileMetadata(title,mime,folderId,content.getLength());

		Drive.Files.Insert insert;

		if (content.getLength() == 0)
			insert = drive.eb().a(file);
		else
		{
			insert = drive.eb().a(file,content);
	        insert.ef().s(512*1024);
	        insert.ef().a(uploadProgressListener);
		}
		insert.bX("id, title, mimeType, modifiedDate, fileSize, description, exportLinks, downloadUrl, editable, fileExtension, userPermission(role)");
        // convert arrives unchanged from uploadLocalFile or uploadStream.
        insert.a(convert);

		file = insert.ee();

		return file;
	}

	/**
	 * Returns the id of the first untrashed child of folderId whose title equals title exactly, or
	 * null if none does.
	 */
	private String findChildIdByTitle (String title,String folderId) throws IOException
	{
		String fileId = null;
		Drive.Files.List list =  drive.eb().ed();
		// quotes and backslashes in the title must not break the query
		String escapedTitle = title == null ? null : title.replace("\\", "\\\\").replace("'", "\\'");
        // Backslashes are doubled before quotes are escaped, so the backslash added for each quote
        // is not doubled again; O'Neil becomes O\'Neil inside the quoted literal.
        list.bZ("'"+folderId+"'" +" in parents and "+TRASHED_FILTER+" and title='"+escapedTitle+"'");
        list.bY("items(id, title)");
        FileList fileList = list.eg();
        List<com.google.api.services.drive.model.File> files = fileList.en();

        // The results are checked again with case-sensitive equals, and the first match wins when
        // titles repeat.
        for (com.google.api.services.drive.model.File cloudFile : files)
         	if (cloudFile.getTitle().equals(title))
         	{
         		fileId = cloudFile.getId();
         		break;
         	}

        return fileId;
	}

	/**
	 * Uploads a stream of known or unknown length into folder, reports no progress, and lets any
	 * IOException escape unchecked.
	 */
	public com.google.api.services.drive.model.File uploadStream(InputStream stream,String title, String mime,long prevSize,long remainingSize,boolean convert,String folder) 
	{
		com.google.api.services.drive.model.File res = null;
		try{
			// A null folder means the Drive root.
			if (folder == null)
				folder = "root";

			AbstractInputStreamContent content;
			// A remainingSize of -1 means the length is unknown, so the stream is first copied to
			// a cache file and FileContent supplies the length. Any other value is used as the
			// exact length.
			if (remainingSize != -1)
				content = new InputStreamContent(mime,stream).setLength(remainingSize);
			else
			{
				File cacheDir = activity.getCacheDir();
				// The name is fixed per extension, so a later call with the same mime type
				// overwrites the earlier cache copy.
				File cacheFile = new File(cacheDir,"gdriveStream."+LocalFileItem.getExtensionForMime(mime));
				OutputStream outp = null;
				try {
					outp = new FileOutputStream(cacheFile);
					FileUtils.copy(stream, outp);
				} finally {
					// outp stays null if the FileOutputStream constructor throws, and then there
					// is nothing to flush or close.
					if (outp != null)
					{
						outp.flush();
						outp.close();
					}
				}
				content = new FileContent(mime,cacheFile);
			}

			res = uploadFile(content, null, title, mime, folder,convert,null);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
		return res;
	}
	/**
	 * Builds metadata for insertFile. A parent reference is attached unless folderId is the "root"
	 * literal; in that case no parent is set.
	 */
	private com.google.api.services.drive.model.File buildFileMetadata(String title, String mime,
			String folderId, long contentLength) 
	{
		com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File();
        file.ce(title);
        file.g(contentLength);
        file.cc(mime);
        if ( folderId != "root")
        {
        	com.google.api.services.drive.model.ParentReference gfolder = new com.google.api.services.drive.model.ParentReference();
        	gfolder.cg(folderId);
        	gfolder.e(false);
        	file.b(Arrays.asList(gfolder));
        }
        return file;
	}
		
	/**
	 * Routes an upload: an explicit overwriteId updates that file, otherwise a same-titled child
	 * of folderId is updated, otherwise a new file is inserted. Repeated uploads of one title to
	 * one folder therefore replace content rather than add copies.
	 */
	private com.google.api.services.drive.model.File uploadFile(AbstractInputStreamContent content, String overwriteId,
			String title,
			String mime, String folderId,boolean convert,ProgressNotificationInputStream.ProgressListener progressListener) throws IOException 
	{
		try{
			UploadProgressListener uploadProgressListener = new UploadProgressListener(progressListener);
			if (overwriteId != null)
				return updateFile(content, overwriteId, mime,uploadProgressListener);
			else
			{
				if (folderId == null)
					folderId = "root";
				// The lookup runs even when convert is true; a match goes to updateFile, which
				// takes no convert flag.
				String cloudId = findChildIdByTitle(title,folderId);
				if (cloudId != null)
					return updateFile(content, cloudId, mime,uploadProgressListener);
				else
					return insertFile(content, title, mime, folderId,convert,uploadProgressListener);
			}	
		}
		catch (GoogleJsonResponseException e)
        {
            handleHttpError(e.getStatusCode(), e);
        }
        catch (HttpResponseException e)
        {
            handleHttpError(e.getStatusCode(), e);
        }
        return null;
	}
	/**
	 * Returns true only for the three types in GOOGLE_DOC_MIME_TYPES; null and the folder type
	 * give false.
	 */
	public static boolean isGoogleDocType(String mimeType)
	{
		boolean res = false;
		for (String s : GOOGLE_DOC_MIME_TYPES)
			if (s.equals(mimeType))
			{
				res = true;
				break;
			}
		return res;
	}
	/**
	 * Creates a folder under the folder whose id is the last segment of adapterUri, and wraps the
	 * result for the file list.
	 */
	public FileListEntry createFolder (Uri adapterUri,String folderName) throws IOException 
	{ 
		GoogleDriveFile gdf = null;
		com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File();
		try{
	        file.ce(folderName);
	        file.cc("application/vnd.google-apps.folder");
	        String parentUri = getIdFromUri(adapterUri);
	        // No parent is set for a segment without '*' (a null id) or for the "root" literal.
	        if (parentUri != null && parentUri != "root")
	        {
	        	com.google.api.services.drive.model.ParentReference gDriveParent = new com.google.api.services.drive.model.ParentReference();
	        	gDriveParent.cg(parentUri);
	        	gDriveParent.e(false);
	        	file.b(Arrays.asList(gDriveParent));
	        }
	        Drive.Files.Insert insert = drive.eb().a(file);
	        file = insert.ee();
		}
		catch (GoogleJsonResponseException e)
        {
            handleHttpError(e.getStatusCode(), e);
        }
        catch (HttpResponseException e)
        {
            handleHttpError(e.getStatusCode(), e);
        }
		// handleHttpError always throws, so file here is the result of the insert.
		gdf = new GoogleDriveFile(this,file,adapterUri);
		return gdf;
		
	}
    /**
     * The title is the text before the last '*'. For example, "Report*abc1" gives "Report". A
     * segment with no '*' is returned whole.
     */
    public static String getTitleFromUri(Uri uri)
    {
    	String decoded = SkyDriveUris.getLastSegment(uri);
    	if (decoded.lastIndexOf(SEPARATOR) >=0)
    		decoded = decoded.substring(0, decoded.lastIndexOf(SEPARATOR));
    	return decoded;
    }
    /**
     * Returns the text after the last '*', e.g. "abc1" from "Report*abc1", or null when the
     * segment has none.
     */
    public static String getIdFromUri(Uri uri)
    {
    	String id = null;
    	String decoded = SkyDriveUris.getLastSegment(uri);
    	int index = decoded.lastIndexOf(SEPARATOR);
    	if (index >= 0)
    	{
    		id = decoded.substring(index+1);
    	}
    	return id;
    }
    
    /**
     * Drops the last path component of the URI string and reads the id from the new last segment;
     * ".../Docs*f1/Report*abc1" gives "f1".
     */
    public static String getParentIdFromUri(Uri uri)
    {
    	String parentUriStr = uri.toString().substring(0, uri.toString().lastIndexOf('/'));
    	return getIdFromUri(Uri.parse(parentUriStr));
    }

    public static String buildGdrivePath(Uri uri)
    {
    	List<String> segments = uri.getPathSegments();
    	StringBuilder res = new StringBuilder();
    	res.append("gdrive://");
    	res.append(segments.get(0));
    	int nsegments = segments.size();
    	for (int i=1;i<nsegments;i++)
    	{
    		res.append('/');
    		String both = segments.get(i);
    		int lim = both.indexOf(SEPARATOR);
    		if (lim >= 0)
    			res.append(both.substring(0,lim));
    		else
    			res.append(both);
    	}
    	return res.toString();
    	
    }
    
	/**
	 * For the account URI, returns the top-level pseudo-folders. Otherwise returns the untrashed
	 * children of the folder named by the URI's id, or everything shared with the user.
	 */
	public List<com.google.api.services.drive.model.File> listFiles(Uri uri,final TaskCallback callback) throws IOException
	{
		List<com.google.api.services.drive.model.File> files = null;

        // When one string is a prefix of the other, String.compareTo returns the length
        // difference. So the account URI itself, or one that differs by one trailing character
        // such as '/', gives a value from -1 to 1 and takes the top-level branch.
        int cmp = uri.toString().compareTo(account.toString());
		Drive.Files.List list =  drive.eb().ed();
        list.u(true);
		list.bY("items(id, title, mimeType, modifiedDate, fileSize, description, exportLinks, downloadUrl, editable, fileExtension, userPermission(role))");
        if (cmp >= -1 && cmp <= 1)
        {
        	// The two entries are built locally with ids "root" and "shared_with_me", so listing
        	// the top level needs no network request, and the else branch recognizes these ids.
        	com.google.api.services.drive.model.File rootFolder =  new com.google.api.services.drive.model.File()
        			.cd("root")
        			.cc("application/vnd.google-apps.folder")
        			.ce("My Drive")
        			.d(false)
        			.g(0L)
        			.a(new DateTime(0L))
        			.cf("");
        	com.google.api.services.drive.model.File sharedFolder =  new com.google.api.services.drive.model.File()
        			.cd("shared_with_me")
        			.cc("application/vnd.google-apps.folder")
        			.ce("Shared with me")
        			.d(false)
        			.g(0L)
        			.a(new DateTime(0L))
        			.cf("");

        	files = new ArrayList<com.google.api.services.drive.model.File>(2);
        	files.add(rootFolder);
        	files.add(sharedFolder);
        }
        else
        {	
        	String folderId = getIdFromUri(uri);
        	// The pseudo-folder id selects the sharedWithMe query; every other id, "root"
        	// included, is used as a parent id.
        	if ("shared_with_me".equalsIgnoreCase(folderId))
        		list.bZ("sharedWithMe"+" and "+TRASHED_FILTER );
        	else
        		list.bZ("'"+folderId+"'" +" in parents and "+TRASHED_FILTER );

        	try {
        		FileList fileList = list.eg();
        		files = fileList.en();
        	}
        	catch (GoogleJsonResponseException e)
        	{
        		handleHttpError(e.getStatusCode(), e);
        	}
        	catch (HttpResponseException e)
        	{
        		handleHttpError(e.getStatusCode(), e);
        	}
        }
		return files;
	}	
    /**
     * Stores the account and wakes the thread blocked in waitForAuthentication; notifyAll needs
     * the monitor, hence the synchronized block.
     */
    @Override
    public void onAuthenticated(GoogleAccount acct) 
    {
        account = acct;
        synchronized (this)
        {
            this.notifyAll();
        }
    }
    /**
     * Records the failure before waking the waiter, so waitForAuthentication sees it when it
     * resumes.
     */
    @Override
    public void onAuthError(Throwable error) 
    {
        authError = error;
        synchronized (this)
        {
            this.notifyAll();
        }        
    }
    /**
     * authFuture is read once into a local, so a concurrent change cannot make it null between the
     * check and cancel(true).
     */
    public void cancelAuth()
    {
        AccountManagerFuture<Bundle> authFt = authFuture;
        if (authFt != null)
            authFt.cancel(true);
    }
    /**
     * Clears the access token and client but keeps the stored "gdriveRefreshToken", so the next
     * connect refreshes silently instead of asking the user.
     */
    public void signOut()
    {
        token = null;
        drive = null;
        account.putToken("gdriveToken", null);
    }
    /**
     * Maps a status code to an app exception and always throws. 401 gives InvalidTokenException,
     * 404 gives RemoteFileNotFoundException, and 500 and above (e.g. 503) give
     * ServerErrorException; any other code rethrows the source.
     */
    private void handleHttpError(int statusCode, IOException source) 
    {
        if (statusCode == 401) // unauthorized
        {
            throw sneakyThrow(new InvalidTokenException(source));
        }
        else if (statusCode == 404)
            throw sneakyThrow(new RemoteFileNotFoundException(source));
        else if (statusCode >= 500)
            throw sneakyThrow(new ServerErrorException(source));
        else
            throw sneakyThrow(source);

    }

	/**
	 * Opens the response body at downloadUrl with the authorized client; the caller owns the
	 * returned stream and must close it.
	 */
	public InputStream openDownloadStream(String downloadUrl) 
	{
		HttpRequest request;
		HttpResponse response = null;
		try {
			request = drive.dd().i(new GenericUrl(downloadUrl));
			try{
				response = request.cD();	
			}
			catch (GoogleJsonResponseException e)
	        {
	            handleHttpError(e.getStatusCode(), e);
	        }
	        catch (HttpResponseException e)
	        {
	            handleHttpError(e.getStatusCode(), e);
	        }
			// Reached only on success, because the catch blocks rethrow through handleHttpError.
			return response.getContent();
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}
	public GoogleAccount getAccount()
	{
		return account;
	}
	/**
	 * Builds the Drive client from the current token, and each request is passed through the
	 * credential by the initializer. connect calls this last, after token is settled.
	 */
	protected void buildDriveService()
	{
		final GoogleCredential credential = new GoogleCredential();    
        credential.aP(token);  
        drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
		    	.setHttpRequestInitializer(new HttpRequestInitializer() 
		        {
		    		@Override
		    		public void initialize(HttpRequest httpRequest) 
		            {
		    			credential.b(httpRequest);   
		    			httpRequest.u(60*1000);
		    			httpRequest.v(60*1000);
		            }
		        }
		    	).ec();
	}
	/**
	 * Blocks the calling thread until a token is settled, trying the stored access token first,
	 * then a stored refresh token, then interactive authorization.
	 */
	public void connect() 
	{
		token =  account.getToken("gdriveToken");
        if (token == null)
        {
        	try {
        		String refreshToken = account.getToken("gdriveRefreshToken");
        		if (refreshToken != null)
        		{
        			token = GoogleAuthenticator.refreshAccessToken(refreshToken);
        			// The refreshed access token is stored so that later connects skip the
        			// refresh.
        			account.putToken("gdriveToken",token);
        		}
        		else
        		{
        			waitForAuthentication();
        			token = account.getToken("gdriveToken");
        		}
        	} catch (TokenResponseException e) {
        		// A rejected refresh token falls back to interactive authorization.
        		waitForAuthentication();
        		token = account.getToken("gdriveToken");
        	} catch (IOException e) {
        		throw sneakyThrow(e);
        	}
        }
		// Also runs when token is still null, e.g. after an auth error that waitForAuthentication
		// does not rethrow.
		buildDriveService();
        
	}
	/**
	 * Starts authorization on the UI thread and waits on this object until onAuthenticated or
	 * onAuthError calls notifyAll.
	 */
	private void waitForAuthentication() 
	{
			authError = null;
            final GoogleAuthenticator authenticator = new GoogleAuthenticator(this,activity);
            // The Runnable is posted while this thread holds the monitor, so a callback on another
            // thread cannot notify before wait() begins; the callback's synchronized block stalls
            // until wait() releases the monitor.
            synchronized (this)
            {
			activity.runOnUiThread(
                new Runnable()
                {
                    @Override
                    public void run() 
                    {
                         authenticator.authorize(GoogleAuthenticator.GoogleServiceType.GDRIVE);  
                    }
                }
            );
			
                try {
                    this.wait();
                }
                catch (InterruptedException e)
                {
                    // The interrupt flag is restored before the interruption is turned into an
                    // InterruptedIOException.
                    Thread.currentThread().interrupt();
                    throw sneakyThrow(new InterruptedIOException());
                }
            }
            // Only CanceledException and IOException are rethrown. Other errors return normally,
            // and connect reads whatever token is stored.
            if (authError != null)
            {
            	if (authError instanceof CanceledException)
            		throw sneakyThrow(authError);
            	else if (authError instanceof IOException)
            		throw sneakyThrow(authError);
            }			
	}
	/**
	 * Deletes fileId, turning HTTP failures into app exceptions through handleHttpError.
	 */
	public void deleteFile(String fileId) throws IOException {
		try {
			drive.eb().bT(fileId).ee();
		}
		catch (GoogleJsonResponseException e)
        {
            handleHttpError(e.getStatusCode(), e);
        }
        catch (HttpResponseException e)
        {
            handleHttpError(e.getStatusCode(), e);
        }

		
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is erased, so the exception is thrown unchanged and this method never
		// returns. The RuntimeException return type lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}
}
