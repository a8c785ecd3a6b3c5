/*
 * Loads a document for an editing or viewing activity and writes edits back to where the document
 * came from or to a new location. openDocument uses file URIs in place and copies any other source
 * into a temp file on a StreamCopyTask; DocumentLoadCallback then fills savedDocument and hands
 * the copy to the subclass. A save moves through save or showOpenDialog, the file browser,
 * handleResult and the subclass's openUriInEditor, then reaches openCurrentDocument, which either
 * overwrites a local file in commitSave or uploads through reopenDocument and FileSaveCallback.
 * savedDocument describes the last loaded or saved state, currentDocument holds the save that is
 * under way, and saveInProgress and pendingAction tie the steps together until DelayedCheckTask
 * ends the save. A recent-files dropdown in the action bar is built off the UI thread and always
 * keeps the current document at index 0.
 */
package com.fenlerel.office.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.android.ui.dialog.ThemedAlertDialog;
import com.fenlerel.office.AccountFileHelper;
import com.fenlerel.office.DocumentRecoveryManager;
import com.fenlerel.office.ExportCallback;
import com.fenlerel.office.FileBrowser;
import com.fenlerel.office.OriginalUriKeys;
import com.fenlerel.office.PasswordDialog;
import com.fenlerel.office.PrintHelper;
import com.fenlerel.office.R;
import com.fenlerel.office.RangedValue;
import com.fenlerel.office.RegistrationHelper;
import com.fenlerel.office.OOXML.crypt.EncryptionInfo;
import com.fenlerel.office.OOXML.crypt.ProgressListener2;
import com.fenlerel.office.documentLoader.DocumentLoadListener;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.filesList.AssetEntry;
import com.fenlerel.office.filesList.FileListEntry;
import com.fenlerel.office.filesList.FileListHelper;
import com.fenlerel.office.filesList.LocalFileEntry;
import com.fenlerel.office.filesList.LocalFileItem;
import com.fenlerel.office.filesList.UriFileEntry;
import com.fenlerel.office.io.StreamCopyTask;
import com.fenlerel.office.recentFiles.RecentFilesClient;
import com.fenlerel.office.recentFiles.ThumbnailTarget;
import com.fenlerel.office.search.EnumerateFilesService;
import com.fenlerel.tempFiles.TempFileManager;
import com.fenlerel.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Base for file reading and writing activities. */
public abstract class FileOpenActivity extends ExitOnDestroyActivity implements ActionBar.OnNavigationListener, FileListEntry.OpenListener, ThumbnailTarget {
    /**
     * Dialog ids used with showDialog, removeDialog and onCreateDialog.
     */
    private static final int DIALOG_SAVE_TYPE = 1000;
    private static final int DIALOG_MUST_SAVE = 1001;
    private static final int DIALOG_UPLOAD_STORE = 1002;
    /**
     * Request codes for the file browser; only the load code is acted on in handleResult.
     */
    private static final int REQUEST_BROWSER_FOR_LOAD = 1000;
    private static final int REQUEST_BROWSER_FOR_PDF_EXPORT = 1001;
    /**
     * Values for pendingAction, which DelayedCheckTask reads once a save completes; -1 means no
     * follow-up.
     */
    private static final int ACTION_CLOSE = 1;
    private static final int ACTION_PRINT = 2;

    /**
     * Not assigned in this class, so it must be set before openWithImporter, commitSave or
     * reopenDocument run; finishWithResult accepts null.
     */
    protected TempFileManager tempFiles;

    /**
     * Last title requested, applied again to the first dropdown entry whenever populateNavigation
     * rebuilds the list.
     */
    private CharSequence pendingTitle;
    /**
     * The ProgressBridge made in onCreate, passed to every StreamCopyTask so copying drives the
     * window progress bar.
     */
    protected RangedValue progressListener;
    /**
     * The target of the save under way; null when idle, and kept across recreation through the
     * instance state bundle.
     */
    protected DocumentInfo currentDocument;
    /**
     * Extension chosen for the pending save, for example ".docx", also kept in the instance state.
     */
    protected String saveExtension;
    /**
     * Replaced as a whole after each successful save; volatile so threads other than the UI thread
     * see the new reference.
     */
    protected volatile DocumentInfo savedDocument = new DocumentInfo();
    /**
     * Cleared by each DocumentLoadCallback outcome, so non-null means a copy is still running.
     */
    StreamCopyTask copyTask;
    protected ExecutorService executor;
    /**
     * A 600x600 ARGB_8888 bitmap created in onCreate and released the first time
     * onCreateOptionsMenu succeeds.
     */
    Bitmap placeholderBitmap;

    /**
     * Backing list of the navigation adapter; index 0 always stands for the document that is open.
     */
    private ArrayList<RecentNavItem> recentItems;
    private ArrayAdapter<RecentNavItem> navAdapter;
    /**
     * Intent returned through onOpened by a FileListEntry; onDestroy starts it.
     */
    private Intent pendingIntent;

    /**
     * True from onCreate until finish or onDestroy; UI work posted by populateNavigation is
     * skipped once it is false.
     */
    protected boolean active;

    private boolean fullscreen = false;
    /**
     * Guards save and showOpenDialog against a second start; only resetSaveFlag clears it, and it
     * does so on the UI thread.
     */
    private boolean saveInProgress = false;

    /**
     * ACTION_CLOSE, ACTION_PRINT or -1; volatile because the completion task reads it after the
     * save.
     */
    private volatile int pendingAction = -1;
    /**
     * Set only for a close-after-save, so setThumbnail can run the delayed check early.
     */
    private volatile DelayedCheckTask pendingCheck;

