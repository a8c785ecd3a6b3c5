/*
 * Loads file-list entries for a browser screen on a background thread, picking the source by URI
 * scheme: local folders, storage roots, copied content streams, accounts, recent files, templates,
 * cloud roots, zip archives or new-document choices. The background step stores any failure in
 * error and a zip-encoding need in a flag, and onPostExecute then reports exactly one of zip
 * encoding, cancellation, error or result to the listener. A progress dialog appears when an
 * account load publishes code 1, or when a content copy is still running 1.5 seconds after it
 * starts. Cancelling either dialog cancels the task and tells the listener.
 */
package com.fenlerel.office;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.AccountFileHelper.TaskCallback;
import com.fenlerel.office.AppResources.AppArrays;
import com.fenlerel.office.AppResources.AppDrawables;
import com.fenlerel.office.AppResources.AppLayouts;
import com.fenlerel.office.AppResources.AppStrings;
import com.fenlerel.office.exceptions.CanceledException;
import com.fenlerel.office.exceptions.ErrorOpeningAttachment;
import com.fenlerel.office.filesList.AssetEntry;
import com.fenlerel.office.filesList.FileListItem;
import com.fenlerel.office.filesList.FileListEntry;
import com.fenlerel.office.filesList.FileListHelper;
import com.fenlerel.office.filesList.LocalFileEntry;
import com.fenlerel.office.filesList.LocalFileItem;
import com.fenlerel.office.filesList.NeedZipEncodingException;
import com.fenlerel.office.filesList.NewDocumentEntry;
import com.fenlerel.office.filesList.UriFileEntry;
import com.fenlerel.office.recentFiles.RecentFilesClient;
import com.fenlerel.office.recentFiles.RecentFilesClient.RecentItem;
import com.fenlerel.util.ContentUtils;
import com.fenlerel.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;

public class FileOpenTask extends AsyncTask<Uri, Integer, FileListEntry[]> implements DialogInterface.OnCancelListener, TaskCallback, Runnable
{
    public interface OpenListener {
        void onError(FileOpenTask task, Throwable e);
        void onCancelled(FileOpenTask task);
        void onResult(FileOpenTask task, FileListEntry[] list, File file);
        void onZipEncodingRequired(FileOpenTask task);
    }

    public interface IconResolver {
        int resolveIcon(String extension);
    }

    ProgressDialog progressDialog;

    boolean localOnly;
    String extraFilter;

    /**
     * Set when a listing throws NeedZipEncodingException; handleResult checks it before error.
     */
    boolean needsZipEncoding;
    /**
     * Local copy of a content stream. Once it is set, loadContent reuses it rather than copying
     * again, and it is handed to onResult.
     */
    File tempFile;
    String fileName;
    OpenListener listener;
    /**
     * Failure from any step, written by background code and by onFailure, and read in
     * handleResult.
     */
    Throwable error = null;
    FileBrowser browser;

    /**
     * Cleared by dismissProgress, so a delayed run that fires after loading has ended shows no
     * dialog.
     */
    private boolean progressEnabled = true;

    private Handler _handler;

    /**
     * Picks the picker root list in loadFileList and, negated, is passed to listFiles in
     * loadAccount.
     */
    private boolean remoteList;
    
    private boolean showHidden;

    public FileOpenTask(FileBrowser browser, boolean localOnly, boolean remoteList, boolean showHidden, String extraFilter, OpenListener listener)
    {
        this.browser = browser;
        this.listener = listener;
        this.localOnly = localOnly;
        this.extraFilter = extraFilter;
        this.remoteList = remoteList;
        // Handler() binds to the constructing thread's looper, so the task must be built on a
        // thread that has one; run is later posted to that thread.
        _handler = new Handler();
        this.showHidden = showHidden;
    }

    private FileListEntry[] loadAccount(Uri uri)
    {
        // Code 1 shows the titled account dialog at once for accounts that pass this check; others
        // get only what listFiles does.
        if (browser.accountManager().isNonDropboxAccount(uri))
                 publishProgress(1);
        
        // This task is passed as the TaskCallback, so account failures arrive through onFailure
        // and end up in error.
        return browser.accountManager().listFiles(uri, this, !remoteList);
    }

