/*
 * Wraps one Drive file or folder as a list entry and derives its name, size, icon, extension and
 * MIME type from the Drive metadata. Google-native documents, spreadsheets and presentations are
 * mapped to txt, rtf or Office formats. getExtension, getMimeType and getDownloadUrl choose the
 * same format, so an exported file matches its reported type. Opening a folder yields a view
 * intent at once, while opening a file downloads it through DownloadTask, whose listener methods
 * report to the callback and activity that open stored. Deletes and stream reads retry after
 * clearing and reconnecting the client whenever the token is rejected.
 */
package com.fenlerel.gdrive;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.fenlerel.office.ActivityHost;
import com.fenlerel.office.FileOpenIntents;
import com.fenlerel.office.OriginalUriKeys;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.exceptions.InvalidTokenException;
import com.fenlerel.office.exceptions.NetworkException;
import com.fenlerel.office.filesList.FileCallbacks;
import com.fenlerel.office.filesList.FileEntry;
import com.fenlerel.office.ActivityRouter;
import com.fenlerel.office.onlineDocs.OnlineDocsUtils;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;
import com.fenlerel.office.thumbnails.ThumbnailScannerProvider;
import com.fenlerel.util.FileUtils;
import com.fenlerel.office.filesList.LocalFileItem;
import com.fenlerel.office.RecentFilesList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class GoogleDriveFile extends FileEntry  implements
        DownloadTask.DownloadListener, FileCallbacks
{
    private final GoogleDriveClient gDriveAccount;

    private final com.google.api.services.drive.model.File driveFile;

    private final String _name;

    private final String lowerName;

    private final long _fileSize;

    private final boolean folder;

    private final Uri uri;
    private String _mimeType;

    private OpenListener callback = null;
    private Activity activity = null;
    private String extension;
    private String lowerExtension;

    public GoogleDriveFile(final GoogleDriveClient gDriveAccount, final com.google.api.services.drive.model.File driveFile, final Uri uri)
    {
        this.driveFile = driveFile;
        this._name = driveFile.getTitle();
        this.lowerName = this._name.toLowerCase();
        this.gDriveAccount = gDriveAccount;
        // Folders are recognised only by Drive's folder MIME type, compared ignoring case.
        this.folder = "application/vnd.google-apps.folder".equalsIgnoreCase(driveFile.getMimeType());
        this.uri = uri;
        // -1 when Drive gives no size.
        this._fileSize = driveFile.getFileSize() != null ? driveFile.getFileSize() : -1;
    }

    @Override
    public String getFileName()
    {
        return _name;
    }

    public String getLowerName()
    {
        return lowerName;
    }

    private BaseAccount getBaseAccount() {
        return gDriveAccount.getAccount();
    }

    @Override
    public String getExtension()
    {
        // Computed on the first call and cached in extension.
        if (extension == null)
        {
            final String mimeType = driveFile.getMimeType();
            if ("application/vnd.google-apps.document".equals(mimeType)) {
                // Google docs that we cannot download but on download we can specify the mimetype
                // of the file so we will check that.
                String ext = FileUtils.getFileExtension(lowerName);

                // if google doc is not txt or rtf we know that we have a docx from google docs
                extension = !"txt".equalsIgnoreCase(ext) && !"rtf".equalsIgnoreCase(ext) ? "docx" : ext;
            } else if ("application/vnd.google-apps.spreadsheet".equals(mimeType)) {
                // Google-native spreadsheets and presentations are exported as Office files, so
                // they get xlsx and pptx.
                extension = "xlsx";
            } else if ("application/vnd.google-apps.presentation".equals(mimeType)) {
                extension = "pptx";
            } else {
                // For any other file, the extension from the name is the default.
                extension = FileUtils.getFileExtension(lowerName);
                // A specific MIME type that disagrees with the name wins. For example, a file
                // named 'scan.dat' whose Drive type differs from the type mapped for 'dat' takes
                // the lowercased extension mapped from its Drive type, if that mapping is
                // non-empty. An empty, missing or application/octet-stream type keeps the name's
                // extension.
                if (mimeType != null && mimeType.length() > 0 && !"application/octet-stream".equals(mimeType)) {
                    if (!mimeType.equals(LocalFileItem.getMimeTypeForExtension(extension))) {
                        String mimeExtension = LocalFileItem.getExtensionForMime(mimeType);
                        if (mimeExtension != null && mimeExtension.length() > 0) {
                            extension = mimeExtension.toLowerCase();
                        }
                    }
                }
            }
        }
        return extension;
    }

    public String getLowerExtension() {
        if (lowerExtension == null) {
            lowerExtension = getExtension().toLowerCase();
        }
        return lowerExtension;
    }

    @Override
    public String getEntryName()
    {
        return _name;
    }

    @Override
    public String getDisplayName()
    {
        return _name;
    }

    @Override
    public boolean isDirectory()
    {
        return folder;
    }

    @Override
    public long getFileSize()
    {
        return _fileSize;
    }

    @Override
    public boolean canOpenInPlace() {
        return true;
    }

    @Override
    public int getIconId()
    {
        // Folders use the folder drawable; files take the small icon for the extension from
        // getExtension, which for Google-native files is an Office one.
        return folder ? AppResources.DrawableIds.folder : LocalFileItem.getSmallIconForExtension(getExtension());
    }

    @Override
    public Drawable getIconDrawable()
    {
        return null;
    }

    @Override
    public boolean hasThumbnail()
    {
        // Only non-folders with a thumbnail link report a thumbnail; getThumbnail fetches it
        // through the client.
        return !isDirectory() && driveFile.getThumbnailLink() != null;
    }

    @Override
    public Bitmap getThumbnail(final ThumbnailScannerProvider options)
    {
        try
        {
            return gDriveAccount.getThumbnail(driveFile);
        }
        catch (final IOException e)
        {
            // getThumbnail declares no checked exceptions, so an IO failure is rethrown unchecked
            // with its cause kept.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getPath()
    {
        return OnlineDocsUtils.uriToPath(getUri());
    }

    public long lastModified()
    {
        // Drive's modification time as returned by DateTime.getValue, in milliseconds since the
        // epoch.
        return driveFile.getModifiedDate().getValue();
    }

    public boolean isOwner()
    {
        // True only for an editable file whose user permission role is exactly 'owner'.
        return driveFile.getEditable() && "owner".equals(driveFile.getUserPermission().getRole());
    }

    @Override
    public boolean canRename()
    {
        return false;
    }

    @Override
    public boolean canCopy()
    {
        return false;
    }

    @Override
    public boolean canEdit()
    {
        return false;
    }

    @Override
    public boolean canShare() {
        return false;
    }

    @Override
    public int getMaxSelection()
    {
        return 1;
    }

    public void prepareOpen(Activity activity, OpenListener callback) {
    }

    @Override
    public void delete(final Context context, final DeleteCallback callback)
    {
        // Runs a TokenCheckTask for this entry with the caller's callback.
        new TokenCheckTask(context, callback).execute(this);
    }

    @Override
    public int getDeleteResId() {
        return AppResources.StringIds.delete;
    }

    @Override
    public int getDeleteConfirmResId() {
        return AppResources.StringIds.confirm_delete;
    }

    @Override
    public void delete(ActivityHost host, UnlinkCallback callback) {
        boolean mustConnect = true;
        // Each pass clears the flag first, so the loop repeats only when the token was rejected.
        // In that case the token is invalidated, connect fetches a new one, and the delete is
        // tried again. Any IOException, from the delete or from reconnecting, leaves as a
        // NetworkException.
        while (mustConnect) {
            try {
                mustConnect = false;
                try {
                    gDriveAccount.deleteFile(driveFile.getId());
                } catch (InvalidTokenException ex) {
                    gDriveAccount.clearToken();
                    gDriveAccount.connect();
                    mustConnect = true;
                }
            } catch (IOException ex) {
                throw new NetworkException(ex);
            }
        }
    }

    @Override
    public int getOptionsMenuResId() {
        return AppResources.StringIds.online_document_options;
    }

    @Override
    public int getEntryType()
    {
        return isDirectory() ? AppResources.StringIds.folder : LocalFileItem.getIconForExtension(getExtension());
    }

    @Override
    public int getPropertiesTitleResId() {
        return isDirectory() ?
                AppResources.StringIds.properties_title_folder : AppResources.StringIds.properties_title;
    }

    @Override
    public void open(final Activity activity, final OpenListener callback)
    {
        // Kept for the DownloadTask listener methods below, which report through them and then
        // clear both. A second open before the first finishes replaces them, and a result that
        // arrives after they have been cleared is ignored.
        this.callback = callback;
        this.activity = activity;

        // A folder needs no download: a view intent for its URI goes to the callback right away,
        // with no local file.
        if (isDirectory()) {
            final Uri uri = getUri();
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri, this.activity, ActivityRouter.getActivityClass(5));
            this.callback.onOpened(intent, null);
        } else
            new DownloadTask(this.activity, this).execute(this);
    }

    @Override
    public void onDownloaded(File file) {
        if (this.callback == null)
            return;
        String uriString = getUriString();
        Uri newUri = Uri.fromFile(file);

        // The first attempt passes true. Only if it gives an intent is the file added to the
        // recent list; otherwise a second attempt passes false, which may also give null.
        Intent intent = FileOpenIntents.createViewIntent(newUri, getExtension(), this.activity, true);

        if (intent == null)
            intent = FileOpenIntents.createViewIntent(newUri, getExtension(), this.activity, false);
        else
            RecentFilesList.addRecentFile(this.activity, file.getName(), uriString, getLowerExtension());

        // The intent carries the Drive URI string under the original-URI key and a read-only flag,
        // set when Drive reports the file as not editable.
        if (intent != null) {
            intent.putExtra(OriginalUriKeys.getOriginalUriKey(this.activity), uriString);
            intent.putExtra("com.fenlerel.files.remote_readonly", !driveFile.getEditable());
        }

        // A null intent still reaches onOpened together with the downloaded file, after which both
        // stored references are dropped.
        this.callback.onOpened(intent, file);
        this.callback = null;
        this.activity = null;
    }

    @Override
    public void onError(Throwable error) {
        if (this.callback == null)
            return;
        // IO failures reach the callback as a NetworkErrorException wrapping the original error;
        // other errors pass unchanged.
        if (error instanceof IOException)
            error = new NetworkErrorException(error);

        this.callback.onError(error);
        this.callback = null;
        this.activity = null;
    }

    @Override
    public void onDownloadCancelled() {
        if (this.callback == null)
            return;
        this.callback.onCancelled();
        this.callback = null;
        this.activity = null;
    }

    @Override
    public File getLocalFile(Context context) {
        return null;
    }

    @Override
    public CharSequence getDescription()
    {
        return driveFile.getDescription();
    }

    public String getUriString()
    {
        return getUri().toString();
    }

    @Override
    public Uri getUri()
    {
        return uri != null ? GoogleDriveClient.buildFileUri(uri, driveFile) : 
            Uri.parse("account://" + Uri.encode(getBaseAccount().getType()) +
                "/" + Uri.encode(getBaseAccount().getName()) + "/");
    }

    @Override
    public InputStream getInputStream() throws IOException
    {
        final String downloadUrl = getDownloadUrl();
        // A file with neither a download URL nor a usable export link cannot be read.
        if (downloadUrl == null)
            throw new IOException("No download URL for " + _name);
        boolean mustConnect = true;
        InputStream result = null;
        // an expired token is refreshed and the request retried
        while (mustConnect)
        {
            mustConnect = false;
            try
            {
                result = gDriveAccount.getInputStream(downloadUrl);
            }
            catch (final InvalidTokenException e)
            {
                gDriveAccount.clearToken();
                gDriveAccount.connect();
                mustConnect = true;
            }
        }
        return result;
    }

    public String getMimeType()
    {
        // Cached after the first call. Files that are not Google-native keep Drive's type when it
        // is non-empty, else they take the type mapped from the name's extension.
        if (_mimeType == null)
        {
            final String mimeType = driveFile.getMimeType();
            // Mirrors getExtension: 'notes.txt' gives text/plain, 'notes.rtf' gives
            // application/rtf, and any other name gives the Word document type.
            if ("application/vnd.google-apps.document".equals(mimeType))
            {
                String ext = FileUtils.getFileExtension(lowerName);
                _mimeType = "txt".equalsIgnoreCase(ext)?  "text/plain" : "rtf".equalsIgnoreCase(ext)?
                         "application/rtf" :
                      "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            }
            else if ("application/vnd.google-apps.spreadsheet".equals(mimeType))
                _mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            else if ("application/vnd.google-apps.presentation".equals(mimeType))
                _mimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            else
                _mimeType = (mimeType != null && mimeType.length() > 0 ) ?
                    mimeType : LocalFileItem.getMimeTypeForExtension(FileUtils.getFileExtension(lowerName));
        }
        return _mimeType;
    }

    public String getId()
    {
        return driveFile.getId();
    }

    public GoogleDriveClient getGDriveAccount()
    {
        return gDriveAccount;
    }

    public com.google.api.services.drive.model.File getDriveFile()
    {
        return driveFile;
    }

    public String getDownloadUrl()
    {
        // Drive's own download URL is used when present; an export link is chosen only when it is
        // null.
        String result = driveFile.getDownloadUrl();
        if (result == null)
        {
            // Any other type with export links takes the first value in the map's iteration order;
            // with no links, the result stays null.
            final String mimeType = driveFile.getMimeType();
            // Google-native files take the export link for the format getMimeType reports, and the
            // lookup yields null if Drive does not offer that format.
            if ("application/vnd.google-apps.document".equals(mimeType))
            {
                String ext = FileUtils.getFileExtension(lowerName);

                // For example, a document named 'notes.rtf' uses the application/rtf export link.
                if ("txt".equalsIgnoreCase(ext))
                    result = driveFile.getExportLinks().get("text/plain");
                else if ("rtf".equalsIgnoreCase(ext))
                    result = driveFile.getExportLinks().get("application/rtf");
                else
                    result = driveFile.getExportLinks().get("application/vnd.openxmlformats-officedocument.wordprocessingml" +
                        ".document");
            }
            else if ("application/vnd.google-apps.spreadsheet".equals(mimeType))
                result = driveFile.getExportLinks().get(
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            else if ("application/vnd.google-apps.presentation".equals(mimeType))
                result = driveFile.getExportLinks().get(
                    "application/vnd.openxmlformats-officedocument.presentationml.presentation");
            else if (driveFile.getExportLinks() != null && !driveFile.getExportLinks().isEmpty())
                //take anything if downloadUrl is empty
                result = (String)driveFile.getExportLinks().values().toArray()[0];
        }
        return result;
    }

    @Override
    public boolean hasPreviewSupport() {
        // Preview support depends only on whether the client judges Drive's MIME type to be a
        // Google document type.
        return GoogleDriveClient.isGoogleDocType(this.driveFile.getMimeType());
    }
}