    /**
     * Handles no messages and serves only to post and remove DelayedCheckTask runnables.
     */
    protected Handler _handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
        }

    };

    /**
     * Receives the temp data path from setDocumentSource, or null when the document is already
     * open.
     */
    protected abstract void onDocumentPathSet(String uriStr);
    protected abstract Serializable createRecentState();
    /**
     * Called by handleUri with the save destination; dataGained is true only when the URI comes
     * back from the file browser.
     */
    protected abstract void openUriInEditor(Uri uri, boolean dataGained);
    protected abstract void openFileInEditor(File file, String extension, String mime);
    /**
     * Called once the saved file is in place, inside the recovery transaction when the destination
     * differs.
     */
    protected abstract void onFileReady(File file);
    protected abstract void setNavigationVisible(boolean visible);
    public abstract void onDocumentOpened(Uri tempSource, String mime, String displayName, Uri originalUri);
    /**
     * Passed to AlertDialog.Builder.setItems(int, ...), which treats it as an array resource id;
     * indexes into getSaveOptionLabels must match that array.
     */
    protected abstract int getSaveOptionCount();
    protected abstract String[] getSaveOptionLabels();
    public abstract void onUriLoaded(Uri uri);

    /**
     * Registers for eject and unmount broadcasts with the "file" data scheme, since those
     * broadcasts carry a file URI and a filter without that scheme would not match them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        executor = Executors.newCachedThreadPool();
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addDataScheme("file");
        registerReceiver(mediaReceiver, filter);
        placeholderBitmap = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        ProgressBridge bridge = new ProgressBridge();
        // requestWindowFeature reports whether the progress feature was granted; ProgressBridge
        // skips all progress calls when it was not.
        bridge.showProgress = requestWindowFeature(Window.FEATURE_PROGRESS);
        progressListener = bridge;
        active = true;
    }

    public void openDocument(Uri uri, String originalUri, TempFileManager fm) {
        Uri fileUri;
        if (uri.getScheme() == null) {
            fileUri = Uri.parse("file://" + uri.toString());
        } else {
            fileUri = uri;
        }
        if ("file".equalsIgnoreCase(fileUri.getScheme())) {
            // The intent's original URI, when given, becomes the document's source, so recents and
            // saves point there rather than at a local copy.
            Uri sourceUri = originalUri == null ? fileUri : Uri.parse(originalUri);
            // Private and temp-path files stay out of the recent list and skip the background
            // update.
            if (!FileUtils.isPrivateFile(this, fileUri, false) && !FileUtils.isTempPath(fileUri.getPath())) {
                RecentFilesClient.sendAddRecent(this, fileUri.getLastPathSegment(), fileUri.toString());
                runAsyncUpdate();
            }
            // Read-only when the launching intent says the remote file is read-only or when the
            // path is remote.
            boolean readOnly = getIntent().getBooleanExtra("com.fenlerel.files.remote_readonly", false)
                    || FileUtils.isRemote(fileUri);
            savedDocument.populate(sourceUri, AccountFileHelper.getAccountName(fileUri), readOnly, fileUri.getPath());
            onUriLoaded(fileUri);
            populateNavigation();
            refreshUi();
        } else {
            try {
                String displayName;
                String mime;
                InputStream stream;
                if ("assets".equals(fileUri.getScheme())) {
                    String uriString = fileUri.toString();
                    displayName = uriString.substring(uriString.lastIndexOf('/') + 1);
                    // Documents created from a template are not added to the recent list.
                    if (getIntent() == null || getIntent().getAction() == null
                            || !getIntent().getAction().equals("com.fenlerel.office.Intent.NEW_DOCUMENT")) {
                        RecentFilesClient.sendAddRecent(this, displayName, uriString);
                    }
                    String assetPath = uriString.substring("assets://".length());
                    stream = getAssets().open(assetPath);
                    mime = null;
                } else {
                    ContentResolver resolver = getContentResolver();
                    displayName = resolveFileName(resolver, fileUri);
                    stream = resolver.openInputStream(fileUri);
                    mime = resolver.getType(fileUri);
                }
                // A null stream is raised as an exception so that it reaches the generic handler
                // and is reported as a missing file.
                if (stream == null)
                    throw new NullPointerException();
                File file = fm.createTempFile("stream.dat");
                // Passes null for the directory, so onLoaded leaves savedDocument._dirUri as it
                // was.
                copyTask = new StreamCopyTask(stream, new FileOutputStream(file),
                        new DocumentLoadCallback(file, mime, displayName, fileUri, null), progressListener);
                copyTask.start();
            } catch (SecurityException e) {
                ErrorDialogs.reportError(this, new IOException(e.getLocalizedMessage()), null, null);
            } catch (Exception e) {
                e.printStackTrace();
                ErrorDialogs.reportError(this, new FileNotFoundException(fileUri.toString()), null, null);
            }
        }
    }

    /**
     * A "file" source gets a temp file named save.tmp and a DocumentInfo with the source only; any
     * other source gets a fresh temp file whose URI is stored with the source. sourceUri must have
     * a scheme, or equals throws.
     */
    protected void openWithImporter(Uri sourceUri, String mime, boolean newDoc) {
        boolean local = sourceUri.getScheme().equals("file");
        File saveFile;
        DocumentInfo info;
        if (local) {
            saveFile = tempFiles.createTempFile("save.tmp");
            info = new DocumentInfo(sourceUri);
        } else {
            try {
                saveFile = tempFiles.createTempFile();
            } catch (IOException ie) {
                ErrorDialogs.showError(this, ie);
                return;
            }
            info = new DocumentInfo(sourceUri, Uri.fromFile(saveFile));
        }
        currentDocument = info;
        // Records the format the editor will write, which the saving code uses when the document
        // has no extension of its own.
        currentDocument._importerFileType = saveExtension;
        openFileInEditor(saveFile, saveExtension, mime);
    }

    @Override
    public void onOpened(Intent intent, File file) {
        pendingIntent = intent;
    }

    /**
     * Turns RangedValue positions into the window progress scale of 0 to 10000 and shows or hides
     * the bar on the UI thread.
     */
    class ProgressBridge extends RangedValue {
        boolean showProgress;
        ProgressUpdater progressUpdater = new ProgressUpdater();

        @Override
        protected void onValueChanged(int newValue) {
            if (showProgress) {
                int range = maxValue - minValue;
                // Rounds to the nearest step: with min 0, max 200 and value 50 it gives (500000 +
                // 100) / 200 = 2500. The long cast keeps the product from overflowing int for
                // large ranges.
                int tenK = (int) ((((long) (newValue - minValue)) * 10000L + range / 2) / range);
                // One Runnable is reused, so a value written before an earlier post has run
                // replaces it and only the newest is shown.
                progressUpdater._value = tenK;
                runOnUiThread(progressUpdater);
            }
        }

        @Override
        public void update() {
            if (showProgress) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setProgressBarVisibility(false);
                    }
                });
            }
        }

        @Override
        public void onBegin() {
            if (showProgress) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setProgressIndeterminate(true);
                        setProgressBarVisibility(true);
                    }
                });
            }
        }

        @Override
        public void onEnd() {
            if (showProgress) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setProgressBarVisibility(false);
                    }
                });
            }
        }
        
        protected class ProgressUpdater implements Runnable {
            public int _value;

            @Override
            public void run() {
                FileOpenActivity.this.setProgress(_value);
            }            
        }
    }

    /**
     * Finishes a StreamCopyTask started by openDocument: it records the temp copy in
     * savedDocument, hands it to onDocumentOpened and clears copyTask on every outcome.
     */
    protected class DocumentLoadCallback implements DocumentLoadListener {
        File file;
        String _mimeType;
        String displayName;
        Uri sourceUri;
        String directory;

        public DocumentLoadCallback(File file, String mime, String displayName, Uri uri, String directory) {
            this.file = file;
            this._mimeType = mime;
            this.displayName = displayName;
            this.sourceUri = uri;
            this.directory = directory;
        }

        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onError(Throwable e) {
            copyTask = null;
            ErrorDialogs.reportError(FileOpenActivity.this, e, null, null);
        }

        @Override
        public void onLoaded() {
            copyTask = null;
            Uri fileUri = Uri.fromFile(file);
            boolean newDoc = true;
            if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals("com.fenlerel.office.Intent.NEW_DOCUMENT")) {
                newDoc = false;
                displayName = null;
            }
            boolean assetsFlag = sourceUri.getScheme().equals("assets");
            savedDocument.populate(sourceUri, displayName, newDoc, fileUri.getPath());
            if (directory != null)
                savedDocument._dirUri = "file://" + Uri.encode(directory, "/");
            onDocumentOpened(fileUri, _mimeType, displayName, sourceUri);
            // Asset sources skip the background update and rebuild the navigation list instead.
            if(!assetsFlag)
                runAsyncUpdate();
            if (assetsFlag)
                refreshNavigationAfterAssets();
            refreshUi();
        }

        @Override
        public void onCancelled() {
            copyTask = null;
        }
    }

    /**
     * Defaults to false, which keeps isSaveEnabled false unless a subclass overrides it.
     */
    protected boolean isSaveAllowed() {
        return false;
    }

    /**
     * Returns false after reporting any Throwable. When the temp directory is missing, the error
     * is SDCardRemovedException if it lies under external storage that is not mounted, and
     * FileNotFoundException otherwise.
     */
    protected boolean setDocumentSource(Uri uri, TempFileManager fm, boolean saveAllowed) {
        try {
            File rootDir = fm.getTempDir();
            if (!rootDir.exists()) {
                String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                // Example: temp dir "/sdcard/tmp" missing while the storage state is not
                // MEDIA_MOUNTED leads to SDCardRemovedException; the same dir with storage mounted
                // leads to FileNotFoundException.
                if (!rootDir.getAbsolutePath().startsWith(sdPath) || Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                    throw new FileNotFoundException(rootDir.getPath());
                else
                    throw new SDCardRemovedException();
            }
            // document is already open
            if (uri == null) {
                onDocumentPathSet(null);
                return true;
            }
            // Editable documents and non-file sources work on a temp stream.dat, whose path is
            // recorded only if the file already exists.
            if (saveAllowed || !"file".equalsIgnoreCase(uri.getScheme())) {
                File streamFile = fm.createTempFile("stream.dat");
                String streamPath = null;
                if (streamFile.exists())
                    streamPath = streamFile.getAbsolutePath();
                String dataFilePath = streamPath;
                String name = null;
                // A name is looked up only for read-only sources; for editable ones populate gets
                // null.
                if (!saveAllowed)
                    name = resolveFileName(getContentResolver(), uri);
                savedDocument.populate(uri, name, !saveAllowed, dataFilePath);
                onDocumentPathSet(dataFilePath);
                if (saveAllowed) {
                    if ("file".equalsIgnoreCase(uri.getScheme()))
                        setDirectory(uri.toString());
                }
                refreshUi();
            } else {
                // A local file that may not be saved is used in place, and its own path becomes
                // the data path.
                savedDocument.populate(uri, AccountFileHelper.getAccountName(uri), FileUtils.isRemote(uri), uri.getPath());
                onDocumentPathSet(savedDocument._dataFilePath);
                refreshUi();
            }
            return true;
        } catch (Throwable t) {
            ErrorDialogs.reportError(this, t, null, null);
            return false;
        }
    }

    /**
     * A null name marks a document with no location yet, which makes save go through the Save As
     * flow.
     */
    public boolean isNewDocument() {
        return savedDocument._name == null;
    }

    /**
     * A document made from a template has no name yet, so the first save asks for a location.
     */
    protected void markNewDocument() {
        savedDocument._name = null;
    }

    /**
     * The file the document was loaded from, or null before one is loaded.
     */
    public File getSourceFile() {
        return savedDocument._dataFilePath == null ? null : new File(savedDocument._dataFilePath);
    }

    /**
     * Name and extension of the document, or null for a new document.
     */
    public String getDisplayName() {
        if (savedDocument._name == null)
            return null;
        // _extension carries its dot, so name "report" and extension ".docx" give "report.docx".
        return savedDocument._extension == null ? savedDocument._name : savedDocument._name + savedDocument._extension;
    }

    public boolean isReadOnly() {
        return savedDocument != null ? savedDocument._readOnly : false;
    }

    public boolean isSaveEnabled() {
        return isSaveAllowed() && !isReadOnly();
    }

    /**
     * Ends a save that went through AccountFileHelper, using the same transaction and bookkeeping
     * steps as commitSave.
     */
    class FileSaveCallback implements ExportCallback {
        File file;
        boolean recovery;
        String rootSegment;

        public FileSaveCallback(File file, boolean recovery, String rootSegment) {
            this.file = file;
            this.recovery = recovery;
            this.rootSegment = rootSegment;
        }

        @Override
        public void onExported(String outputPath) {
            Uri sourceUri = Uri.parse(currentDocument._originalUri);
            try {
                if (recovery) {
                    DocumentRecoveryManager.beginTransaction(FileOpenActivity.this);
                }
                onFileReady(file);
                if (recovery) {
                    DocumentRecoveryManager.updateOriginalPath(FileOpenActivity.this, tempFiles.getTempDir().getPath(), sourceUri);
                    DocumentRecoveryManager.markTransactionSuccessful(FileOpenActivity.this);
                }
            } catch (Exception e) {
                onOpenError(e);
                return;
            }
            finally {
                if (recovery) {
                    DocumentRecoveryManager.endTransaction(FileOpenActivity.this);
                }
            }
            // From here on currentDocument and savedDocument are the same object, so the changes
            // below show in both.
            savedDocument = currentDocument;
            String parentPath = AccountFileHelper.getAccountPathFromString(savedDocument._dirUri);
            // Falls back to the importer type when the document has no extension of its own.
            startEnumeration(parentPath, savedDocument._name, (currentDocument._extension == null ? currentDocument._importerFileType : currentDocument._extension), savedDocument._originalUri);
            if (recovery) {
                // The title is built, and startEnumeration has already been given the old URI,
                // before _originalUri is switched to the upload's output path.
                String title = currentDocument._name + currentDocument._extension;
                currentDocument._originalUri = outputPath;
                RecentFilesClient.sendAddRecent(FileOpenActivity.this, title, outputPath);
            }
            // Clears saveInProgress last, after the completion check is queued.
            runAsyncUpdate();
            scheduleCompletionCheck();
            resetSaveFlag();
        }

        @Override
        public void onError(Throwable e) {
            onOpenError(e);
        }

        @Override
        public void onCancelled() {
            cancelOpen();
        }
    };

    /**
     * Set once getMimeType2 has run, so a null result is cached as well.
     */
    private boolean mimeResolved = false;
    
    public boolean isSaveRestricted() {
        return false;
    }
    
    protected void clearPendingIntent() {
        pendingIntent = null;
    }

    /**
     * All results go through handleResult; forwardActivityResult is the way to reach the
     * superclass handler alone.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        handleResult(requestCode, resultCode, data);

    }

    /**
     * Serializes the subclass state with Java serialization and stores it under the document's
     * original URI. A null state sends nothing, and any failure is only printed.
     */
    protected void saveRecentState() {
        try {
            Serializable state = createRecentState();
            if(state != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                oos.writeObject(state);
                oos.close();
                bos.flush();
                byte[] byteArr = bos.toByteArray();
                RecentFilesClient.sendState(this, savedDocument._originalUri, byteArr);
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        
    }
    
    /**
     * Returns null on any failure, including when there is no stored state, because a null array
     * makes ByteArrayInputStream throw and that is caught.
     */
    protected Object loadRecentState() {
        Object result = null;
        try {
            byte[] byteArr = RecentFilesClient.getState(this, savedDocument._originalUri);
            ByteArrayInputStream bis = new ByteArrayInputStream(byteArr);
            ObjectInputStream ois =  new ObjectInputStream(bis);
            result = ois.readObject();
            ois.close();
            bis.close();
        }
        catch (Throwable t) {
            t.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * By default an error just resets the save state through cancelOpen.
     */
    protected void onOpenError(Throwable e) {
        cancelOpen();
    }

    public void refreshNavigationAfterAssets() {
        populateNavigation();
    }

    public void refreshNavigation() {
        populateNavigation();
    }

    /**
     * With the navigation list showing, the title goes into the first dropdown entry and the plain
     * title is cleared; recentItems is non-null here because populateNavigation sets it together
     * with navAdapter.
     */
    @Override
    public void setTitle(CharSequence title) {
        if (navAdapter != null) {
            recentItems.get(0).label = title.toString();
            navAdapter.notifyDataSetChanged();
            super.setTitle(null);
        } else {
            super.setTitle(title);
        }
        pendingTitle = title;
    }

    /**
     * Switches back to the standard action bar mode so that the plain title shows; any Throwable
     * is ignored.
     */
    public void setActionBarTitle(CharSequence title) {
        try {
            if (navAdapter != null)
                getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            pendingTitle = title;
            super.setTitle(title);
        } catch (Throwable e) {}
    }

    /**
     * Turns list navigation back on and puts the title into entry 0; without an adapter it falls
     * back to a plain title.
     */
    public void setTitleAndNav(CharSequence title) {
        try {
            if (navAdapter != null) {
                FileOpenActivity.super.setTitle("");
                getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                getSupportActionBar().setListNavigationCallbacks(navAdapter, this);
                recentItems.get(0).label = title.toString();
                navAdapter.notifyDataSetChanged();
                FileOpenActivity.super.setTitle(null);
            }
            else {
                super.setTitle(title);
            }
            pendingTitle = title;
        } catch (Throwable e) {
        }    
    }

    public void setProgressIndeterminate(boolean indeterminate) {
        try {
            setSupportProgressBarIndeterminate(indeterminate);
        } catch (Throwable e) {
        }
    }

    //---------------------------------------------------------------------------
    @Override
    protected void onDestroy() {
        if (pendingIntent != null) {
            if (shouldExitOnDestroy())
                pendingIntent.putExtra("wait_for_proccess", android.os.Process.myPid());
            startActivity(pendingIntent);
        }
        removeDialog(DIALOG_SAVE_TYPE);
        removeDialog(DIALOG_MUST_SAVE);
        // The receiver registered in onCreate is released here.
        unregisterReceiver(mediaReceiver);
        mediaReceiver = null;
        super.onDestroy();
        active = false;
    }

    protected void launchBrowserFor(String extension) {
        startActivityForResult(createBrowserIntent(extension), REQUEST_BROWSER_FOR_LOAD);
    }

    /**
     * Stores the extension as saveExtension as a side effect. The browser is seeded with the
     * current name or "untitled", and with the current folder only when the document is not
     * read-only.
     */
    private Intent createBrowserIntent(String extension) {
        this.saveExtension = extension;
        Intent intent = new Intent(this, FileBrowser.class);
        String name = savedDocument._name;
        intent.putExtra("name", name == null ? getString(R.string.untitled) : name);
        intent.putExtra("extension", extension);
        if (!savedDocument._readOnly)
            intent.putExtra("path", normalizeAccountUri(savedDocument._dirUri));
        intent.putExtra("com.fenlerel.office.fb.controler_type", 1);
        return intent;
    }

    protected String normalizeAccountUri(String uri) {
        final String root = "account://com.google/";
        if (uri != null && uri.startsWith(root)) {
            // keep only the account part of the path
            int ind = uri.indexOf('/', root.length() + 1);
            if (ind > 0)
                uri = uri.substring(0, ind + 1);
        }
        return uri;
    }

    /**
     * Copies the temp file named save.tmp, the name openWithImporter gives to openFileInEditor,
     * over the data file of currentDocument. A destination that differs from the saved data path
     * runs inside a recovery transaction, and a destination that already has a recovery entry is
     * refused with file_already_open.
     */
    protected void commitSave() {
        File _copyFile = tempFiles.createTempFile("save.tmp");
        final File file = new File(currentDocument._dataFilePath);

        final Uri uri2 = Uri.fromFile(file);

        boolean recovery = !FileUtils.equals(currentDocument._dataFilePath, savedDocument._dataFilePath);
        if (recovery)
            DocumentRecoveryManager.beginTransaction(this);

        File backup = null;
        boolean success = false;
        try {
            if (recovery) {
                if (DocumentRecoveryManager.hasRecoveryFor(this, uri2))
                    throw new IOException(getString(R.string.file_already_open));
            }
            File backupFile = tempFiles.createTempFile("backup.tmp");
            // A destination that does not exist yet has nothing to back up, so backup stays null
            // and nothing is restored if the copy fails.
            try {
                FileUtils.copyFile(file, backupFile);
            } catch (FileNotFoundException e1) {
                backupFile = null;
            }
            backup = backupFile;
            FileUtils.copyFile(_copyFile, file);
            onFileReady(file);
            if (recovery) {
                DocumentRecoveryManager.updateOriginalPath(this, tempFiles.getTempDir().getPath(), uri2);
                DocumentRecoveryManager.markTransactionSuccessful(this);
            }
            success = true;
        } catch (Throwable t) {
            // Puts the previous content back before reporting, so a failed overwrite leaves the
            // old file.
            if (backup != null)
                try {
                    FileUtils.copyFile(backup, file);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            onOpenError(t);
        } finally {
            // Ends the transaction on success and on failure; markTransactionSuccessful is reached
            // only if every step before it succeeded.
            if (recovery)
                DocumentRecoveryManager.endTransaction(this);
        }
        if (success) {
            savedDocument = currentDocument;
            savedDocument._originalUri = uri2.toString();
            startEnumeration(file.getParent(), currentDocument._name, (currentDocument._extension == null ? currentDocument._importerFileType : currentDocument._extension), null);
            if (recovery)
                RecentFilesClient.sendAddRecent(this, currentDocument._name + currentDocument._extension, savedDocument._originalUri);
            runAsyncUpdate();
            scheduleCompletionCheck();
        }
    }

    /**
     * Wraps doBackgroundWork in a FileOpenTask passed to postToUiThread; any Throwable from it is
     * printed rather than thrown.
     */
    protected void runAsyncUpdate() {
        new FileOpenTask(this) {

            @Override
            protected void doWork() {
                try {
                    doBackgroundWork();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            
        }.postToUiThread();
    }

    protected void doBackgroundWork() {
    }

    /**
     * For a viewer that loads its document itself: once it is loaded, the thumbnail and the title
     * are brought up to date as after DocumentLoadCallback.onLoaded.
     */
    protected void notifyFileLoaded() {
        runAsyncUpdate();
        refreshUi();
    }

    /**
     * Posts onUiRefresh to the UI thread, so it can be called from the load callback or the
     * completion task.
     */
    void refreshUi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onUiRefresh();
            }
        });
    }

    public void onUiRefresh() {};

    /**
     * extension must be non-null and start with a dot, because substring(1) removes it: ".docx"
     * gives the icon key "docx". One timestamp is used for both time arguments.
     */
    private void startEnumeration(String parentPath, String name, String extension, String originalUri) {
        long ts = System.currentTimeMillis();
        EnumerateFilesService.addFile(this, name + extension, parentPath, LocalFileItem.getSmallIconForExtension(extension.substring(1)), ts, originalUri, ts, false);
    }

    /**
     * Tries the first column of a plain query, then the attachment lookup; returns null if both
     * fail.
     */
    public static String resolveDisplayName(final ContentResolver resolver, final Uri uri) {
        String tmp = queryDisplayName(resolver, uri);
        if (tmp == null)
            tmp = queryAttachmentName(resolver, uri);
        return tmp;
    }

    /**
     * The URI must have an authority. Any authority containing "gmail" uses the fallback chain;
     * all others read the _display_name column.
     */
    public static String resolveFileName(final ContentResolver resolver, final Uri uri) {
        if (uri.getAuthority().contains("gmail")) {
            return resolveDisplayName(resolver, uri);
        } else {
            return queryDisplayNameColumn(resolver, uri);
        }
    }

    /**
     * Reads column 0 of a query with no projection, whatever that column holds; a missing row or
     * any error gives null.
     */
    public static String queryDisplayName(ContentResolver resolver, Uri uri) {
        String tmp = null;
        try {
            Cursor cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst())
                    tmp = cursor.getString(0);
                cursor.close();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return tmp;
    }

    // Looks the attachment id up in the attachment columns of the owning message.
    public static String queryAttachmentName(ContentResolver resolver, Uri uri) {
        String tmp = null;
        Cursor cursor = null;
        try {
            String origUri = uri.toString();
            String docUri;
            String attachmentId;
            int ind1 = origUri.indexOf("attachments/");
            if (ind1 != -1) {
                // ind1 - 1 also drops the '/' in front of "attachments/".
                docUri = origUri.substring(0, ind1 - 1);
                String id1 = "attachments/";
                int ind2 = ind1 + id1.length();
                int ind3 = origUri.indexOf('/', ind2);
                // The id ends at the next '/' or at the end of the URI.
                attachmentId = origUri.substring(ind2, ind3 == -1 ? origUri.length() : ind3); 
            }
            else 
                return tmp;
            cursor = resolver.query(Uri.parse(docUri), null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int count = cursor.getColumnCount();
                for (int i = 0; i < count; i++) {
                    String name = cursor.getColumnName(i);
                    String lcName = name.toLowerCase();
                    // Only columns whose lowercase name contains "attachment" are searched, and
                    // the first match wins.
                    if (lcName.contains("attachment")) {
                        String strId = cursor.getString(i);
                        int idPos = strId.indexOf(attachmentId + '|');
                        if (idPos != -1) {
                            String id2 = attachmentId + '|';
                            int start = idPos + id2.length();
                            int end = strId.indexOf('|', start);
                            tmp = strId.substring(start, end == -1 ? strId.length() : end);
                            break;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return tmp;
    }

    public static String queryDisplayNameColumn(ContentResolver resolver, Uri uri) {
        String tmp = null;
        try {
            String[] nameCol = { "_display_name" };
            Cursor cursor = resolver.query(uri, nameCol, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst())
                    tmp = cursor.getString(0);
                cursor.close();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return tmp;
    }

    private ArrayList<RecentNavItem> buildRecentItems() {
        ArrayList<RecentFilesClient.RecentItem> recentItems = RecentFilesClient.loadRecentFiles(this, false);
        ArrayList<RecentNavItem> list = null;
        if (recentItems != null) {
            list = new ArrayList<RecentNavItem>();
            boolean first = true;
            boolean firstMissing = false;
            for (RecentFilesClient.RecentItem it : recentItems) {
                String uri = it.getUri();
                String name = it.getName();
                if (uri.startsWith("file")) {
                    uri = Uri.parse(uri).getPath();
                    File file = new File(uri);
                    int st = FileListHelper.resolveExtensionType(file.getName(), FileListHelper.extensionResolver, true);
                    if (st >= 0)
                        list.add(new RecentNavItem(new LocalFileEntry(file, st)));
                } else if (uri.startsWith("assets://")) {
                    int st = FileListHelper.resolveExtensionType(name, FileListHelper.extensionResolver, true);
                    if (st >= 0)
                        list.add(new RecentNavItem(new AssetEntry(uri.substring("assets://".length()), null, name, LocalFileItem.extractExtension(name), st, false)));
                } else {
                    int st = FileListHelper.resolveExtensionType(name, FileListHelper.extensionResolver, true);
                    if (st >= 0)
                        list.add(new RecentNavItem(new UriFileEntry(uri, name, st)));
                }
                // Only the first record is checked: if it was skipped, the current document has no
                // entry of its own.
                if (first) {
                    first = false;
                    firstMissing = list.size() == 0;
                }
            }
            // Unless the first record is the current document, an entry with an empty label is
            // inserted at 0, so index 0 always stands for the open document.
            if (isNewDocument() || firstMissing || recentItems.size() == 0 || !recentItems.get(0).getUri().equals(savedDocument._originalUri)) {
                RecentNavItem tmp = new RecentNavItem(null);
                tmp.label = "";
                list.add(0, tmp);
            }
        }
        return list;
    }

    /**
     * Waits a second on the executor, builds the list off the UI thread and applies it on the UI
     * thread only while active. An empty or null list leaves the action bar unchanged.
     */
    private void populateNavigation() {
        executor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                   Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                final ArrayList<RecentNavItem> items = buildRecentItems();
                if (items != null && items.size() > 0) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (active) {
                                recentItems = items;
                                CharSequence title = pendingTitle;
                                // A pending title replaces the label of entry 0; otherwise entry 0
                                // keeps its file name or empty label.
                                if (title != null && title.length() > 0) {
                                    recentItems.get(0).label = title.toString();
                                }
                                FileOpenActivity.super.setTitle(null);
                                Context actionBarContext =  getSupportActionBar().getThemedContext();
                                navAdapter = new ArrayAdapter<RecentNavItem>(actionBarContext, R.layout.navigation_item, recentItems);
                                navAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
                                getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                                getSupportActionBar().setListNavigationCallbacks(navAdapter, FileOpenActivity.this);
                            }
                        }

                    });
                }
            }
        });
    }

    protected void forwardActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void onFullscreenChanged(boolean fullscreen) {
    }

    /**
     * Ids it does not handle go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_SAVE_TYPE:
            AlertDialog.Builder builder = ThemedAlertDialog.createBuilder(this);
            builder.setTitle(R.string.save_as);
            // which indexes getSaveOptionLabels; the chosen label becomes saveExtension and opens
            // the browser for it.
            builder.setItems(getSaveOptionCount(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveExtension = getSaveOptionLabels()[which];
                    openChooserFor(saveExtension);
                }
            });
            // Cancelling the chooser resets saveInProgress and the other save state through
            // cancelOpen.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelOpen();
                }
            });
            AlertDialog ad = builder.create();
            dialog = ad;
            break;
        case DIALOG_MUST_SAVE: {
            // onStart runs each time the dialog is shown, so Save is enabled only for a named
            // document that can currently be saved.
            final AlertDialog alertDialog = new AlertDialog(this) {
                @Override
                protected void onStart() {
                    getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isSaveEnabled() && !isNewDocument());
                    super.onStart();
                }
            };
            dialog = alertDialog;
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Both buttons request printing once the save completes; Cancel has no branch
                    // and only dismisses the dialog.
                    switch (which) {
                    case AlertDialog.BUTTON_NEUTRAL:
                        requestSaveDialog(ACTION_PRINT);
                        break;
                    case AlertDialog.BUTTON_POSITIVE:
                        saveWithMode(ACTION_PRINT);
                        break;
                    }
                }
            };
            alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialog.setTitle(R.string.save_required_title);
            alertDialog.setMessage(getString(R.string.save_required_message));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.save), clickListener);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.save_as), clickListener);
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), clickListener);
        }
            break;
        // passwordTask is set by reopenDocument before this dialog is shown; the yes or no answer
        // goes to startUpload, and cancelling drops the upload.
        case DIALOG_UPLOAD_STORE:
            AlertDialog.Builder alert = ThemedAlertDialog.createBuilder(this);
            alert.setTitle(R.string.save);
            alert.setMessage(R.string.google_convert_message);
            alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    passwordTask.startUpload(true);
                }
            });
            alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    passwordTask.startUpload(false);
                }
            });
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    passwordTask.cancel();
                }
            });
            dialog = alert.create();
        }
        if (dialog == null)
            dialog = super.onCreateDialog(id);

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Frees the 600x600 placeholder the first time a menu is created, then asks for collection
        // and finalization.
        boolean result = super.onCreateOptionsMenu(menu);
            if (result && placeholderBitmap != null) {
                placeholderBitmap.recycle();
                placeholderBitmap = null;
                System.gc();
                System.runFinalization();
                System.gc();
            }        
        return result;
    }

    /**
     * Entry 0 is the current document and does nothing. For other entries pendingIntent is cleared
     * first, so only an intent set during this open hides the navigation; the selection then
     * returns to entry 0.
     */
    @Override
    public boolean onNavigationItemSelected(int position, long id) {
        if (position != 0) {
            FileListEntry entry = recentItems.get(position).entry;
            pendingIntent = null;
            entry.open(this, this);
            if(pendingIntent != null)
                setNavigationVisible(false);
            getSupportActionBar().setSelectedNavigationItem(0);
        }
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        try {
            getSupportActionBar().setIcon(R.drawable.icon);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the same keys onSaveInstanceState writes, so currentDocument and saveExtension survive
     * recreation during the browser round trip.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        saveExtension = savedInstanceState.getString("foa.saveExtension");
        currentDocument = (DocumentInfo) savedInstanceState.getSerializable("foa.saveInfo");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        RegistrationHelper.resetRegistration();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("foa.saveExtension", saveExtension);
        out.putSerializable("foa.saveInfo", currentDocument);
    }

    /**
     * Ends a save: it refreshes the UI, shows the saved toast, starts printing if that was
     * requested, clears currentDocument, and then either finishes or rebuilds the navigation. For
     * ACTION_CLOSE it acts only while pendingCheck is set. When setThumbnail reposts the task,
     * whichever run comes first clears pendingCheck and the later one does nothing.
     */
    private class DelayedCheckTask extends FileOpenTask {
        
        private DelayedCheckTask() {
            super(FileOpenActivity.this);
        }

        @Override
        protected void doWork() {
            boolean delayed = pendingAction == ACTION_CLOSE;
            if (!delayed || pendingCheck != null) {
                refreshUi();
                Toast.makeText(FileOpenActivity.this, R.string.file_saved, Toast.LENGTH_SHORT).show();
                if (pendingAction == ACTION_PRINT) {
                    // pendingAction is reset before the print is posted, so a later completion
                    // does not print again.
                    pendingAction = -1;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PrintHelper.printDocument(FileOpenActivity.this, currentDocument);
                        }
                    });
                }
                pendingCheck = null;
                currentDocument = null;
                if (delayed) {
                    finishWithResult();
                } else {
                    if (recentItems != null) {
                        populateNavigation();
                    }
                }
            }
        }
  
    }

    @Override
    public File getDefaultFolder() {
        return (savedDocument != null && savedDocument._dataFilePath != null) ? new File(savedDocument._dataFilePath) : null;
    }

    @Override
    public String getDefaultName() {
        return savedDocument == null ? null : savedDocument.getFullName();
    }

    @Override
    public void onError(Throwable e) {
        ErrorDialogs.showError(this, e);
    }

    @Override
    public void onCancelled() {
    }

    protected void setDirectory(String uri) {
        savedDocument._dirUri = uri;
    }

    @Override
    public void setThumbnail(Bitmap thumb) {
        if (thumb != null) {
            try {
                RecentFilesClient.sendThumbnail(this, savedDocument._originalUri, thumb);
            }
            finally {
                thumb.recycle();
            }
        }
        DelayedCheckTask dt = pendingCheck;
        if (dt != null) {
            _handler.removeCallbacks(dt);
            _handler.post(dt);
        }
    }

    @Override
    public int getMaxSize() {
        return RecentFilesClient.getThumbnailSize(this);
    }

    /**
     * Resets every part of the save state, so the next save starts from nothing.
     */
    protected void cancelOpen() {
        resetSaveFlag();
        clearPendingIntent();
        pendingAction = -1;
        currentDocument = null;
        saveExtension = null;
    }

    /**
     * saveInProgress is written only on the UI thread.
     */
    private void resetSaveFlag() {
        // reset on the UI thread
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                saveInProgress = false;
            }
            
        });
    }

    protected boolean isFullscreen() {
        return fullscreen;
    }

    /**
     * Does nothing when the mode is unchanged. Entering sets FLAG_FULLSCREEN and clears
     * FLAG_FORCE_NOT_FULLSCREEN; leaving does the reverse.
     */
    protected void setFullscreenMode(boolean fullscreen) {
        if (this.fullscreen != fullscreen) {
            if (fullscreen) {
                VersionCompatibilityUtils.getInstance().enterFullscreen(this);
            } else {
                VersionCompatibilityUtils.getInstance().exitFullscreen(this);
            }
            if (fullscreen) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            this.fullscreen = fullscreen;
        }
    }
    
    /**
     * Saves the recent state before the temp files are removed.
     */
    protected void finishWithResult() {
        saveRecentState();
        if (tempFiles != null)
            tempFiles.remove();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Clears active first, so UI work that populateNavigation posts later is skipped.
     */
    @Override
    public void finish() {
        active = false;
        super.finish();
    }

    private void requestSaveDialog(int actionCode) {
        pendingAction = actionCode;
        showOpenDialog();
    }

    private void saveWithMode(int actionCode) {
        pendingAction = actionCode;
        save();
    }

    /**
     * A close waits 300 ms so that a thumbnail can arrive and run the check early through
     * setThumbnail; other saves are checked right away.
     */
    private void scheduleCompletionCheck() {
        DelayedCheckTask task = new DelayedCheckTask();
        if (pendingAction == ACTION_CLOSE) {
            pendingCheck = task;
            _handler.postDelayed(pendingCheck, 300);
        } else {
            _handler.post(task);
        }
    }

    /**
     * Warns when the ejected volume holds the temp path from the intent or the saved data path.
     * The trailing '/' keeps "/mnt/sdcard" from matching "/mnt/sdcard2/...". Eject and unmount are
     * the only actions registered.
     */
    BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_MEDIA_EJECT) || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                Intent vaultIntent = getIntent();
                String tempPath = vaultIntent.getStringExtra("com.fenlerel.office.TEMP_PATH");
                String evPath = intent.getData().getPath();
                final String subDir;
                if (evPath.endsWith("/"))
                    subDir = evPath;
                else
                    subDir = evPath + "/";
                if ((tempPath != null && tempPath.startsWith(subDir)) || (savedDocument._dataFilePath != null && savedDocument._dataFilePath.startsWith(subDir))) {
                    ErrorDialogs.startMessage(FileOpenActivity.this, String.format(getString(R.string.sd_card_removed), evPath));
                }
            }
        }
    };

    protected void launchPdfBrowser() {
        startActivityForResult(createBrowserIntent(".pdf"), REQUEST_BROWSER_FOR_PDF_EXPORT);
    }

    protected void openCurrentDocument() {
        if (currentDocument == null) {
            resetSaveFlag();
            return;
        }
        if (currentDocument._originalUri == null) {
            resetSaveFlag();
            return;
        }
        if (currentDocument._originalUri.startsWith("file://")) {
            commitSave();
            resetSaveFlag();
        }
        else {
            runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    reopenDocument();
                }
            });
        }
    }

    private void reopenDocument() {
        File sourceFile = new File(currentDocument._dataFilePath);
        boolean recovery = !currentDocument._originalUri.equals(savedDocument._originalUri);
        Uri destUri = recovery ? Uri.parse(currentDocument._dirUri + "/" + currentDocument._name + saveExtension) : Uri.parse(savedDocument._originalUri);
        try {
            if (recovery && DocumentRecoveryManager.hasRecoveryFor(this, destUri))
                throw new IOException(getString(R.string.file_already_open));
            String rootSegment = destUri.getPathSegments().get(0);
            FileSaveCallback callback = new FileSaveCallback(sourceFile, recovery, rootSegment);
            boolean cloudUpload = recovery && "com.google".equals(Uri.decode(destUri.getHost()));
            if (cloudUpload) {
                passwordTask = new AccountFileHelper.PendingUpload(FileOpenActivity.this, destUri, callback, sourceFile);
                showDialog(DIALOG_UPLOAD_STORE);
            } else {
                AccountFileHelper.uploadFile(FileOpenActivity.this, destUri, callback, sourceFile, false);
            }
        } catch (Exception e) {
            onOpenError(e);
        }        
    }

    /**
     * Starts a save that finishes the activity afterwards, unless a save is already running.
     */
    protected void saveIfIdle() {
        if (!saveInProgress)
            saveWithMode(ACTION_CLOSE);
    }

    /**
     * Untitled or read-only documents go to the Save As chooser. Otherwise the importer type
     * becomes saveExtension and the subclass gets the original URI with dataGained false.
     */
    protected void save() {
        if (isNewDocument() || isReadOnly()) {
            showOpenDialog();
        } else {
            if (!saveInProgress) {
                saveInProgress = true;
                saveExtension = savedDocument._importerFileType;
                handleUri(Uri.parse(savedDocument._originalUri), false);
            }
        }
    }

    private void handleUri(Uri data, boolean dataGained) {
        openUriInEditor(data, dataGained);
    }

    public void showOpenDialog() {
        if (!saveInProgress) {
            saveInProgress = true;
            showDialog(DIALOG_SAVE_TYPE);
        }
    }

    /**
     * Only the load request is handled; cancelling it clears the save state, and other request
     * codes are ignored.
     */
    protected void handleResult(int requestCode, int resultCode, Intent data) {

        if (resultCode != Activity.RESULT_CANCELED) {
            switch (requestCode) {
            case REQUEST_BROWSER_FOR_LOAD:
                handleUri(data.getData(), true);
                break;
            }
        } else {
            if (requestCode == REQUEST_BROWSER_FOR_LOAD)
                cancelOpen();
        }
    }

    /**
     * The upload waiting for the conversion answer from DIALOG_UPLOAD_STORE.
     */
    private AccountFileHelper.PendingUpload passwordTask = null;

    /**
     * After a password is entered it shows a progress dialog and decrypts on a new thread, so
     * onDecryptSuccess and onDecryptError run on that worker thread. The file is closed when
     * decryption ends either way, and cancelling closes it and finishes the activity.
     */
    protected abstract class PasswordPromptTask implements DialogInterface.OnCancelListener, ProgressListener2, PasswordDialog.PasswordListener, Runnable {
        private EncryptionInfo decryptor;
        private AlertDialog progressDialog;
        private RandomAccessFile file;
        private ProgressBar progressBar;
        private String password;

        public PasswordPromptTask(RandomAccessFile randomAccessFile, EncryptionInfo _decryptor) {
            this.file = randomAccessFile;
            this.decryptor = _decryptor;
        }

        protected abstract void onDecryptError(Exception e);

        protected abstract void decryptDocument(EncryptionInfo decryptor, String password, ProgressListener2 progressListener) throws IOException;

        @Override
        public final void onPasswordEntered(String password) {
            this.password = password;
            AlertDialog.Builder builder = ThemedAlertDialog.createBuilder(FileOpenActivity.this);
            builder.setMessage(R.string.decrypting);
            builder.setCancelable(true);
            builder.setOnCancelListener(this);
            progressBar = new ProgressBar(ThemedAlertDialog.getThemedContext(FileOpenActivity.this, builder), null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setIndeterminate(false);
            progressBar.setMax(100);
            progressBar.setPadding(5, 0, 5, 0);
            builder.setView(progressBar);
            AlertDialog dlg = progressDialog = builder.create();
            dlg.show();
            new Thread(this).start();
        }

        @Override
        public final void onPasswordCancelled() {
            try {
                if (file != null)
                    file.close();
            } catch (IOException e) {
                // ignore
            }
            FileOpenActivity.this.finish();
        }

        @Override
        public void onProgress(int progress) {
            progressBar.setProgress(progress);
        }

        @Override
        public final void run() {
            try {
                // The dialog is dismissed only after decryption returns; on failure the catch
                // block dismisses it if it is still set.
                decryptDocument(decryptor, password, this);
                progressDialog.dismiss();
                progressDialog = null;
                progressBar = null;
                onDecryptSuccess();
            } catch (Exception e) {
                if (progressDialog != null)
                    progressDialog.dismiss();
                onDecryptError(e);
            } finally {
                try {
                    if (file != null)
                        file.close();
                } catch (IOException e) {
                    // ignore
                }
                progressBar = null;
            }
        }

        protected abstract void onDecryptSuccess();

        @Override
        public final void onCancel(DialogInterface dialog) {
            onPasswordCancelled();
        }
    }

    protected void openChooserFor(String extensionLabel) {
        launchBrowserFor(extensionLabel);
    }

    /**
     * Prefers the original URI stored in the intent extra over the intent data, asks the content
     * resolver only for content URIs, and falls back to the intent type. The result is cached
     * after the first call, including null.
     */
    public String getMimeType2() {
        if (!mimeResolved) {
            String mime = null;
            Intent intent = getIntent();
            String originalUriKey = OriginalUriKeys.getOriginalUriKey(this);
            String uri = intent.getStringExtra(originalUriKey);
            Uri metaUri = uri == null ? intent.getData() : Uri.parse(uri);
            if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(metaUri.getScheme()))
                mime = getContentResolver().getType(metaUri);
            if (mime == null)
                mime = intent.getType();
            mimeResolved = true;
            cachedMimeType = mime;
        }
        return cachedMimeType;
    }

    private String cachedMimeType;

    /**
     * The ArrayAdapter shows toString; label takes priority, so the placeholder with a null entry
     * must always have a label.
     */
    static class RecentNavItem {
        FileListEntry entry;
        public String label;

        public RecentNavItem(FileListEntry entry) {
            this.entry = entry;
        }

        @Override
        public String toString() {
            return label != null ? label : entry.getEntryName();
        }
    }

}