    /**
     * Cancel listener for the account dialog: it drops the account manager's pending request
     * before cancelling the task the way the plain loading dialog does.
     */
    private class CancelDialogListener implements DialogInterface.OnCancelListener
    {
        public void onCancel(DialogInterface dialog)
        {
            browser.accountManager().cancelPendingRequest();
            FileOpenTask.this.onCancel(dialog);            
        }
    }

    /**
     * Copies a content URI into a new .zip temp file, 4 KB per read, checking for cancellation
     * between reads. Failures in the copy do not propagate: a SecurityException becomes an
     * IOException with its message, a cancellation a CanceledException and anything else an
     * ErrorOpeningAttachment, all kept in error.
     */
    private void copyToTempZip(Uri uri) throws IOException
    {
        ContentResolver cr = browser.getContentResolver();
        InputStream is = null;
        FileOutputStream fos = null;

        fileName = ContentUtils.getFileName(cr, uri);

        // The temp file is created outside the try, so a failure here throws straight up to
        // loadContent, which stores it in error.
        tempFile = File.createTempFile("content", ".zip", browser.getDir("temp", 0));
        try
        {
            is = cr.openInputStream(uri);
            fos = new FileOutputStream(tempFile);


            byte[] _buffer = new byte[4096];
            while (true)
            {
                int r = is.read(_buffer);
                if (r == -1)
                    break;
                // The check comes after a read, so the block just read is not written when
                // cancellation is seen.
                if (isCancelled()) {
                    error = new CanceledException();
                    break;
                }
                fos.write(_buffer, 0, r);
            }
        }
        catch (SecurityException e)
        {
            error = new IOException(e.getLocalizedMessage());
        }
        catch (Throwable t) {
            error = new ErrorOpeningAttachment(t);
        }
        finally
        {
            if (is != null)
                is.close();
            if (fos != null)
                fos.close();
        }

        // A failed or cancelled copy leaves no temporary file behind
        if (error != null) {
            tempFile.delete();
            tempFile = null;
        }
    }

