/*
 * Connects to Google Drive and lists, downloads, uploads, deletes and creates folders and
 * thumbnails there. connect must run before any remote call, because it resolves an access token
 * and initService builds the Drive service from it; clearToken drops both. Uploads go from
 * uploadFile or uploadStream through uploadContent to updateContent or insertContent, and a file
 * with the same title in the target folder is updated in place. HTTP failures pass through
 * handleError, which turns status codes into the app's exceptions. Interactive authorization
 * blocks the calling thread on this object's monitor until onAuthError or onAccountAuthorized sets
 * authDone and notifies.
 */
package com.fenlerel.gdrive;

import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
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
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.io.ProgressNotificationInputStream;
import com.fenlerel.office.AccountOperations;
import com.fenlerel.office.ActivityHost;
import com.fenlerel.office.exceptions.CanceledException;
import com.fenlerel.office.exceptions.InvalidTokenException;
import com.fenlerel.office.exceptions.RemoteFileNotFoundException;
import com.fenlerel.office.exceptions.ServerErrorException;
import com.fenlerel.office.filesList.FileCallbacks;
import com.fenlerel.office.onlineDocs.OnlineDocsUtils;
import com.fenlerel.office.onlineDocs.auth.AuthListener;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;
import com.fenlerel.office.onlineDocs.accounts.GoogleAccount;
import com.fenlerel.office.filesList.LocalFileItem;
import com.fenlerel.util.FileUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleDriveClient implements AuthListener
{
    /**
     * Volatile because onAccountAuthorized replaces it from the authorization callback while another
     * thread waits in authenticate.
     */
    protected volatile GoogleAccount account;
    /**
     * In-memory copy of the account's "gdriveToken"; connect sets it and initService reads it, so
     * it must be set before initService runs.
     */
    protected String accessToken = null;

    private static final Boolean trashedFlag = false;
    /**
     * Evaluates to "trashed=false" and is appended to every list query so that items in the trash
     * are left out.
     */
    private static final String trashedFilter = "trashed=" + trashedFlag;

    /**
     * The native Drive document types that isGoogleDocType recognises; an upload over one of these
     * is converted back into the native format.
     */
    private static final String[] googleDocsMimeTypes =
    {
        "application/vnd.google-apps.document",
        "application/vnd.google-apps.spreadsheet",
        "application/vnd.google-apps.presentation"
    };
    
    /**
     * Maps each native Drive type to its Office Open XML type; uploadFile uses it to label content
     * that overwrites a native document.
     */
    public static final Map<String, String> exportMimeTypes;
    
    static
    {
        exportMimeTypes = new HashMap<String, String>();
        exportMimeTypes.put("application/vnd.google-apps.document", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        exportMimeTypes.put("application/vnd.google-apps.spreadsheet", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        exportMimeTypes.put("application/vnd.google-apps.presentation", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
    }
    
    protected final ActivityHost activityHost;
    /**
     * Cancelled by cancelAuth when it is non-null.
     */
    private AccountManagerFuture<Bundle> pendingAuthFuture = null;
    /**
     * Written by onAuthError and cleared at the start of authenticate; authenticate reads it after
     * its wait ends and rethrows it.
     */
    private volatile Throwable authError = null;
    /**
     * Guarded by this object's monitor; it is the condition of the wait loop in authenticate.
     */
    private boolean authDone = false;
        
    /**
     * Null until initService runs and again after clearToken; every remote method dereferences it.
     */
    private Drive driveService;
        
    protected GoogleDriveClient(GoogleAccount account, ActivityHost activityHost) 
    {         
        this.account = account;
        this.activityHost = activityHost;        
    }
        
    /**
     * Returns the GoogleDriveAuth subclass only when Play Services reports SUCCESS and
     * VersionCompatibilityUtils does not ask to avoid it; otherwise returns this base client.
     */
    public static GoogleDriveClient create(GoogleAccount account, ActivityHost activityHost)
    {
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(activityHost.getContext()) == ConnectionResult.SUCCESS && 
                !VersionCompatibilityUtils.getInstance().shouldAvoidPlayServices(activityHost.getContext()))
            return new GoogleDriveAuth(account, activityHost);
        
        return new GoogleDriveClient(account, activityHost);
    }          
    
    public GoogleAccount getAccount()
    {
        return account;
    }
        
    /**
     * Resolves a token in order: the stored access token, then a refresh token exchanged by
     * fetchAccessToken and saved, then interactive authenticate. A TokenResponseException from the
     * exchange also falls back to authenticate. A stored token is not checked here, so a rejected
     * one only shows up later as a 401, which handleError turns into InvalidTokenException.
     */
    public void connect() throws IOException
    {        
        accessToken = account.getToken("gdriveToken");
        if (accessToken == null)
        {
            try
            {
                String refreshToken = account.getToken("gdriveRefreshToken");

                if (refreshToken != null )
                {
                    accessToken = GoogleAuthenticator.fetchAccessToken(refreshToken);
                    account.setToken("gdriveToken", accessToken);                    
                }
                else
                {
                    authenticate();
                    // Reads from the current account field, which onAccountAuthorized may have
                    // replaced during authenticate.
                    accessToken = account.getToken("gdriveToken");
                }
            }
            catch(TokenResponseException e)
            {   
                authenticate();
                accessToken = account.getToken("gdriveToken");
            }
        }
        initService();
    }    
    
    /**
     * The custom initializer replaces the credential that was passed to the builder, so
     * credential.initialize must still be called inside it; without that call, requests would go
     * out without the bearer token. Both timeouts are 60000 ms, that is 60 seconds.
     */
    protected void initService()
    {
        final GoogleCredential credential = new GoogleCredential();
        credential.setAccessToken(accessToken);
        driveService = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setHttpRequestInitializer(
                new HttpRequestInitializer() {
                    @Override
                    public void initialize(HttpRequest httpRequest) throws IOException
                    {
                      credential.initialize(httpRequest);
                      httpRequest.setConnectTimeout(60000);
                      httpRequest.setReadTimeout(60000);
                    }
                  }).setRootUrl(GoogleAuthenticator.getApiUrl()).build();                
    }
    
    /**
     * Clears the token in memory and in the account store, so the next connect will refresh or
     * authorize again; until then driveService is null.
     */
    public void clearToken()
    {
        accessToken = null;
        driveService = null;
        account.setToken("gdriveToken", null);
    }
    
    public void cancelAuth()
    {
        if (pendingAuthFuture != null)
            pendingAuthFuture.cancel(true);
    }

    /**
     * Returns the children of the folder named by the uri. At the account root it returns two
     * virtual folders without sending any request.
     */
    public List<File> listFiles(Uri uri, AccountOperations.AccountListener listener) throws IOException
    {        
        // compareTo gives 0 for equal strings and -1 or 1 when one string is the other plus one
        // character, for example a trailing slash; the root branch below accepts that range.
        int cmp = uri.toString().compareTo(account.toString());
        Drive.Files.List request = driveService.files().list();
        // nextPageToken must be among the fields, otherwise the paging loop below would stop after
        // the first page.
        request.setFields("nextPageToken, items(id, title, mimeType, modifiedDate, fileSize, description, exportLinks, downloadUrl, editable, fileExtension, userPermission(role), thumbnailLink)");
        // The account root shows two virtual folders instead of querying the server
        if (cmp >= -1 && cmp <= 1)
        {   
            List<File> files = new ArrayList<File>(2);
            
            files.add(new File().setId("root")
                    .setMimeType("application/vnd.google-apps.folder").setTitle("My Drive").setEditable(false).setFileSize(0L).setModifiedDate(new DateTime(0)).setDescription(""));
            
            files.add(new File().setId("shared_with_me")
                    .setMimeType("application/vnd.google-apps.folder").setTitle("Shared with me").setEditable(false).setFileSize(0L).setModifiedDate(new DateTime(0)).setDescription(""));
            
            return files;
        }

        // The virtual ids "root" and "shared_with_me" come back here from the root listing; "root"
        // is used directly as a parent id.
        String inFolder = OnlineDocsUtils.getFileId(uri);
        
        if ("shared_with_me".equalsIgnoreCase(inFolder))
        {
            request.setQ("sharedWithMe and " + trashedFilter);            
        }
        else
        {
            request.setQ("'" + escapeQueryValue(inFolder) + "' in parents and " + trashedFilter);  
        }
        
        try
        {
            List<File> filesList = new ArrayList<File>();
                        
            FileList file = request.execute();
            filesList.addAll(file.getItems());
            String token = file.getNextPageToken();            
            // Repeats the same query with each page token until the token is null or empty, and
            // collects every page in memory.
            while (token != null && token.length() > 0)
            {                
                request.setPageToken(token);
                file = request.execute();
                filesList.addAll(file.getItems());                                    
                token = file.getNextPageToken();
            }            
            return filesList;    
        }
        catch(GoogleJsonResponseException googleEx)
        {
            // handleError always throws, so the final return null is not reached through either
            // catch.
            handleError(googleEx.getStatusCode(), googleEx);
        }
        catch(HttpResponseException serverError)
        {            
            handleError(serverError.getStatusCode(), serverError);
        }

        return null;
    }

    /**
     * The argument is used as a complete URL, such as a download or export link, and not as a bare
     * id. The request comes from the service's factory, so it carries the credential and the
     * timeouts. The caller owns the returned content stream.
     */
    public InputStream getInputStream(String fileId) throws IOException
    {
        HttpRequest httpRequest = null;
        HttpResponse httpResponse = null;
        
        httpRequest = driveService.getRequestFactory().buildGetRequest(new GenericUrl(fileId));        
        try
        {
            httpResponse = httpRequest.execute();
        }
        catch(GoogleJsonResponseException googleEx)
        {            
            handleError(googleEx.getStatusCode(), googleEx);
        }
        catch(HttpResponseException serverError)
        {
            handleError(serverError.getStatusCode(), serverError);
        }
        
        return httpResponse.getContent();  
    }
        
    /**
     * Works out the upload MIME type before opening the local file. A new file takes its type from
     * the title's extension. An existing file takes the type stored on Drive, and the title's
     * extension is used only if Drive has none. For a native document the type is replaced, so the
     * uploaded bytes can be converted back into it.
     */
    public File uploadFile(java.io.File file, String title, String toFileId, String parentId, boolean convert, ProgressNotificationInputStream.ProgressListener progressListener) throws IOException
    {
        String targetMime = null;
        try
        {
            if (toFileId == null)
            {
                targetMime = LocalFileItem.getMimeTypeForExtension(FileUtils.getFileExtension(title));
            }    
            else
            {
                Drive.Files.Get request = driveService.files().get(toFileId);
                request.setFields("mimeType, title");
                File existingFile = request.execute();
                targetMime = existingFile.getMimeType();                
                if (targetMime == null)
                    targetMime = LocalFileItem.getMimeTypeForExtension(FileUtils.getFileExtension(title));
                if (isGoogleDocType(targetMime))
                {
                    String targetExt = FileUtils.getFileExtension(existingFile.getTitle());
                    // Example: an existing native document titled "notes.txt" gets "text/plain". A
                    // spreadsheet with any other title gets the spreadsheetml.sheet type from
                    // exportMimeTypes.
                    if ("txt".equalsIgnoreCase(targetExt))
                        targetMime = "text/plain";
                    else if ("rtf".equalsIgnoreCase(targetExt))
                        targetMime = "application/rtf";                    
                    else
                        targetMime = exportMimeTypes.get(targetMime);
                }
            }                
        }
        catch(GoogleJsonResponseException googleEx)
        {
            handleError(googleEx.getStatusCode(), googleEx);
        }
        catch(HttpResponseException serverError)
        {
            handleError(serverError.getStatusCode(), serverError);
        }
        
        // The raw stream is kept in its own variable, so that the finally block closes the file
        // even after the stream has been wrapped.
        final InputStream localStream = new FileInputStream(file);
        InputStream fileInputStream = localStream;
        try
        {
            fileInputStream = new ProgressNotificationInputStream(fileInputStream, progressListener);
            
            // The length comes from the file, so the uploader can detect zero-length content and
            // work out progress.
            InputStreamContent mediaFileContent = new InputStreamContent(targetMime, fileInputStream).setLength(file.length());
            return uploadContent(mediaFileContent, toFileId, title, targetMime, parentId, convert, progressListener);
        }
        finally
        {
            localStream.close();
        }
    }

    /**
     * toFileId here names the destination folder, not a file: it is passed as parentId with a null
     * target, defaults to "root", and an existing file with the same title in that folder is
     * overwritten. No progress listener is attached.
     */
    public File uploadStream(InputStream inStream, String title, String contentType, long size, long availableBytes, boolean convert, String toFileId) throws IOException
    {
        if (toFileId == null)
            toFileId = "root";
        AbstractInputStreamContent mediaFileContent = null;
        
        // Content of unknown length is buffered to a cache file first
        if (availableBytes == -1)
        {
            // Content whose length is unknown is written to a cache file named by its type's
            // extension, so each call with the same type reuses and overwrites the same file.
            java.io.File tmpFile = new java.io.File(activityHost.getContext().getCacheDir(), "gdriveStream." + LocalFileItem.getExtensionForMime(contentType));
            FileOutputStream fos = null;
            try
            {
                fos = new FileOutputStream(tmpFile);
                FileUtils.copy(inStream, fos);
            }
            finally
            {
                // Flushes and closes the cache file even when the copy throws.
                if (fos != null)
                {
                    fos.flush();
                    fos.close();
                }
            }
            mediaFileContent = new FileContent(contentType, tmpFile);
        }
        else
        {
            // The length is known, so the stream is uploaded directly without buffering.
            mediaFileContent = new InputStreamContent(contentType, inStream).setLength(availableBytes);
        }
                                        
        return uploadContent(mediaFileContent, null, title, contentType, toFileId, convert, null);
    }
    
    /**
     * With a target id the content updates that file. Otherwise it looks for a file with the same
     * title under the parent (root when none is given) and updates that, or inserts a new file.
     * Because handleError always throws, any returned value comes from a request that completed.
     */
    private File uploadContent(AbstractInputStreamContent mediaFileContent, String toFileId, String title, String targetMime,
                                String parentId, boolean convert, ProgressNotificationInputStream.ProgressListener progressListener) throws IOException
    {
        File uploadedFile = null;
        
        try
        {
            ProgressReporter reporter = new ProgressReporter(progressListener);
            if (toFileId != null)
            {
                uploadedFile = updateContent(mediaFileContent, toFileId, targetMime, reporter);
            }
            else 
            {
                if (parentId == null)
                    parentId = "root";
                
                // Overwrite a file with the same title in the target folder, if any
                toFileId = findFileId(title, parentId);
                if (toFileId != null)
                {
                    uploadedFile = updateContent(mediaFileContent, toFileId, targetMime, reporter);
                }
                else
                {
                    uploadedFile = insertContent(mediaFileContent, targetMime, title, parentId, convert, reporter);
                }
            }
        }
        catch(GoogleJsonResponseException googleEx)
        {            
            handleError(googleEx.getStatusCode(), googleEx);
        }
        catch(HttpResponseException serverError)
        {
            handleError(serverError.getStatusCode(), serverError);
        }                
        
        return uploadedFile;
    }

    /**
     * Fetches the file's full metadata first and sends it back with only the type and size
     * changed, so the title and parents stay the same. Empty content goes as a single direct
     * upload with no progress listener. Other content goes in 524288-byte (512 KiB) chunks; a
     * 1,200,000-byte file takes three chunks. Each update creates a new revision.
     */
    private File updateContent(AbstractInputStreamContent mediaFileContent, String toFileId, String mimeType, MediaHttpUploaderProgressListener progressListener) throws IOException
    {
        Drive.Files.Update updateRequest;
        
        File prevMetadata = driveService.files().get(toFileId).execute();
        String srcMime = prevMetadata.getMimeType();
                
        prevMetadata.setMimeType(mimeType);              
        prevMetadata.setFileSize(mediaFileContent.getLength());
        
        // Zero-length content is sent as a single direct upload instead of in chunks.
        if (mediaFileContent.getLength() == 0)
        {
            updateRequest = driveService.files().update(toFileId, prevMetadata, mediaFileContent);
            updateRequest.getMediaHttpUploader().setDirectUploadEnabled(true);
        }
        else
        {
            updateRequest = driveService.files().update(toFileId, prevMetadata, mediaFileContent);

            MediaHttpUploader uploader = updateRequest.getMediaHttpUploader();
            uploader.setChunkSize(524288);
            uploader.setProgressListener(progressListener);             
        }
        
        // Conversion follows the file's existing Drive type: content written over a native
        // document is converted back into it, and any other file keeps the raw bytes.
        if (isGoogleDocType(srcMime))
            updateRequest.setConvert(true);
        else
            updateRequest.setConvert(false);
        
        updateRequest.setFields("id, title, mimeType, modifiedDate, fileSize, description, exportLinks, downloadUrl, editable, fileExtension, userPermission(role), thumbnailLink");
        updateRequest.setNewRevision(true);
        return updateRequest.execute();
    }

    /**
     * Empty content creates a metadata-only file. Other content is uploaded in 512 KiB chunks and
     * reports progress. Whether to convert is left to the caller.
     */
    private File insertContent(AbstractInputStreamContent mediaFileContent, String mimeType,  
            String title, String parentId, boolean convert, MediaHttpUploaderProgressListener progressListener) throws IOException
    {
        Drive.Files.Insert insertRequest;
        File file = buildFile(title, mimeType, parentId, mediaFileContent.getLength());        
        if (mediaFileContent.getLength() == 0)
        {
            insertRequest = driveService.files().insert(file);
        }
        else
        {
            insertRequest = driveService.files().insert(file, mediaFileContent);
            MediaHttpUploader uploader = insertRequest.getMediaHttpUploader();    
            uploader.setChunkSize(524288);    
            uploader.setProgressListener(progressListener);            
        }             
        
        insertRequest.setFields("id, title, mimeType, modifiedDate, fileSize, description, exportLinks, downloadUrl, editable, fileExtension, userPermission(role), thumbnailLink");
        insertRequest.setConvert(convert);
        
        return insertRequest.execute();
    }

    /**
     * Queries the parent folder for the escaped title and then checks each result with a
     * case-sensitive equals; the first match wins when titles repeat, and null means no match.
     */
    private String findFileId(final String title, final String parentId) throws IOException 
    {
        String toFileId = null;        
        Drive.Files.List request = driveService.files().list();
        
        request.setQ("'" + escapeQueryValue(parentId) + "' in parents and " + trashedFilter + " and title='" + escapeQueryValue(title) + "'");
        request.setFields("items(id, title)");
        FileList files = request.execute();
        
        for (File  file: files.getItems())
        {            
            if (file.getTitle().equals(title))
            {
                toFileId = file.getId();
                break;
            }
        }        
        
        return toFileId;
    }

    // Values inside single-quoted Drive query literals need backslashes and quotes escaped
    private static String escapeQueryValue(String value)
    {
        if (value == null)
            return null;
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again: O'Neil becomes O\'Neil and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
    
    /**
     * When parentId is the same "root" constant that uploadContent substitutes for null, no parent
     * is set and Drive places the file in the root; otherwise a single non-root parent reference
     * is attached.
     */
    private File buildFile(String title, String mimeType, String parentId, long size)
    {
        File file = new File();
        file.setTitle(title);
        file.setFileSize(size);
        file.setMimeType(mimeType);
            
        if (parentId != "root")
        {
            ParentReference parent = new ParentReference();
            parent.setId(parentId);
            parent.setIsRoot(false);

            file.setParents(Arrays.asList(parent));
        }
        
        return file;
    }

    /**
     * Calls files().delete, which removes the file permanently rather than moving it to the trash;
     * errors go through handleError.
     */
    public void deleteFile(String fileId) throws IOException
    {
        try
        {
            driveService.files().delete(fileId).execute();
        }
        catch(GoogleJsonResponseException googleEx)
        {
            handleError(googleEx.getStatusCode(), googleEx);
        }
        catch(HttpResponseException serverError)
        {
            handleError(serverError.getStatusCode(), serverError);
        }
    }
    
    /**
     * Sets the folder MIME type so that Drive creates a folder, and attaches a parent the same way
     * buildFile does. Because handleError always throws, the returned GoogleDriveFile always wraps
     * a folder that the server created.
     */
    public FileCallbacks createFolder(Uri parentUri, String name) throws IOException
    {
        final File folder = new File();
        File createdFolder = null;
        
        try
         {
            folder.setTitle(name);
            folder.setMimeType("application/vnd.google-apps.folder");
            
            String parentId = OnlineDocsUtils.getFileId(parentUri);
            if (parentId != null && parentId != "root")
            {
                ParentReference parent = new ParentReference();
                parent.setId(parentId);
                parent.setIsRoot(false);

                folder.setParents(Arrays.asList(parent));
            }            
            createdFolder = driveService.files().insert(folder).execute();
        }
        catch(GoogleJsonResponseException googleEx)
        {
            handleError(googleEx.getStatusCode(), googleEx); 
        }
        catch(HttpResponseException serverError)
        {
            handleError(serverError.getStatusCode(), serverError); 
        }
        
        return new GoogleDriveFile(this, createdFolder, parentUri);
    }
    
    // Starts authorization on the UI thread and blocks until a callback notifies this object
    private void authenticate() throws IOException
    {
        // authDone is reset under the lock before authorization starts, so a true value left from
        // an earlier round cannot end the wait at once.
        authError = null;
        synchronized (this)
        {
            authDone = false;
        }
        
        Activity activity = activityHost.getActivity();
        final GoogleAuthenticator activityAuthenticator = new GoogleAuthenticator(this, activity);
        // The authorizer runs on the UI thread while the calling thread waits below, so connect,
        // which can reach here, has to run off the UI thread.
        activity.runOnUiThread(new Runnable(){
            @Override
            public void run() 
            {
                activityAuthenticator.authorize(GoogleAuthenticator.GoogleServiceType.GDRIVE);
            }            
        });
        
        // The wait ends when onAuthError or onAccountAuthorized calls notifyAll on this same object. An
        // interrupt also ends it, keeps the interrupt status and throws an InterruptedIOException.
        synchronized (this) {
          try
          {
            // Looping on authDone, rather than waiting just once, keeps a spurious wakeup from
            // ending the wait early.
            while (!authDone)
              this.wait();
          }
          catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
          }
        }
        
        // A Throwable that is neither CanceledException nor IOException is wrapped in an
        // IOException.
        if (authError != null)
        {
            if (authError instanceof CanceledException)
                throw (CanceledException)authError;
            
            if (authError instanceof IOException)
                throw (IOException)authError;
            
            throw new IOException(authError);
        }
    }
    
    @Override
    public void onAuthError(Throwable th)
    {
        // The error is stored before authDone is set under the lock, so the waiting thread sees it
        // when it wakes.
        authError = th;
      
        synchronized (this)
        {
            authDone = true;
            super.notifyAll();
        }    
    }
    
    @Override
    public void onAccountAuthorized(BaseAccount account)
    {
        // Stores the newly authorized account so that connect reads the token from it; the cast
        // throws ClassCastException for any other account type.
        this.account = (GoogleAccount)account;
        
        synchronized (this)
        {
            authDone = true;
            super.notifyAll();
        }        
    }

    /**
     * Compares for exact equality with the three native types; null or any other string gives
     * false.
     */
    public static boolean isGoogleDocType(String mimeType)
    {
        for (String s: googleDocsMimeTypes)
        {
            if (s.equals(mimeType))
                return true;
        }
      
        return false;
    }
  
    /**
     * The last path segment is the encoded title, then the separator, then the id; a title of "Q1
     * Report" with id "abc" gives "Q1%20Report", then the separator, then "abc".
     */
    public static Uri buildFileUri(Uri base, File file)
    {
        final String fileId = file.getId();
        final String title = file.getTitle();
        
        // The segment is appended as already encoded, so the title is escaped here first.
        return base.buildUpon().appendEncodedPath(Uri.encode(title) + OnlineDocsUtils.ID_SEPARATOR + fileId).build();
    }

    /**
     * Always throws: 401 becomes InvalidTokenException, 404 becomes RemoteFileNotFoundException,
     * any status of 500 or more (for example 503) becomes ServerErrorException, and anything else,
     * such as 403, rethrows the original exception.
     */
    private void handleError(int status, IOException ioEx) throws IOException
    {
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED)
            throw new InvalidTokenException(ioEx);
        
        if (status == HttpURLConnection.HTTP_NOT_FOUND)
            throw new RemoteFileNotFoundException(ioEx);
        
        if (status >= 500)
            throw new ServerErrorException(ioEx);
        
        throw ioEx;
    }
    
    /**
     * Returns null without a request when the file has no thumbnail link, and also when
     * BitmapFactory cannot decode the content. Errors from execute do not pass through handleError
     * and reach the caller unchanged. disconnect in finally releases the connection even if
     * decoding throws.
     */
    public Bitmap getThumbnail(File file) throws IOException
    {
        Bitmap bmp = null;
        String url = file.getThumbnailLink(); 
     
        if (url != null && url.length() > 0)
        {
            HttpRequest httpRequest = driveService.getRequestFactory().buildGetRequest(new GenericUrl(url));
            HttpResponse httpResponse = httpRequest.execute();
            
            try
            {
                InputStream inStream = httpResponse.getContent();
                bmp = BitmapFactory.decodeStream(inStream);            
            }
            finally
            {
                httpResponse.disconnect();
            }
        }
      
        return bmp;
    }

    /**
     * Converts the chunked uploader's fractional progress into byte counts for a
     * ProgressNotificationInputStream listener; a null listener is ignored.
     */
    public static class ProgressReporter implements MediaHttpUploaderProgressListener  
    {
        private final ProgressNotificationInputStream.ProgressListener listener;
      
        public ProgressReporter(ProgressNotificationInputStream.ProgressListener listener)
        {
            this.listener = listener;
        }

        @Override
        public void progressChanged(MediaHttpUploader uploader) throws IOException 
        {
            if (listener != null)
            {
                MediaHttpUploader.UploadState state = uploader.getUploadState();
                if (state == MediaHttpUploader.UploadState.MEDIA_IN_PROGRESS || 
                        state == MediaHttpUploader.UploadState.MEDIA_COMPLETE)
                {
                    // getProgress is a fraction from 0 to 1, so 0.5 of a 2,000,000-byte upload
                    // reports 1,000,000 bytes. Only the in-progress and complete states are passed
                    // on.
                    long currentValue = (long)(uploader.getProgress() * uploader.getMediaContent().getLength());
                    listener.onBytesRead(currentValue);
                }
            }
        }
    }
}