    /**
     * Adds one AssetEntry per label, pairing the three string arrays by index, so the other two
     * arrays need at least as many entries as the labels array. If a thumbnail cannot be decoded,
     * the entry is still added with a null drawable.
     */
    private void addTemplates(Vector<FileListEntry> result, int labelsResId, int descriptionsResId,
        int filesResId, String extension, int iconId)
    {
        Resources res = browser.getResources();

        DisplayMetrics metrics = new DisplayMetrics();
        browser.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        String[] templateLabels = res.getStringArray(labelsResId);
        String[] templateDescriptions = res.getStringArray(descriptionsResId);
        String[] templateFiles = res.getStringArray(filesResId);
        AssetManager am = browser.getAssets();
        for (int i = 0; i < templateLabels.length; ++i)
        {
            BitmapDrawable d = null;
            InputStream is = null;
            try
            {
                is = am.open(templateFiles[i]);
                d = new BitmapDrawable(res, is);
                // Treating the bitmap as medium density and targeting the display metrics scales
                // it to the screen, e.g. a 100 px thumbnail draws at 200 px on a 320 dpi display.
                d.getBitmap().setDensity(DisplayMetrics.DENSITY_MEDIUM);
                d.setFilterBitmap(true);
                d.setTargetDensity(metrics);
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
            finally
            {
                if (is != null)
                    try { is.close(); } catch (IOException e) {}
            }

            AssetEntry entry = new AssetEntry(templateLabels[i],
                    d, templateDescriptions[i],
                    extension, iconId, true);
            result.add(entry);
        }
     }

    /**
     * The parameters shadow the fields of the same names; remoteList picks the picker variant.
     */
    private FileListEntry[] loadFileList(boolean localOnly, boolean showHidden) {
        if (remoteList)
            return FileListHelper.getRootEntriesForPicker(browser, localOnly, showHidden);
        else
            return FileListHelper.getRootEntries(browser, localOnly, showHidden);
    }

    /**
     * Three new-document entries with type codes 0, 1 and 2, followed by the bundled guide asset.
     */
    private FileListEntry[] newDocumentList(FileBrowser browser) {
        Vector<FileListItem> items = new Vector<FileListItem>();
        items.add(new NewDocumentEntry(browser.getString(AppStrings.new_document),
                null, null, AppDrawables.new_document_icon, 0));
        items.add(new NewDocumentEntry(browser.getString(AppStrings.new_spreadsheet),
                null, null, AppDrawables.new_spreadsheet_icon, 1));
        items.add(new NewDocumentEntry(browser.getString(AppStrings.new_presentation),
                null, null, AppDrawables.new_presentation_icon, 2));
        items.add(new AssetEntry("samples/OfficeSuite_Professional_Users_Guide.pdf", null,
                browser.getString(AppStrings.users_guide), "pdf", AppDrawables.users_guide_icon, false));
        // Index 3 is the guide entry, so adding or reordering entries above it must keep this
        // index pointing at it.
        items.get(3).setLayoutResource(AppLayouts.users_guide_item);
        return items.toArray(new FileListItem[items.size()]);
    }

    /**
     * Expects a lowercase extension, as every caller passes one; e.g. "xlsm" gets the spreadsheet
     * icon, while "docx" or any unknown value falls back to the document icon.
     */
    private static int iconForExtension(String extension) {
        int iconId;
        if (extension.equals("xls") ||
                extension.equals("xlsx") ||
                extension.equals("xlsm") ||
                extension.equals("csv"))
            iconId = AppDrawables.spreadsheet_icon;
        else if (extension.equals("ppt") ||
                extension.equals("pptx") ||
                extension.equals("pptm") ||
                extension.equals("pps") ||
                extension.equals("ppsx") ||
                extension.equals("ppsm"))
            iconId = AppDrawables.presentation_icon;
        else if (extension.equals("pdf"))
            iconId = AppDrawables.pdf_icon;
        else if (extension.equals("eml"))
            iconId = AppDrawables.eml_icon;
        else if (extension.equals("zip"))
            iconId = AppDrawables.zip_icon;
        else
            iconId = AppDrawables.document_icon;
        return iconId;
    }

    private FileListEntry[] recentItems()
    {
        Vector<FileListEntry> items = new Vector<FileListEntry>();

        ArrayList<RecentItem> recent = RecentFilesClient.loadRecentFiles(browser, true);
        if (recent != null)
        {
            Resources res = browser.getResources();
            int sz = recent.size();
            for (int i = 0; i < sz; ++i)
            {
                RecentItem item = recent.get(i);
                String uri = item.getUri();
                String name = item.getName();
                if (uri.startsWith("file"))
                {
                    String path = Uri.parse(uri).getPath();
                    File file = new File(path);
                    if (file.exists()) {
                        if (FileListHelper.resolveExtensionType(file.getName(), FileListHelper.typeResolver, true) >= 0) {
                            if (item.getBitmap() != null) {
                                BitmapDrawable iconDrawable = new BitmapDrawable(res, item.getBitmap());
                                items.add(new LocalFileEntry(file, iconDrawable));
                            } else {
                                String extension = LocalFileItem.extractExtension(name).toLowerCase();
                                int icon = iconForExtension(extension);
                                items.add(new LocalFileEntry(file, icon));
                            }
                        }
                    } else {
                        // A missing local file is removed from the store only while external
                        // storage is present; otherwise the entry stays.
                        if (FileUtils.hasExternalStorage())
                            RecentFilesClient.sendRemove(browser, uri);
                    }
                }
                else if (uri.startsWith("assets://"))
                {
                    if (FileListHelper.resolveExtensionType(name, FileListHelper.typeResolver, true) >= 0) {
                        if (item.getBitmap() != null) {
                            BitmapDrawable iconDrawable = new BitmapDrawable(res, item.getBitmap());
                            items.add(new AssetEntry(uri.substring(9), iconDrawable,
                                    name, LocalFileItem.extractExtension(name), 0, false));
                        } else {
                            String extension = LocalFileItem.extractExtension(name).toLowerCase();
                            int icon = iconForExtension(extension);
                            items.add(new AssetEntry(uri.substring(9), null,
                                    name, LocalFileItem.extractExtension(name), icon, false));
                        }
                    }
                }
                else if (!localOnly) {
                    if (FileListHelper.resolveExtensionType(name, FileListHelper.typeResolver, true) >= 0) {
                        if (browser.accountManager().hasAccount(uri)) {
                            if (item.getBitmap() != null) {
                                BitmapDrawable iconDrawable = new BitmapDrawable(res, item.getBitmap());
                                items.add(new UriFileEntry(uri, name, iconDrawable));
                            } else {
                                String extension = LocalFileItem.extractExtension(name).toLowerCase();
                                int icon = iconForExtension(extension);
                                items.add(new UriFileEntry(uri, name, icon));
                            }
                        } else {
                            // URIs whose account is gone are removed from the store, while items
                            // with unsupported extensions are skipped but left in place.
                            RecentFilesClient.sendRemove(browser, uri);
                        }
                    }
                }
            }

        }

        return items.toArray(new FileListEntry[items.size()]);
    }

    /**
     * Concatenates the document, spreadsheet and presentation templates in that order, tagging
     * each group with its extension and template icon.
     */
    private FileListEntry[] templateItems()
    {
        Vector<FileListEntry> items = new Vector<FileListEntry>();

        addTemplates(items, AppArrays.doc_template_files,
                AppArrays.doc_template_names,
                AppArrays.doc_template_thumbnails, "doc",
                AppDrawables.document_template_icon);
        addTemplates(items, AppArrays.xls_template_files,
                AppArrays.xls_template_names,
                AppArrays.xls_template_thumbnails, "xls",
                AppDrawables.spreadsheet_template_icon);
        addTemplates(items, AppArrays.ppt_template_files,
                AppArrays.ppt_template_names,
                AppArrays.ppt_template_thumbnails, "ppt",
                AppDrawables.presentation_template_icon);

        return items.toArray(new FileListEntry[items.size()]);
    }

    private void dismissProgress() {
        progressEnabled = false;

        if (progressDialog != null) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Copies a content URI to tempFile only on the first call; a later call on the same task
     * reuses the copy. On a copy failure it returns null with error set, and handleResult reports
     * that error. The listing is made from the local copy, with the original URI passed on as the
     * one for recents.
     */
    public FileListEntry[] loadContent(Uri uri) throws NeedZipEncodingException
    {
        if (tempFile == null) {
            try {
                copyToTempZip(uri);
            } catch (Throwable t) {
                error = t;
            }
            if (error != null)
                return null;
        }

        return openFile(Uri.fromFile(tempFile), uri);
    }

    /**
     * Code 1 shows the titled account dialog, whose cancel also drops the pending account request.
     * Any other code, such as 2 from run, shows the untitled loading dialog, which only cancels
     * the task.
     */
    protected void updateProgress(Integer... values) {
        super.onProgressUpdate(values);

        String message;
        String title;
        DialogInterface.OnCancelListener cancelListener;
        switch (values[0]) {
            case 1:
                title = browser.getString(AppStrings.account_progress_title);
                message = browser.getString(AppStrings.account_progress_message);
                cancelListener = new CancelDialogListener();
                break;
            default:
                message = browser.getString(AppStrings.loading_message);
                cancelListener = this;
                title = null;
                break;
        }
        
        // Once the task is cancelled no dialog is shown, and any exception thrown while showing
        // one is ignored.
        if (!isCancelled())
            try {
                progressDialog = ProgressDialog.show(browser, title, message, true,
                        true, cancelListener);
            } catch (Exception x) {}
    }
    
    /**
     * Dispatches on the lowercased scheme. An unknown scheme leaves result null with no error, so
     * the listener gets onResult with null. Every throwable is stored in error rather than thrown,
     * and NeedZipEncodingException from the file, content and zip sources only sets the flag.
     */
    protected FileListEntry[] openInBackground(Uri... p1)
    {
        needsZipEncoding = false;

        FileListEntry[] result = null;
        try
        {        
            Uri uri = p1[0];
            String scheme = uri.getScheme().toLowerCase();
            if (scheme.equals("file"))
            {
                try {
                    // A second URI, when given, is the one passed on for recents; otherwise the
                    // opened URI is used.
                    result = openFile(uri, p1.length > 1 ? p1[1] : uri);
                } catch (NeedZipEncodingException e) {
                    needsZipEncoding = true;
                }
            }
            else if (scheme.equals("root"))
            {
                result = loadFileList(localOnly, showHidden);
            }
            else if (scheme.equals("content"))
            {
                try {
                    // Posts run to the handler's thread after 1500 ms, so the loading dialog
                    // appears only for slow copies.
                    _handler.postDelayed(this, 1500);
                    result = loadContent(uri);
                } catch (NeedZipEncodingException e) {
                    needsZipEncoding = true;
                }
            }
            else if (scheme.equals("account"))
            {
                result = loadAccount(uri);
            }
            else if (scheme.equals("rf"))
            {
                result = recentItems();
            }
            else if (scheme.equals("templates"))
            {
                result = templateItems();
            }
            else if (scheme.equals("remotefiles"))
            {
                result = FileListHelper.getCloudRootEntries(browser);
            }
            else if (scheme.equals("zip"))
            {
                try {
                    result = FileListHelper.listZipEntries(browser, uri);
                } catch (NeedZipEncodingException e) {
                    needsZipEncoding = true;
                }
            }
            else if (scheme.equals("new")) {
                result = newDocumentList(browser);
            }
        }
        catch (Throwable t)
        {
            error = t;
        }
        
        return result;
    }

    public void dismiss() {
        dismissProgress();
    }

    /**
     * From API 11 on, the thread-pool executor is named explicitly so that several tasks can run
     * in parallel instead of queuing on the serial default used by execute.
     */
    public void startOpen(Uri... uris) {
        if (VersionCompatibilityUtils.getSdkInt() < 11)
            super.execute(uris);
        else
            super.executeOnExecutor(THREAD_POOL_EXECUTOR, uris);
    }

    @Override
    protected FileListEntry[] doInBackground(
            Uri... params) {
        return openInBackground(params);
    }

    @Override
    public void onFailure(Throwable t) {
        error = t;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The listener hears at once; AsyncTask then calls onCancelled instead of onPostExecute,
        // and that is where the dialog closes.
        cancel(true);
        if (listener != null)
            listener.onCancelled(this);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Also stops a pending run from showing the loading dialog.
        dismissProgress();
    }

    /**
     * Zip paths are matched case-insensitively, e.g. "/sdcard/A.ZIP". Zip files outside
     * app-private storage are added to recents under their last path segment. The listing itself
     * comes from listEntries with the path, the extra filter and forRecents.
     */
    public FileListEntry[] openFile(Uri uri, Uri forRecents) throws NeedZipEncodingException {
        FileListEntry[] result;
        String url = uri.getPath();
        if (!FileUtils.isPrivateFile(browser, uri, false)) {
            if (url.toLowerCase().endsWith(".zip"))
                RecentFilesClient.sendAddRecent(browser, uri.getLastPathSegment(), uri.toString());
        }
        result = FileListHelper.listEntries(browser, url, extraFilter, forRecents);
        return result;
    }

    /**
     * Order of checks: zip encoding, then error, then result. A CanceledException, or the platform
     * OperationCanceledException matched by class name, is reported as a cancellation rather than
     * an error. tempFile is non-null only for content sources.
     */
    protected void handleResult(FileListEntry[] result) {
        super.onPostExecute(result);
        dismissProgress();
        if (listener != null) {
            if (needsZipEncoding)
                listener.onZipEncodingRequired(this);
            else if (error != null) {
                if (error instanceof CanceledException ||
                        error.getClass().getName().equals("android.accounts.OperationCanceledException"))
                    listener.onCancelled(this);
                else
                    listener.onError(this, error);
            }
            else
                listener.onResult(this, result, tempFile);
        }
    }

    @Override
    protected void onPostExecute(FileListEntry[] result) {
        handleResult(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }

    // Shows the generic progress dialog if loading is still running after the delay
    @Override
    public void run() {
        // progressEnabled is false once dismissProgress has run, so a delayed call after
        // completion or cancellation publishes nothing.
        if (progressEnabled)
            publishProgress(2);
    }
}
