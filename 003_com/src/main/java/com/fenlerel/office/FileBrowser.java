/*
 * Runs the file browser screen. It loads one location (a local folder, an archive, an account
 * folder, recent files, templates, the new-document screen or the root list) through a
 * FileOpenTask, wraps the returned entries as checkable FileItems and shows them in a list or a
 * grid. A BrowserController made in onCreate gets most lifecycle calls and decides titles, menus,
 * back handling and item clicks. The shared state is itemArray plus five counters of checked items
 * that updateCounts keeps in step; the menus, the selection title and the toolbar read those
 * counters. loadTask marks the one load whose callbacks count, a reload asked for during a load
 * waits in reloadPending, and onResume reloads unless skipFirstReload or ignoreReload holds it
 * off. Queued FileBrowserListener tasks run one at a time, starting after the first resume.
 */
package com.fenlerel.office;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.fenlerel.ActivityClasses;
import com.box.androidlib.activities.BoxAuthentication;
import com.box.boxjavalibv2.dao.BoxOAuthToken;
import com.fenlerel.android.ui.MSGridView;
import com.fenlerel.android.ui.MSToolbar;
import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.android.ui.menu.MenuBuilder;
import com.fenlerel.android.ui.menu.MenuItemImpl;
import com.fenlerel.android.ui.slowstufflist.SlowListAdapter;
import com.fenlerel.boxnet.exception.BoxNetException;
import com.fenlerel.dropbox.DropBoxManager;
import com.fenlerel.evernote.Evernote;
import com.fenlerel.list.IntArrayList;
import com.fenlerel.mediastore.MediaStoreUpdater;
import com.fenlerel.office.analytics.Analytics;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.exceptions.ExceptionHandledActivity;
import com.fenlerel.office.filesList.CloudEntry;
import com.fenlerel.office.filesList.FileListHelper;
import com.fenlerel.office.filesList.FileEntryFactory;
import com.fenlerel.office.filesList.FileListEntry;
import com.fenlerel.office.filesList.LocalFileItem;
import com.fenlerel.office.filesList.ListItemView;
import com.fenlerel.office.filesList.MyDocumentsEntry;
import com.fenlerel.office.filesList.UriFileEntry;
import com.fenlerel.office.filesList.IntentEntry;
import com.fenlerel.office.filesList.StorageRootItem;
import com.fenlerel.office.fonts.FontManager;
import com.fenlerel.office.fonts.FontsDownloadService;
import com.fenlerel.office.mailRegister.MailRegisterActivity;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;
import com.fenlerel.office.onlineDocs.accounts.BoxNetAccountV2;
import com.fenlerel.office.search.EnumerateFilesService;
import com.fenlerel.office.search.SearchDatabase;
import com.fenlerel.office.search.SearchDatabaseProvider;
import com.fenlerel.office.thumbnails.ThumbnailCache;
import com.fenlerel.office.ui.SDCardRemovedException;
import com.fenlerel.office.ui.textenc.EncodingDialog;
import com.fenlerel.office.util.ConnectivityUtils;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.registration.RegistrationDialog;
import com.fenlerel.util.ArrayUtils;
import com.fenlerel.util.ContentUtils;
import com.fenlerel.util.FileUtils;
import com.fenlerel.wifi_direct.ResultListener;
import com.fenlerel.zip.ZipProvider;
import com.fenlerel.zip.ZipUris;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class FileBrowser extends ExceptionHandledActivity implements DialogInterface.OnDismissListener, View.OnClickListener, View.OnCreateContextMenuListener, AdapterView.OnItemClickListener, MSToolbar.MenuListener, DeleteConfirmationDialog.DeleteListener, RenameDialog.RenameListener, FileCopyTask.CopyListener, ActivityResultHandler, FileListEntry.LoadListener, ItemCheckListener, FileOpenTask.OpenListener, SortDialog.Reloader, FileBrowserListener.ActionCallback, ActivityHost, DropboxHost, PlayServicesHost {
    /**
     * Static, so the two flags live as long as the process: the font dialog and the font prompt
     * each show at most once per process, however many browser instances are created.
     */
    private static boolean fontPromptShown = false;
    private static boolean fontDialogShown = false;
    /**
     * Indexed by sortBy: 0 name, 1 type, 2 size, 3 date. The same numbers are the cases of
     * sortFiles and the modes handleMenuAction passes to setSortMode.
     */
    public static final int[] sortMenuIds = {R.id.sort_by_name, R.id.sort_by_type, R.id.sort_by_size, R.id.sort_by_date};
    public static final int[] sortIconsAsc = {R.drawable.ic_sort_name_asc, R.drawable.ic_sort_type_asc, R.drawable.ic_sort_size_asc, R.drawable.ic_sort_date_asc};
    public static final int[] sortIconsDesc = {R.drawable.ic_sort_name_desc, R.drawable.ic_sort_type_desc, R.drawable.ic_sort_size_desc, R.drawable.ic_sort_date_desc};
    public static final int[] sortIcons = {R.drawable.ic_sort_name, R.drawable.ic_sort_type, R.drawable.ic_sort_size, R.drawable.ic_sort_date};
    public static final int[] sortIconsSelected = {R.drawable.ic_sort_name_selected, R.drawable.ic_sort_type_selected, R.drawable.ic_sort_size_selected, R.drawable.ic_sort_date_selected};
    /**
     * Indexed by filterMode: 0 all, 1 supported, 2 documents, 3 spreadsheets, 4 presentations, 5
     * PDF. handleMenuAction sets these values and emptyMessageId reads them.
     */
    public static final int[] filterIcons = {R.drawable.ic_filter_all, R.drawable.ic_filter_supported, R.drawable.ic_filter_word, R.drawable.ic_filter_excel, R.drawable.ic_filter_powerpoint, R.drawable.ic_filter_pdf};
    /**
     * Temporary file the load task hands back in onResult; onDestroy deletes it.
     */
    private File tempFile;
    protected boolean isAccountFolder;
    /**
     * The load task waiting on the encoding dialog. startOpen reuses its temp file, and onDismiss
     * clears it once the dialog closes.
     */
    FileOpenTask pendingDialogTask;
    boolean isRecentFiles;
    /**
     * Set in onPostCreate just before the first load, so the onResume that follows does not start
     * a second load of the same location.
     */
    boolean skipFirstReload;
    protected boolean isRemoteFiles;
    private MenuItemInfo currentTitleInfo;
    /**
     * Checked states parked until the next listing arrives. setFileItems applies them through
     * setCheckedStates, which ignores them unless the length matches the new list.
     */
    private boolean[] itemCheckArray;
    private BrowserController browserDelegate;
    private MSToolbar toolbar;
    private int filterMode;
    boolean isTemplates;
    private FileEntryFactory fileEntryFactory;
    private int viewMode;
    /**
     * The entries on screen in display order. Positions in it are the adapter positions, the
     * indices of saved selection arrays and selectedPosition.
     */
    FileItem[] itemArray;
    /**
     * For account folders, a copy of the listed entries. It is kept in step with copies and
     * deletes and handed to the search index service by updateSearchIndex.
     */
    private LinkedList<FileListEntry> recentFiles;
    private SharedPreferences sharedLocationPreferences;
    public int sortBy;
    public boolean sortReverse;
    /**
     * The location loadUri was asked for. requestedUri below holds the original URI from the
     * intent extra when there is one, and that URI decides the flags and the title.
     */
    Uri currentUri;
    Uri requestedUri;
    boolean isRootShown;
    /**
     * Name of an entry to scroll to once the next listing is set. filterByType keeps that entry
     * even when the filter would hide it.
     */
    private String pendingSelectName;
    /**
     * Position to scroll to after the next listing is set, or -1 for none. setFileItems consumes
     * it and resets it to -1.
     */
    private int itemSelectPosition;
    boolean isNewDocScreen;
    volatile ProgressDialog progressDialog;
    /**
     * Set by markNeedsRefresh. The next onResume then calls finishOrRefresh instead of reloading.
     */
    private boolean needsRefresh;
    private ResumeListener resumeListener;
    /**
     * True from the moment a queued task starts until dispatchPendingTask finds the queue empty.
     * While it is true, enqueueTask only queues.
     */
    private volatile boolean isDispatching;
    private RecentFilesList recentFilesHistory = new RecentFilesList(null);
    private boolean dropboxResumed = false;
    /**
     * Counters over the checked items only. checkedCount counts them all, and the other four count
     * them by entry flags as updateCounts defines. Each is reset to zero and rebuilt whenever the
     * checks change as a whole.
     */
    int checkedCount = 0;
    int dirCount = 0;
    int nonLockedCount = 0;
    int nonRemovableCount = 0;
    int folderCount = 0;
    MediaStateReceiver mediaReceiver = null;
    FileItem selectedItem = null;
    /**
     * Position of the item the last context menu was opened for, or -1. It is saved in
     * onSaveInstanceState and restored through selectItem.
     */
    int selectedPosition = -1;
    private String externalStorageRoot = null;
    boolean isPickerAction = false;
    protected boolean accountWritable = true;
    String zipEncoding = null;
    /**
     * While true, onResume does not reload. It is set around deletes and pastes and released by
     * their callbacks, by cancel and by onError.
     */
    boolean ignoreReload = false;
    // A reload asked for while a listing runs (e.g. an account saved meanwhile); done once it shows.
    private boolean reloadPending = false;
    boolean hasIntentData = false;
    boolean isDestroyed = false;
    boolean zipEncodingDialogVisible = false;
    /**
     * The only load whose callbacks are honored. Each FileOpenTask callback compares its task with
     * this field and ignores stale tasks.
     */
    FileOpenTask loadTask = null;
    protected boolean showCheckboxes = true;
    /**
     * Taken from the intent's "openFileByUri" extra. When it is set, the next result opens that
     * entry instead of showing the list.
     */
    protected Uri openFileUri = null;
    /**
     * Cleared in onCreate when the intent carries data; onPostCreate shows the welcome task only
     * while it stays true.
     */
    protected boolean showWelcome = true;
    protected boolean isGetContentNoRoot = false;
    Handler _handler = new Handler();
    private boolean hasWifiDirect = false;
    private ActivityListener dropboxListener = null;
    // The Dropbox sign-in under way, kept while the browser is away on it.
    private DropBoxManager dropBoxManager = null;
    private DropboxHost.Callback dropboxCallback = null;
    private PlayServicesHost.PlayServicesListener accountHandler = null;
    private PlayServicesHost.PlayServicesListener playServicesListener = null;
    private boolean isCreated = false;
    boolean resolveMyDocsTitle = true;
    private ActivityResultHandler.ResultCallback resultCallback = null;
    private AccountFileHelper accountHelper = null;
    /**
     * FileBrowserListener tasks waiting to run. dispatchPendingTask takes them one at a time, in
     * the order they were added.
     */
    private Queue<FileBrowserListener> pendingTasks = new ConcurrentLinkedQueue<>();
    /**
     * True until the first onPostResume. Before that, enqueueTask only queues and onPostResume
     * starts the first task.
     */
    private boolean firstResume = true;

    /**
     * Created on first use. After that, every account call in this activity goes through the same
     * helper.
     */
    public AccountFileHelper accountManager() {
        if (this.accountHelper == null) {
            this.accountHelper = AccountFileHelper.create(this);
        }
        return this.accountHelper;
    }

    public static Uri normalizeUri(Uri uri) {
        boolean changed = false;
        if (uri == null) {
            return null;
        }
        String path = uri.getPath();
        if (path == null) {
            return uri;
        }
        int last = path.length() - 1;
        // Only one trailing slash is removed, and a lone "/" becomes an empty path.
        if (last >= 0 && path.charAt(last) == '/') {
            path = path.substring(0, last);
            changed = true;
        }
        // Only local paths are canonicalized. Other schemes are compared on their text after the
        // slash trim.
        if ("file".equals(uri.getScheme())) {
            String canonical = FileUtils.canonicalPath(path);
            if (!path.equals(canonical)) {
                changed = true;
                path = canonical;
            }
        }
        // When nothing changed, the same object is returned, so no new URI is built.
        if (!changed) {
            return uri;
        }
        Uri.Builder builder = uri.buildUpon();
        builder.encodedPath(path);
        return builder.build();
    }

    /**
     * Refreshes the search index for a location and leaves the shown list alone. File URIs have
     * their folder rescanned by the enumeration service. Account URIs send the cached recentFiles
     * entries with the account path and the current time. Any other scheme does nothing.
     */
    private void updateSearchIndex(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme.equalsIgnoreCase("file")) {
            // The runnable starts EnumerateFilesService with the folder-update action and the
            // folder path.
            runOnUiThread(new FolderUpdateTask(uri.getPath()));
        } else if (scheme.equals("account") && this.recentFiles != null) {
            EnumerateFilesService.enumerate(this, this.recentFiles, AccountFileHelper.getAccountPath(this.currentUri), System.currentTimeMillis());
        }
    }

    /**
     * A name chosen in the search box (res/xml/searchable.xml) comes as ACTION_SEARCH with the
     * file index's row id as data. The intent is turned into the one that opens a listed file: its
     * folder is listed and the file's entry opened as a tap on it does (openFileByUri). A row no
     * longer in the index, or a search without a chosen name, leaves no data: the browser opens at
     * its start.
     */
    private void openSearchSuggestion(Intent intent) {
        Uri data = intent.getData();
        // The data is cleared first. If the row is missing, the intent then has no data, and
        // onCreate goes on as if no location had been given.
        intent.setData(null);
        if (data == null) {
            return;
        }
        Cursor cursor = SearchDatabaseProvider.getInstance(this).getFileCursor(Long.parseLong(data.toString()));
        try {
            if (cursor.moveToFirst()) {
                String fileId = cursor.getString(cursor.getColumnIndexOrThrow(SearchDatabase.SearchDbHelper.FILE_ID_COLUMN));
                // A non-empty file id column is used as the file's URI string as it is. Otherwise
                // a file URI is built from the folder (text 2 column) and the name (text 1
                // column).
                String uri = fileId != null && fileId.length() > 0 ? fileId
                        : Uri.fromFile(new File(cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_2)),
                                cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)))).toString();
                Intent open = FileOpenIntents.createFileOpenIntent(this, uri);
                // Copies the data and extras of the open intent into this intent, so the rest of
                // onCreate and onPostCreate load the file's folder as for any other intent.
                intent.setData(open.getData());
                intent.putExtras(open);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Sorts itemArray in place with one of four orders picked by sortOrder. Each order puts
     * folders before files and breaks ties by key or by a second field. When up is true, the whole
     * sorted array is then reversed.
     */
    protected static void sortFiles(int sortOrder, boolean up, FileItem[] itemArray) {
        Comparator cmp;
        switch (sortOrder) {
            case 0:
                cmp = new Comparator() {
                    public int compareItems(FileItem left, FileItem right) {
                        FileListEntry entry1 = left.file;
                        FileListEntry entry2 = right.file;
                        // Same kind: compare keys. Different kinds: the folder comes first.
                        if (entry1.isDirectory() == entry2.isDirectory()) {
                            return entry1.getKey().compareTo(entry2.getKey());
                        }
                        return entry1.isDirectory() ? -1 : 1;
                    }

                    @Override
                    public int compare(Object left, Object right) {
                        return compareItems((FileItem) left, (FileItem) right);
                    }
                };
                break;
            case 1:
                cmp = new Comparator() {
                    public int compareItems(FileItem left, FileItem right) {
                        FileListEntry entry1 = left.file;
                        FileListEntry entry2 = right.file;
                        if (entry1.isDirectory() == entry2.isDirectory()) {
                            // Orders by subtitle, the entry's type text. Between two entries of
                            // the same kind, one with a null subtitle sorts before one that has a
                            // subtitle, and equal subtitles fall back to the key.
                            String category1 = entry1.getSubtitle();
                            String category2 = entry2.getSubtitle();
                            if (category1 != null) {
                                if (category2 == null) {
                                    return 1;
                                }
                                int catCmp = category1.compareTo(category2);
                                if (catCmp != 0) {
                                    return catCmp;
                                }
                                return entry1.getKey().compareTo(entry2.getKey());
                            } else if (category2 == null) {
                                return entry1.getKey().compareTo(entry2.getKey());
                            } else {
                                return -1;
                            }
                        }
                        return entry1.isDirectory() ? -1 : 1;
                    }

                    @Override
                    public int compare(Object left, Object right) {
                        return compareItems((FileItem) left, (FileItem) right);
                    }
                };
                break;
            case 2:
                cmp = new Comparator() {
                    public int compareItems(FileItem left, FileItem right) {
                        FileListEntry entry1 = left.file;
                        FileListEntry entry2 = right.file;
                        if (entry1.isDirectory() == entry2.isDirectory()) {
                            // Folders are ordered by key. Files are ordered by size, smallest
                            // first.
                            if (entry1.isDirectory()) {
                                return entry1.getKey().compareTo(entry2.getKey());
                            }
                            return Long.valueOf(entry1.getFileSize()).compareTo(Long.valueOf(entry2.getFileSize()));
                        } else if (entry1.isDirectory()) {
                            return -1;
                        } else {
                            return 1;
                        }
                    }

                    @Override
                    public int compare(Object left, Object right) {
                        return compareItems((FileItem) left, (FileItem) right);
                    }
                };
                break;
            case 3:
                cmp = new Comparator() {
                    public int compareItems(FileItem left, FileItem right) {
                        FileListEntry entry1 = left.file;
                        FileListEntry entry2 = right.file;
                        if (entry1.isDirectory() == entry2.isDirectory()) {
                            // Folders and files alike are ordered by last-modified time, oldest
                            // first.
                            return Long.valueOf(entry1.lastModified()).compareTo(Long.valueOf(entry2.lastModified()));
                        }
                        return entry1.isDirectory() ? -1 : 1;
                    }

                    @Override
                    public int compare(Object left, Object right) {
                        return compareItems((FileItem) left, (FileItem) right);
                    }
                };
                break;
            default:
                // An unknown order leaves the input order as it is, though the reversal below
                // still applies.
                cmp = null;
                break;
        }
        if (cmp != null) {
            Arrays.sort(itemArray, cmp);
        }
        // Reversing the whole array also moves folders after files. Example: [dirA, dirB, f1, f2]
        // sorted by name becomes [f2, f1, dirB, dirA].
        if (up) {
            ArrayUtils.reverse(itemArray);
        }
    }

    /**
     * Shows the empty-list text that emptyMessageId picks and detaches the adapter, so no rows
     * from the old listing remain.
     */
    private void showEmptyMessage() {
        TextView view = (TextView) findViewById(R.id.empty_list_message);
        view.setText(emptyMessageId());
        view.setVisibility(View.VISIBLE);
        setListAdapter(null);
    }

    /**
     * Makes the view visible and, when there are items, gives it a fresh adapter and listeners. A
     * topItem of -1 leaves the scroll position alone, because setListSelection ignores negative
     * positions.
     */
    private void showListView(AbsListView vs, int topItem) {
        vs.setVisibility(View.VISIBLE);
        if (this.itemArray != null && this.itemArray.length > 0) {
            // Checkboxes never appear in remote or recent-file lists, or when showCheckboxes is
            // off (picker mode).
            boolean checkable = !this.isRemoteFiles && !this.isRecentFiles && this.showCheckboxes;
            if (vs instanceof ListView) {
                setListAdapter(new PlainFileAdapter(this, this.itemArray, checkable));
            } else {
                // viewMode 3 makes the thumbnail adapter use list layouts inside the grid view.
                setListAdapter(new ThumbnailAdapter(this, this.itemArray, checkable, this.viewMode == 3));
            }
            vs.setOnItemClickListener(this);
            vs.setOnCreateContextMenuListener(this);
            setListSelection(topItem);
        }
    }

    private void hideListView(AbsListView vs) {
        // 8 is View.GONE. Listeners are detached so that a hidden view no longer reports clicks or
        // context menus.
        if (8 != vs.getVisibility()) {
            vs.setVisibility(View.GONE);
            vs.setOnItemClickListener(null);
            vs.setOnCreateContextMenuListener(null);
        }
    }

    /**
     * Releases the thumbnail work of the old adapter before the new one, or null, is attached.
     */
    private void swapAdapter(AbsListView listView, ListAdapter adapter) {
        ListAdapter old = listView.getAdapter();
        if (old instanceof FileItemAdapter) {
            ((FileItemAdapter) old).releaseResources();
        }
        if (listView instanceof ListView) {
            ((ListView) listView).setAdapter(adapter);
        } else {
            ((GridView) listView).setAdapter(adapter);
        }
    }

    /**
     * Writes the URIs of the checked items to the shared clipboard along with the cut flag. The
     * current folder becomes the base URI, and pasteSelection refuses to paste into that same
     * folder. The selection is cleared afterwards.
     */
    private void copyOrCutSelection(boolean doCut, int messageId) {
        FileClipboard sel = new FileClipboard(this);
        sel.resetItems();
        for (int i = 0; i < this.itemArray.length; i++) {
            if (this.itemArray[i].checked) {
                sel.addItem(this.itemArray[i].file.getUri().toString());
            }
        }
        sel.setCut(doCut);
        sel.setBaseUri(this.currentUri.toString());
        sel.saveItems();
        // The plural text is chosen by checkedCount, which is read before clearSelection resets
        // it.
        Toast.makeText(this, getResources().getQuantityString(messageId, this.checkedCount, Integer.valueOf(this.checkedCount)), Toast.LENGTH_SHORT).show();
        clearSelection();
    }

    /**
     * Installs a new listing and rebuilds the counters from the items' checked flags. It then
     * sorts the listing, finds the entry to highlight, restores the scroll position and the parked
     * checks, and updates the selection title and toolbar. A null or empty array shows the empty
     * message instead.
     */
    private void setFileItems(FileItem[] files) {
        this.itemArray = files;
        this.checkedCount = 0;
        this.nonLockedCount = 0;
        this.dirCount = 0;
        this.nonRemovableCount = 0;
        this.folderCount = 0;
        if (this.itemArray != null && this.itemArray.length > 0) {
            findViewById(R.id.empty_list_message).setVisibility(View.GONE);
            // Root, recent, remote and new-document lists keep the order their provider gave.
            // Other locations are sorted by the saved sort mode.
            if (!this.isRootShown && !this.isRecentFiles && !this.isRemoteFiles && !this.isNewDocScreen) {
                sortItems();
            }
            if (this.pendingSelectName != null) {
                // The first entry with the pending name wins. If none matches, the name is still
                // dropped below, so it never carries over to a later listing.
                for (int i = 0; i < this.itemArray.length; i++) {
                    if (this.itemArray[i].file.getEntryName().equals(this.pendingSelectName)) {
                        this.itemSelectPosition = i;
                        this.pendingSelectName = null;
                        break;
                    }
                }
            }
            // wrapItems makes unchecked items, so this counts only items that arrive already
            // checked (for example the reuse in onLoaded).
            for (FileItem f : files) {
                if (f.checked) {
                    updateCounts(true, f);
                }
            }
            showListView(currentListView(), -1);
            if (this.itemSelectPosition != -1) {
                setListSelection(this.itemSelectPosition);
                this.itemSelectPosition = -1;
            }
            this.pendingSelectName = null;
            // Checks parked by reload or restoreState are applied here. setCheckedStates ignores
            // them when the list length has changed.
            if (this.itemCheckArray != null) {
                setCheckedStates(this.itemCheckArray);
                this.itemCheckArray = null;
            }
        } else {
            showEmptyMessage();
        }
        updateSelectionUi();
        updateToolbar();
    }

    private void fillShareIntent(FileListEntry[] entr, Intent intent) {
        if (entr.length > 1) {
            intent.setAction("android.intent.action.SEND_MULTIPLE");
            intent.setType("*/*");
            ArrayList<Uri> uris = new ArrayList<>();
            for (FileListEntry e : entr) {
                uris.add(Uri.parse(e.getUriString()));
            }
            intent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
            return;
        }
        intent.setAction("android.intent.action.SEND");
        intent.setType(entr[0].getMimeType());
        intent.putExtra("android.intent.extra.STREAM", Uri.parse(entr[0].getUriString()));
    }

    /**
     * An entry can be checked when any of these three flags is set. selectAll and the adapters'
     * checkboxes both rely on this test.
     */
    static boolean isSelectable(FileListEntry entry) {
        return entry.isReadOnly() || entry.isLocked() || entry.isSelectable();
    }

    /**
     * Wraps entries as unchecked FileItems whose check changes are reported to listener, which is
     * usually this activity.
     */
    public static FileItem[] wrapItems(FileListEntry[] entries, ItemCheckListener listener) {
        FileItem[] wrapped = new FileItem[entries.length];
        for (int i = 0; i < entries.length; i++) {
            wrapped[i] = new FileItem();
            wrapped[i].file = entries[i];
            wrapped[i].setListener(listener);
        }
        return wrapped;
    }

    /**
     * Adds a checked item to the counters or removes it from them. checkedCount counts every
     * checked item. dirCount counts those with isLocked false, nonRemovableCount those not
     * read-only or that are folders, folderCount the folders, and nonLockedCount those with
     * isSelectable false. onMenuUpdate enables actions when the counter it needs is zero. Each
     * decrement must match an earlier increment for the same item, or the counts drift.
     */
    private void updateCounts(boolean increment, FileItem item) {
        if (increment) {
            this.checkedCount++;
            if (!item.file.isLocked()) {
                this.dirCount++;
            }
            if (!item.file.isReadOnly() || item.file.isDirectory()) {
                this.nonRemovableCount++;
            }
            if (item.file.isDirectory()) {
                this.folderCount++;
            }
            if (!item.file.isSelectable()) {
                this.nonLockedCount++;
            }
        } else {
            this.checkedCount--;
            if (!item.file.isLocked()) {
                this.dirCount--;
            }
            if (!item.file.isReadOnly() || item.file.isDirectory()) {
                this.nonRemovableCount--;
            }
            if (item.file.isDirectory()) {
                this.folderCount--;
            }
            if (!item.file.isSelectable()) {
                this.nonLockedCount--;
            }
        }
    }

    /**
     * Drops a loaded or deleted entry from the account cache, then refreshes the search index
     * through reloadCurrent.
     */
    private void removeEntry(FileListEntry entry) {
        if (this.isAccountFolder) {
            this.recentFiles.remove(entry);
        }
        reloadCurrent();
    }

    /**
     * Merges a paste result into the shown list without reloading it. Removed URIs are dropped,
     * changed entries are replaced and checked, and added entries are appended and checked.
     * Example: with 5 items, 1 removed, 1 changed at kept position 2 and 2 added, the new array
     * has 6 items, the added ones sit at 4 and 5, and the view scrolls to 2.
     */
    private void applyRefresh(ArrayList<FileListEntry> added, Map<String, FileListEntry> changed, Set<String> removed) {
        if (this.itemArray != null) {
            this.checkedCount = 0;
            this.nonLockedCount = 0;
            this.dirCount = 0;
            this.nonRemovableCount = 0;
            this.folderCount = 0;
            // This size assumes every removed URI is in the current list.
            int keptCount = this.itemArray.length - removed.size();
            FileItem[] items = new FileItem[added.size() + keptCount];
            int kept = 0;
            int firstChanged = keptCount;
            // The loop stops once keptCount items have been copied.
            for (int i = 0; i < this.itemArray.length && kept < keptCount; i++) {
                if (!removed.contains(this.itemArray[i].file.getUriString())) {
                    items[kept] = this.itemArray[i];
                    FileListEntry entry = changed.get(items[kept].file.getUriString());
                    // After this merge only changed and added entries are checked; every other
                    // kept item loses its check.
                    items[kept].checked = entry != null;
                    if (items[kept].checked) {
                        items[kept].file = entry;
                        updateCounts(true, items[kept]);
                        // Remembers the first changed position for scrolling. With no changes it
                        // stays keptCount, the index of the first added item.
                        if (firstChanged == keptCount) {
                            firstChanged = kept;
                        }
                    }
                    kept++;
                }
            }
            // Added entries go after the kept ones without sorting, already checked and reporting
            // to this activity.
            for (int i = 0; i < added.size(); i++) {
                items[keptCount + i] = new FileItem();
                items[keptCount + i].file = added.get(i);
                items[keptCount + i].checked = true;
                items[keptCount + i].setListener(this);
                updateCounts(true, items[keptCount + i]);
            }
            this.itemArray = items;
            if (this.itemArray.length > 0) {
                findViewById(R.id.empty_list_message).setVisibility(View.GONE);
                showListView(currentListView(), firstChanged);
            }
            updateSelectionUi();
            updateToolbar();
            updateAccountEntries(added, changed, removed);
        }
    }

    public static boolean isAncestorOf(Uri uri, Uri uri2) {
        if (uri != null && "root://".equals(uri.toString())) {
            return true;
        }
        Uri descendant = uri2;
        while (!sameUri(uri, descendant)) {
            // Reaching null or the root without a match means uri is not on uri2's chain.
            if (descendant == null || descendant.toString().equals("root://")) {
                return false;
            }
            descendant = Uri.parse(IntentNavigationHandler.parentUriFor(descendant));
        }
        return true;
    }

    /**
     * Applies the same adds, changes and removals to the account cache, keeping its order, then
     * refreshes the search index.
     */
    private void updateAccountEntries(ArrayList<FileListEntry> added, Map<String, FileListEntry> changed, Set<String> removed) {
        if (this.isAccountFolder) {
            ListIterator<FileListEntry> iterator = this.recentFiles.listIterator();
            while (iterator.hasNext()) {
                String uri = iterator.next().getUriString();
                if (removed.contains(uri)) {
                    iterator.remove();
                    continue;
                }
                FileListEntry entry = changed.get(uri);
                if (entry != null) {
                    iterator.set(entry);
                }
            }
            // New entries go after the existing ones.
            this.recentFiles.addAll(added);
        }
        reloadCurrent();
    }

    /**
     * Compares after normalizeUri, so a trailing slash or a non-canonical local path does not make
     * two URIs differ. Two nulls count as equal.
     */
    public static boolean sameUri(Uri u1, Uri u2) {
        u1 = normalizeUri(u1);
        u2 = normalizeUri(u2);
        if (u1 == null) {
            return u2 == null;
        }
        return u1.equals(u2);
    }

    /**
     * Applies the current type filter. Folders are always kept, and files are kept when the
     * resolver returns an icon other than -1. The entry named by pendingSelectName is kept too, so
     * a file asked to be highlighted stays visible. With no filter, the array comes back
     * unchanged.
     */
    private FileListEntry[] filterByType(FileListEntry[] source) {
        if (source == null) {
            return null;
        }
        FileOpenTask.IconResolver ir = currentFilter();
        if (ir == null) {
            return source;
        }
        ArrayList<FileListEntry> temp = new ArrayList<>();
        for (FileListEntry entry : source) {
            if (entry.isDirectory() || ir.resolveIcon(entry.getSubtitle()) != -1 || entry.getEntryName().equals(this.pendingSelectName)) {
                temp.add(entry);
            }
        }
        return temp.toArray(new FileListEntry[temp.size()]);
    }

    /**
     * Gives a "My documents" title when path lies under the documents root. Example: with the root
     * "/sdcard/Documents", the path "/sdcard/Documents/Work" gets the description "/Work", while
     * "/sdcard/DocumentsOld" gets no match. It returns null when the title is switched off or the
     * path is outside the root.
     */
    private MenuItemInfo myDocumentsTitle(String path) {
        MenuItemInfo info = null;
        if (this.resolveMyDocsTitle) {
            String root = rootPath();
            if (root != null && (root.equals(File.separator)
                    || path.startsWith(root) && (path.length() == root.length() || path.charAt(root.length()) == File.separatorChar))) {
                info = new MenuItemInfo();
                info.setTitleResId(R.string.my_documents);
                // When the root is "/", the full path is shown, because cutting the root would
                // drop its leading slash.
                info.setDescription(!root.equals(File.separator) ? path.substring(root.length()) : path);
                info.setIcon(R.drawable.ic_my_documents);
            }
        }
        return info;
    }

    /**
     * Restarts the load that waited on the encoding dialog, this time with the chosen encoding.
     * pendingDialogTask must still be set, because its temp file is carried over.
     */
    private void startOpen(String encoding) {
        this.zipEncoding = encoding;
        this.loadTask = new FileOpenTask(this, this.isPickerAction, this.isGetContentNoRoot, this.resolveMyDocsTitle, this.zipEncoding, this);
        this.loadTask.tempFile = this.pendingDialogTask.tempFile;
        // currentUriForLoad builds the archive URI with the zipEncoding set above.
        this.loadTask.execute(new Uri[]{currentUriForLoad()});
    }

    /**
     * Creates a folder in the current location. Account locations use the helper's asynchronous
     * call, whose listener reloads when it finishes or shows the error. Every other scheme uses a
     * local mkdir.
     */
    private void createFolder(String name) {
        String scheme = this.currentUri.getScheme();
        if (scheme != null) {
            scheme = scheme.toLowerCase();
        }
        if (scheme != null && scheme.equals("account")) {
            accountManager().getFileAsync(this.currentUri, name, new ProviderErrorListener());
        } else {
            createLocalFolder(name);
        }
    }

    /**
     * Makes the folder on disk and tells the media store about it. The name is set to be
     * highlighted even when mkdir fails, so a folder that already has that name is shown selected
     * after the reload.
     */
    private void createLocalFolder(String name) {
        File goal = new File(this.currentUri.getPath(), name);
        if (!goal.mkdir()) {
            Toast.makeText(this, String.format(getText(R.string.create_folder_failed).toString(), name), Toast.LENGTH_LONG).show();
        } else {
            MediaStoreUpdater.scanFile(goal.getAbsolutePath(), this);
        }
        this.pendingSelectName = name;
        reload();
    }

    /**
     * Remembers the item at position as the context-menu target and returns its entry. An
     * out-of-range position or an empty list returns null and leaves the previous selection as it
     * was.
     */
    private FileListEntry selectItem(int position) {
        if (this.itemArray == null || position < 0 || position >= this.itemArray.length) {
            return null;
        }
        this.selectedItem = this.itemArray[position];
        this.selectedPosition = position;
        return this.selectedItem.file;
    }

    /**
     * Starts the editor for a new document and gives it a folder URI to save into. Class index 1
     * is the default and covers the spreadsheet id, 0 is used for documents and 2 for
     * presentations.
     */
    private void openNewDocument(int id) {
        Class<?> activityClass = ActivityClasses.getActivityClass(1);
        if (id == R.id.new_word_document) {
            activityClass = ActivityClasses.getActivityClass(0);
        } else if (id == R.id.new_presentation) {
            activityClass = ActivityClasses.getActivityClass(2);
        }
        Uri selectUri = null;
        String scheme = this.currentUri.getScheme();
        if ("zip".equals(scheme)) {
            String path = ZipUris.getArchiveUri(this.currentUri);
            if (path.startsWith("file") || path.startsWith("account")) {
                int pos = path.lastIndexOf('/');
                if (pos > 0) {
                    selectUri = Uri.parse(path.substring(0, pos));
                }
            }
        } else if (scheme.equals("file") || scheme.equals("account")) {
            // For a zip-like local or account location, the parent of the original URI, or else of
            // the current one, is used.
            if (isZipLike()) {
                String path2;
                if (this.requestedUri != null) {
                    path2 = this.requestedUri.toString();
                } else {
                    path2 = this.currentUri.toString();
                }
                int pos2 = path2.lastIndexOf('/');
                if (pos2 > 0) {
                    selectUri = Uri.parse(path2.substring(0, pos2));
                }
            } else {
                selectUri = this.currentUri;
            }
        }
        // selectUri stays null for the root, recent files, templates and the other virtual
        // locations.
        Intent intent = new Intent("com.fenlerel.office.Intent.NEW_DOCUMENT", selectUri, this, activityClass);
        RegistrationHelper.markRegistrationShown(intent);
        startActivity(intent);
        maybeResetFilter(id);
    }

    // Falls back to the "supported files" filter when the new document would be hidden by the current one
    private void maybeResetFilter(int id) {
        // Example: with filter 5 (PDF), a new document switches to 1. With filter 2, a new
        // document keeps 2. Filters 0 and 1 already show the new file and are never changed.
        if (this.filterMode != 0 && this.filterMode != 1
                && (id == R.id.new_word_document && this.filterMode != 2
                || id == R.id.new_spreadsheet && this.filterMode != 3
                || id == R.id.new_presentation && this.filterMode != 4)) {
            // saveFilter does not reload. The list picks up the new filter on the next reload,
            // such as the one onResume runs when the editor returns.
            saveFilter(1);
        }
    }

    @SuppressLint({"WorldReadableFiles", "WorldWriteableFiles"})
    private void saveFilter(int filterMode) {
        if (filterMode != this.filterMode) {
            // The same file holds sort, filter and view mode.
            SharedPreferences.Editor editor = getSharedPreferences("filebrowser_settings", 0).edit();
            editor.putInt("files_filter", filterMode);
            editor.commit();
            this.filterMode = filterMode;
        }
    }

    /**
     * The reload goes through loadUri, which reads the filter back from preferences.
     */
    private void setFilter(int filterMode) {
        if (filterMode != this.filterMode) {
            saveFilter(filterMode);
            reload();
        }
    }

    /**
     * Uses sharedLocationPreferences, which loadUri sets, so this must run after a first load. The
     * field changes only when the mode is new.
     */
    private void saveViewMode(int viewMode) {
        if (viewMode != this.viewMode) {
            SharedPreferences.Editor editor = this.sharedLocationPreferences.edit();
            editor.putInt("view_mode", viewMode);
            editor.commit();
            this.viewMode = viewMode;
        }
    }

    /**
     * The reload makes loadUri read the saved sort keys again, and setFileItems sorts with them.
     */
    private void setSortMode(int mode) {
        SortDialog.saveSortOrder(this, mode);
        reload();
    }

    /**
     * Drops deleted entries from the account cache and refreshes the search index.
     */
    private void removeEntries(Set<FileListEntry> entries) {
        if (this.isAccountFolder) {
            this.recentFiles.removeAll(entries);
        }
        reloadCurrent();
    }

    /**
     * Looks up the Wi-Fi Direct screen by class name. When that class is missing from the build,
     * only a stack trace is printed and nothing is sent.
     */
    private void sendToWifiDirect(FileListEntry[] entries) {
        Intent intent;
        try {
            intent = new Intent(this, Class.forName("com.fenlerel.wifi_direct.WiFiDirectActivity"));
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
            return;
        }
        fillShareIntent(entries, intent);
        startActivity(intent);
        clearSelection();
    }

    /**
     * Restores the selection, zip encoding, checked states and sign-in state from a saved bundle.
     * It is called from both onPostCreate and onRestoreInstanceState.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            int selpos = savedInstanceState.getInt("selectedPosition");
            // The context-menu target is restored only when a listing is already present and the
            // position fits inside it.
            if (selpos >= 0 && this.itemArray != null && selpos < this.itemArray.length) {
                selectItem(selpos);
            }
            this.zipEncoding = savedInstanceState.getString("zipEncoding");
            this.zipEncodingDialogVisible = savedInstanceState.getBoolean("zipEncodingDialogVisible", false);
            boolean[] checkedItems = savedInstanceState.getBooleanArray("selectedItems");
            int firstVisibleItem = savedInstanceState.getInt("firstVisibleItem");
            this.dropboxResumed = savedInstanceState.getBoolean("dropboxonresumlistener", false);
            // Restarts the Dropbox sign-in when a listener was attached at the time of saving.
            ensureDropboxState();
            // Checks are applied now when a listing exists. Otherwise they are parked for
            // setFileItems along with the scroll position.
            if (checkedItems != null) {
                if (this.itemArray != null) {
                    setCheckedStates(checkedItems);
                    setListSelection(firstVisibleItem);
                } else {
                    this.itemCheckArray = checkedItems;
                    this.itemSelectPosition = firstVisibleItem;
                }
            }
        }
    }

    /**
     * Shares through the system chooser, then clears the selection.
     */
    private void shareFiles(FileListEntry[] entr) {
        Intent intent = new Intent();
        fillShareIntent(entr, intent);
        startActivity(Intent.createChooser(intent, getString(R.string.send)));
        clearSelection();
    }

    /**
     * When the note app is installed, the share intent is aimed at its package. Otherwise its
     * install dialog is shown and the selection is kept.
     */
    private void sendToEvernote(FileListEntry[] entr) {
        if (Evernote.isEvernoteInstalled(this)) {
            Intent intent = new Intent();
            fillShareIntent(entr, intent);
            Evernote.setEvernotePackage(intent);
            startActivity(intent);
            clearSelection();
        } else {
            Evernote.showInstallDialog(this);
        }
    }

    /**
     * Zips on a background thread; see ZipArchiveTask.
     */
    private void zipFiles(FileListEntry[] entr) {
        new ZipArchiveTask(entr).start();
    }

    /**
     * A null result is ignored. Otherwise account folders replace their cache with the new entries
     * before the search index is refreshed.
     */
    private void setFileList(FileListEntry[] entries) {
        if (entries != null) {
            if (this.isAccountFolder) {
                this.recentFiles = new LinkedList<>();
                this.recentFiles.addAll(Arrays.asList(entries));
            }
            reloadCurrent();
        }
    }

    private void clearAdapterCache() {
        ListAdapter adapter = currentListView().getAdapter();
        if (adapter instanceof FileItemAdapter) {
            ((FileItemAdapter) adapter).releaseResources();
        }
    }

    /**
     * Any failure while restarting the sign-in is swallowed.
     */
    private void ensureDropboxState() {
        try {
            if (this.dropboxResumed) {
                this.browserDelegate.startAuth();
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Returns the resolver that decides which files are shown, or null for no filtering. A picker
     * with a MIME type filters by that type and ignores the saved filter. Otherwise a non-zero
     * filterMode asks the controller for its resolver.
     */
    private FileOpenTask.IconResolver currentFilter() {
        FileOpenTask.IconResolver resolver = null;
        if (this.isPickerAction) {
            String mimeType = getIntent().getType();
            if (mimeType != null) {
                resolver = new MimeTypeFilter(mimeType);
            }
        } else if (this.filterMode != 0) {
            resolver = this.browserDelegate.getTypeResolver(this.filterMode);
        }
        return resolver;
    }

    /**
     * Sets the title from currentTitleInfo. The subtitle joins summary and description with a
     * space, or uses whichever of the two exists. Example: summary "S" and description "/Work"
     * give "S /Work". With neither, the subtitle is cleared.
     */
    private void refreshTitle() {
        CharSequence subtitle = null;
        if (this.currentTitleInfo == null) {
            setTitle(null);
        } else {
            setTitle(this.currentTitleInfo.getTitle(this));
            subtitle = this.currentTitleInfo.getSummary(this);
            CharSequence path = this.currentTitleInfo.getDescription();
            if (subtitle != null) {
                if (path != null) {
                    subtitle = subtitle + " " + path;
                }
            } else {
                subtitle = path;
            }
        }
        if (subtitle == null) {
            clearSubtitle();
        } else {
            setSubtitle(subtitle);
        }
    }

    private void openSupport() {
        // The system property "com.fenlerel.office.supportUrl" points the page at another server.
        String url = RegistrationDialog.formatProductUrl(System.getProperty("com.fenlerel.office.supportUrl", "https://www.support.example/mobile/support.html") + "?PID=%1$d&ver=%2$d&SiteID=%3$d&Platform=%4$s&")
                + RegistrationDialog.buildRequestQuery(this,
                "&lang=%1$s&country=%2$s&device=%3$s&manufacturer=%4$s&version=%5$d&IMEI=%6$s&version_name=%7$s&channel=%8$s&operator=%9$s&hasRegistration=%10$s&registered=%11$s&expiredDays=%12$d&source=%13$s",
                "customerSupport");
        // The built URL opens in whatever app handles VIEW for it.
        Intent i = new Intent("android.intent.action.VIEW");
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * Offers or starts the font download, but only when registration is needed, external storage
     * exists and the SDK is supported.
     */
    private void maybeShowFontsDownload() {
        if (RegistrationHelper.isRegistrationNeeded(this) && FileUtils.hasExternalStorage() && FontManager.isSupportedSdk()) {
            if (FontManager.isInstalled(this)) {
                int idx = FontManager.getInstalledIndex(this);
                // An installed index of 1 needs nothing more. Any other index either starts the
                // download service or queues a dialog.
                if (idx != 1) {
                    File zip = FontManager.getExternalFontsDir();
                    // When the external fonts folder exists, the service is started with it under
                    // "ZIP_FILE", and any failure is ignored.
                    if (zip != null) {
                        try {
                            Intent service = new Intent(this, FontsDownloadService.class);
                            service.putExtra("ZIP_FILE", zip);
                            startService(service);
                        } catch (Exception e) {
                            if (DebugFlags.debugEnabled) {
                                e.printStackTrace();
                            }
                        }
                    } else if (!fontDialogShown) {
                        // Without that folder, a dialog is queued once per process; it is told
                        // whether any index is installed (idx > -1).
                        enqueueTask(new FontDialogPresenter(idx > -1));
                        fontDialogShown = true;
                    }
                }
            } else if (!fontPromptShown && RegistrationHelper.getRegistration(this).getDaysUsed() > 0) {
                enqueueTask(new FontPresenter());
                fontPromptShown = true;
            }
        }
    }

    /**
     * Chooses the view mode for the location, clears both views' adapters and hides the view not
     * in use. onResult calls this before the controller shows the entries.
     */
    private void prepareListViews() {
        boolean imagesOnly = false;
        findViewById(R.id.empty_list_message).setVisibility(View.GONE);
        if (this.isPickerAction) {
            String type = getIntent().getType();
            if (type != null && type.startsWith("image/")) {
                imagesOnly = true;
            }
        }
        // Recent files, templates and the new-document screen always use the grid (2). Remote
        // lists and the root always use the list (1). An image picker uses the grid. Anything else
        // uses the saved "view_mode", with 1 as the default.
        this.viewMode = !this.isRecentFiles && !this.isTemplates && !this.isNewDocScreen
                ? !this.isRemoteFiles && !this.isRootShown ? imagesOnly ? 2 : this.sharedLocationPreferences.getInt("view_mode", 1) : 1
                : 2;
        GridView gridView = (GridView) findViewById(R.id.files_grid);
        AbsListView hidden = gridView;
        // Both views are detached so any thumbnail work of the old adapters is released before the
        // mode changes.
        swapAdapter(hidden, null);
        AbsListView listView = (AbsListView) findViewById(R.id.files_list);
        swapAdapter(listView, null);
        // Every mode other than 1 shows the grid, so the list is the view hidden. Mode 1 hides the
        // grid.
        if (this.viewMode != 1) {
            if (hidden instanceof MSGridView) {
                ((MSGridView) hidden).setColumnCount(this.isNewDocScreen ? 2 : -1);
            }
            int widthRes = this.isNewDocScreen ? R.dimen.grid_column_width_new
                    : !this.isRecentFiles && !this.isTemplates ? this.viewMode == 2 ? R.dimen.grid_column_width : R.dimen.grid_column_width
                    : R.dimen.grid_column_width_recent;
            gridView.setColumnWidth(getResources().getDimensionPixelSize(widthRes));
            hidden = listView;
        }
        hideListView(hidden);
    }

    /**
     * Picks the empty-list text. A positive message from the title info wins. Example: filter 3 in
     * a folder gives the no-spreadsheets text, filter 1 gives the no-supported-files text, and
     * recent files or filter 0 give the plain "no files" text.
     */
    private int emptyMessageId() {
        int showMsgId;
        if (this.currentTitleInfo != null) {
            showMsgId = this.currentTitleInfo.getEmptyMessage();
            if (showMsgId > 0) {
                return showMsgId;
            }
        }
        // Filtered texts are used in get-content mode without a root, or when a filter is set and
        // the list is not recent files.
        if (this.isGetContentNoRoot || !(this.isRecentFiles || this.filterMode == 0)) {
            if (this.filterMode == 2) {
                showMsgId = R.string.no_word_files;
            } else if (this.filterMode == 3) {
                showMsgId = R.string.no_excel_files;
            } else if (this.filterMode == 4) {
                showMsgId = R.string.no_powerpoint_files;
            } else if (this.filterMode == 5) {
                showMsgId = R.string.no_pdf_files;
            } else {
                showMsgId = R.string.no_supported_files;
            }
        } else {
            showMsgId = R.string.no_files;
        }
        return showMsgId;
    }

    /**
     * Opens the folder of the context-menu entry and highlights the entry. The entry's URI string
     * is split at its last '/': the folder part becomes the data, and the name goes in
     * "selectName", which loadUri turns into pendingSelectName.
     */
    private void openContainingFolder() {
        String src = this.selectedItem.file.getUriString();
        int pos = src.lastIndexOf('/');
        if (pos > 0) {
            String folderString = src.substring(0, pos);
            String fileName = src.substring(pos + 1);
            Uri uri = Uri.parse(folderString);
            // Only local folders are checked for existence. Other schemes are opened without a
            // check.
            if (uri.getScheme().equals("file") && !new File(uri.getPath()).exists()) {
                Toast.makeText(this, R.string.folder_not_found, Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent("android.intent.action.VIEW", uri, this, FileBrowser.class);
                intent.putExtra("selectName", fileName);
                RegistrationHelper.markRegistrationShown(intent);
                intent.putExtra("com.fenlerel.office.zip.zip_encoding", this.zipEncoding);
                this.browserDelegate.onOpened(intent, null);
            }
        }
    }

    /**
     * Flips between list and grid. Mode 1 becomes 2, and any other mode becomes 1.
     */
    private void toggleViewMode() {
        saveViewMode((this.viewMode == 1 ? 1 : 0) + 1);
        reload();
    }

    /**
     * Builds the URI handed to the load task. It starts from the original URI extra, or else the
     * current URI, and wraps it as an archive URI with zipEncoding, defaulting to "UTF8".
     */
    private Uri currentUriForLoad() {
        String originalUri;
        Intent intent = getIntent();
        if (intent != null) {
            originalUri = intent.getStringExtra(OriginalUriKeys.getOriginalUriKey(this));
        } else {
            originalUri = null;
        }
        if (originalUri == null) {
            originalUri = this.currentUri.toString();
        }
        String encoding = this.zipEncoding;
        if (encoding == null) {
            encoding = "UTF8";
        }
        return ZipUris.buildZipUri(originalUri, encoding);
    }

    private void confirmDelete() {
        showDialog(9);
    }

    /**
     * True for zip and content schemes, and for any URI whose text ends in ".zip" in any letter
     * case.
     */
    private boolean isZipLike() {
        if (this.currentUri == null) {
            return false;
        }
        String scheme = this.currentUri.getScheme();
        return "zip".equals(scheme) || "content".equals(scheme) || this.currentUri.toString().toLowerCase().endsWith(".zip");
    }

    private void confirmClearRecent() {
        showDialog(10);
    }

    /**
     * Sets up all per-location state and starts the load. Returns true when the URI is null, when
     * the same URI is already loading, or when a load started. Returns false when the SD card is
     * missing or the network is needed but down.
     */
    @SuppressLint({"WorldReadableFiles", "WorldWriteableFiles"})
    protected boolean loadUri(Uri uri) {
        boolean loaded = false;
        if (uri == null) {
            loaded = true;
        } else {
            Intent intent = getIntent();
            // A picker launched with an action hides the toolbar and checkboxes.
            if (intent != null && intent.getAction() != null && this.isPickerAction) {
                this.showCheckboxes = false;
                if (this.toolbar != null) {
                    this.toolbar.setVisibility(View.GONE);
                }
            }
            if (intent != null && intent.getData() != null) {
                this.hasIntentData = true;
            }
            // Sort and filter are read from preferences again on every load, so setSortMode and
            // setFilter only need to call reload.
            this.sharedLocationPreferences = getSharedPreferences("filebrowser_settings", 0);
            this.sortBy = 0;
            this.sortReverse = false;
            this.filterMode = 0;
            if (this.sharedLocationPreferences != null) {
                this.sortBy = this.sharedLocationPreferences.getInt("files_sortBy", 0);
                this.sortReverse = this.sharedLocationPreferences.getBoolean("files_reverse_sort", false);
                this.filterMode = this.sharedLocationPreferences.getInt("files_filter", 0);
            }
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            if (externalStorageDirectory != null) {
                this.externalStorageRoot = externalStorageDirectory.getAbsolutePath();
            }
            if (this.loadTask != null) {
                // Asking for the URI already loading keeps that load running. A different URI
                // cancels it first.
                if (uri.equals(this.currentUri)) {
                    return true;
                }
                this.loadTask.cancel(true);
                this.loadTask.dismiss();
                this.loadTask = null;
            }
            this.currentUri = uri;
            // A path on a removed SD card goes to onMediaChanged instead of being loaded.
            if (uri.getScheme().equals("file") && FileUtils.isOnSdCard(uri.getPath()) && !FileUtils.hasExternalStorage()) {
                onMediaChanged(FileUtils.getExternalStoragePath());
            } else {
                String selectName = intent.getStringExtra("selectName");
                if (selectName != null) {
                    this.pendingSelectName = selectName;
                }
                if (this.isPickerAction && intent.getType() != null) {
                    // A picker with a MIME type ignores the saved filter; currentFilter uses the
                    // type instead.
                    this.filterMode = 0;
                }
                this.requestedUri = null;
                if (intent != null) {
                    String originalUri = intent.getStringExtra(OriginalUriKeys.getOriginalUriKey(this));
                    if (originalUri != null) {
                        this.requestedUri = Uri.parse(originalUri);
                    }
                }
                // The flags below are taken from the original URI when one exists, not from the
                // wrapped URI.
                if (this.requestedUri != null) {
                    uri = this.requestedUri;
                }
                this.isAccountFolder = false;
                this.isRootShown = false;
                this.isRecentFiles = false;
                this.isRemoteFiles = false;
                this.accountWritable = false;
                this.isTemplates = false;
                this.isNewDocScreen = false;
                String scheme = uri.getScheme();
                if (scheme.equals("root")) {
                    this.isRootShown = true;
                } else if (scheme.equals("account")) {
                    this.isAccountFolder = true;
                    // Account types 1 and 2 are always writable. Types 3 to 5 are writable only
                    // when the URI is a folder, and any other type stays read-only.
                    switch (accountManager().getAccountType(uri)) {
                        case 1:
                        case 2:
                            this.accountWritable = true;
                            break;
                        case 3:
                        case 4:
                        case 5:
                            this.accountWritable = accountManager().isFolderUri(uri);
                            break;
                        default:
                            break;
                    }
                } else if (scheme.equals("rf")) {
                    this.isRecentFiles = true;
                } else if (scheme.equals("templates")) {
                    this.isTemplates = true;
                } else if (scheme.equals("remotefiles")) {
                    this.isRemoteFiles = true;
                } else if (scheme.equals("zip")) {
                    this.zipEncoding = ZipUris.getInnerPath(uri);
                } else if (scheme.equals("new")) {
                    this.isNewDocScreen = true;
                }
                if (this.toolbar != null && !this.isPickerAction) {
                    // 0 is VISIBLE and 8 is GONE. The toolbar is hidden in remote lists and in
                    // search mode.
                    int visibility = !this.isRemoteFiles && !this.browserDelegate.isSearchMode() ? 0 : 8;
                    this.toolbar.setVisibility(visibility);
                }
                this.currentTitleInfo = getTitleInfo(uri);
                // The title is set here only when the controller does not handle the URI itself.
                if (!this.browserDelegate.handlesUri(uri)) {
                    refreshTitle();
                }
                this.browserDelegate.onNavigationFinished();
                updateToolbar();
                if (this.currentTitleInfo.requiresNetwork() && !ConnectivityUtils.isConnected(this)) {
                    // Offline with a location that needs the network: nothing is loaded, and
                    // dismissing the dialog leaves the location unless the user chose Wi-Fi
                    // settings.
                    ErrorDialogs.showWifiSettingsDialog(this, new NoConnectionDismissListener());
                } else {
                    if (intent != null) {
                        this.openFileUri = (Uri) intent.getParcelableExtra("openFileByUri");
                        // The extra is cleared once read, so later reloads do not open the file
                        // again.
                        intent.putExtra("openFileByUri", (Uri) null);
                    }
                    this.loadTask = new FileOpenTask(this, this.isPickerAction, this.isGetContentNoRoot, this.resolveMyDocsTitle, this.zipEncoding, this);
                    // With an original URI, the task gets both URIs.
                    if (this.requestedUri == null) {
                        this.loadTask.startOpen(this.currentUri);
                    } else {
                        this.loadTask.startOpen(this.currentUri, this.requestedUri);
                    }
                    loaded = true;
                }
            }
        }
        return loaded;
    }

    /**
     * Builds the title for a URI. It walks outward from archive entries to their container and
     * collects each entry name. The first non-archive scheme supplies the title and ends the walk.
     * The names are then joined onto the container's description as the full path. Unknown schemes
     * give null.
     */
    public MenuItemInfo getTitleInfo(Uri uri) {
        Stack<String> names = null;
        MenuItemInfo info = null;
        Uri parent;
        for (; uri != null; uri = parent) {
            String scheme = uri.getScheme();
            String name;
            if ("content".equals(scheme)) {
                // Content URIs of the app's zip provider are treated like zip URIs. Any other
                // content URI is titled by its file name.
                if (ZipProvider.getAuthority(this).equals(uri.getAuthority())) {
                    name = ZipUris.getEntryPath(uri);
                    parent = ZipUris.toUri(uri);
                } else {
                    info = new MenuItemInfo();
                    info.setTitleResId(R.string.content_title);
                    info.setDescription(ContentUtils.getFileName(getContentResolver(), uri));
                    parent = null;
                    name = null;
                }
            } else if ("zip".equals(scheme)) {
                name = ZipUris.getEntryPath(uri);
                parent = ZipUris.toUri(uri);
            } else if ("account".equals(scheme)) {
                int accountType = accountManager().getAccountType(uri);
                info = AccountFileHelper.createTitleInfo(uri, accountType);
                // Type 2 is online storage and types 1, 3 and 4 get their own service names. Every
                // other type gets the last name and icon.
                if (accountType == 2) {
                    info.setTitleResId(R.string.online_storage);
                    info.setIcon(R.drawable.ic_online_storage);
                } else if (accountType == 1) {
                    info.setTitle("Box");
                    info.setIcon(R.drawable.ic_box);
                } else if (accountType == 3) {
                    info.setTitle("SugarSync");
                    info.setIcon(R.drawable.ic_sugarsync);
                } else if (accountType == 4) {
                    info.setTitle("SkyDrive");
                    info.setIcon(R.drawable.ic_skydrive);
                } else {
                    info.setTitle("Google Drive");
                    info.setIcon(R.drawable.ic_google_drive);
                }
                parent = null;
                name = null;
            } else if ("file".equals(scheme)) {
                String path = uri.getPath();
                // For file URIs, the first source that matches decides the title: the documents
                // root, then the entry factory, then the storage roots, then a plain "local files"
                // title.
                info = myDocumentsTitle(path);
                if (info == null) {
                    info = this.fileEntryFactory.getTitleInfo(path);
                    if (info == null) {
                        info = StorageRoots.findRootItem(this, path);
                        if (info == null) {
                            info = new MenuItemInfo();
                            info.setTitleResId(R.string.local_files);
                        }
                    }
                }
                parent = null;
                name = null;
            } else if ("root".equals(scheme)) {
                info = new MenuItemInfo();
                info.setTitleResId(R.string.root_title);
                parent = null;
                name = null;
            } else if ("rf".equals(scheme)) {
                info = new MenuItemInfo();
                info.setTitleResId(R.string.recent_files);
                parent = null;
                name = null;
            } else if ("remotefiles".equals(scheme)) {
                info = new MenuItemInfo();
                info.setTitleResId(R.string.remote_files);
                parent = null;
                name = null;
            } else if ("templates".equals(scheme)) {
                info = new MenuItemInfo();
                info.setTitleResId(R.string.templates);
                parent = null;
                name = null;
            } else if ("new".equals(scheme)) {
                info = new MenuItemInfo();
                info.setTitleResId(R.string.new_document);
                parent = null;
                name = null;
            } else {
                name = null;
                parent = null;
            }
            // Only archive entries give names. They are unescaped and pushed innermost first.
            if (name != null) {
                if (name != null) {
                    name = (String) FileUtils.unescapeName(name);
                }
                if (name != null) {
                    if (names == null) {
                        names = new Stack<>();
                    }
                    names.push(name);
                }
            }
        }
        // Append the archive entry names, outermost first, to the container's path
        if (info != null && names != null && !names.empty()) {
            StringBuilder builder = new StringBuilder();
            CharSequence path = info.getDescription();
            if (path != null) {
                builder.append(path).append('/');
            }
            builder.append(names.pop());
            while (!names.empty()) {
                builder.append('/').append(names.pop());
            }
            info.setFullPath(builder);
        }
        return info;
    }

    /**
     * Returns the last segment of the title's description, ignoring trailing slashes. Example:
     * "/Work/Reports/" gives "Reports". With no description, or one that is only slashes, the
     * title text is used instead.
     */
    public CharSequence getFolderName(Uri uri) {
        CharSequence name = null;
        MenuItemInfo info = getTitleInfo(uri);
        if (info != null) {
            CharSequence path = info.getDescription();
            if (path != null) {
                int end;
                for (end = path.length(); end > 0 && path.charAt(end - 1) == '/'; end--) {
                }
                int start;
                for (start = end - 1; start > 0 && path.charAt(start - 1) != '/'; start--) {
                }
                if (end > 0) {
                    name = path.subSequence(start, end);
                }
            } else {
                name = path;
            }
            if (name == null) {
                name = info.getTitle(this);
            }
        }
        return name;
    }

    /**
     * Opens mail registration when forced, or when registration is needed and the activity says it
     * should be shown.
     */
    public void maybeRegister(boolean forceShow) {
        if (forceShow || RegistrationHelper.isRegistrationNeeded(this) && MailRegisterActivity.shouldShowRegister(this)) {
            startActivity(new Intent(this, MailRegisterActivity.class));
        }
    }

    @Override
    public void onMenuItemSelected(MenuItem item) {
        handleMenuAction(item.getItemId(), "toolbar");
    }

    /**
     * Fills the toolbar menu. With nothing checked, the location's group is shown and each item is
     * set from the location flags. With a selection, the selection actions are enabled from the
     * checked-item counters. The Wi-Fi item and the controller's changes apply in both cases.
     */
    @Override
    public void onMenuUpdate(MenuBuilder menu) {
        if (this.checkedCount == 0) {
            if (this.isRecentFiles) {
                menu.setGroupVisible(R.id.recent_files_group, true);
            } else {
                menu.setGroupVisible(R.id.files_group, true);
            }
            MenuItem registerItem = menu.findItemById(R.id.menu_register);
            if (registerItem != null) {
                registerItem.setVisible(!RegistrationHelper.isRegistrationNeeded(this));
            }
            if (!isZipLike() && !this.isRecentFiles && !this.isNewDocScreen) {
                MenuItem editItem = menu.findItemById(R.id.menu_edit);
                if (editItem != null) {
                    editItem.setVisible(!this.isTemplates);
                }
                FileClipboard selection = new FileClipboard(this);
                MenuItem paste = menu.findItemById(R.id.menu_paste);
                if (paste != null) {
                    // Paste works only when the clipboard has items, their base is not this
                    // folder, the location is not zip-like and the helper reports a folder URI.
                    paste.setEnabled(!selection.isEmpty() && !selection.getBaseUri().equals(this.currentUri.toString()) && !isZipLike() && accountManager().isFolderUri(this.currentUri));
                }
            } else {
                MenuItem editItem = menu.findItemById(R.id.menu_edit);
                if (editItem != null) {
                    editItem.setVisible(false);
                }
            }
            MenuItem newFolder = menu.findItemById(R.id.menu_new_folder);
            if (newFolder != null) {
                // A new folder is offered only in plain local locations and in writable account
                // folders.
                newFolder.setVisible(!this.isTemplates && !isZipLike() && !this.isRemoteFiles && !this.isRecentFiles && !this.isNewDocScreen
                        && (!this.isAccountFolder || this.isAccountFolder && this.accountWritable));
            }
            MenuItem newItem = menu.findItemById(R.id.menu_new);
            if (newItem != null) {
                newItem.setVisible(!this.isNewDocScreen);
            }
            MenuItem selAll = menu.findItemById(R.id.menu_select_all);
            if (selAll != null) {
                selAll.setEnabled(this.itemArray != null && this.itemArray.length > 0);
            }
            MenuItem sortItem = menu.findItemById(R.id.menu_sort);
            if (sortItem != null) {
                if (this.isNewDocScreen) {
                    sortItem.setVisible(false);
                } else {
                    sortItem.setVisible(true);
                    // The sort button shows the descending icon when reversed and the ascending
                    // one otherwise, for the current sortBy.
                    sortItem.setIcon(this.sortReverse ? sortIconsDesc[this.sortBy] : sortIconsAsc[this.sortBy]);
                    MenuItem byMtime = menu.findItemById(R.id.sort_by_date);
                    if (byMtime != null) {
                        byMtime.setVisible(!this.isTemplates);
                    }
                    MenuItem bySize = menu.findItemById(R.id.sort_by_size);
                    if (bySize != null) {
                        bySize.setVisible(!this.isTemplates);
                    }
                    for (int i = 0; i < 4; i++) {
                        MenuItem item = menu.findItemById(sortMenuIds[i]);
                        if (item != null) {
                            // The selected icon appears only when the active sort is ascending. In
                            // reverse mode every entry shows its plain icon.
                            item.setIcon(!this.sortReverse && this.sortBy == i ? sortIconsSelected[i] : sortIcons[i]);
                        }
                    }
                }
            }
            MenuItem filterItem = menu.findItemById(R.id.filter);
            if (filterItem != null) {
                if (this.isNewDocScreen) {
                    filterItem.setVisible(false);
                } else {
                    filterItem.setVisible(true);
                    filterItem.setIcon(filterIcons[this.filterMode]);
                    MenuItem allFilter = menu.findItemById(R.id.filter_all);
                    if (allFilter != null) {
                        allFilter.setVisible(!this.isTemplates);
                    }
                    MenuItem pdfFilter = menu.findItemById(R.id.filter_pdf);
                    if (pdfFilter != null) {
                        pdfFilter.setVisible(!this.isTemplates);
                    }
                }
            }
            MenuItem registerMailItem = menu.findItemById(R.id.menu_register_mail);
            if (registerMailItem != null) {
                registerMailItem.setVisible(!MailRegisterActivity.isRegistered(this));
            }
            MenuItem supportItem = menu.findItemById(R.id.menu_support);
            if (supportItem != null) {
                supportItem.setVisible(true);
            }
            MenuItem recoveryItem = menu.findItemById(R.id.menu_recover);
            if (recoveryItem != null) {
                if (DocumentRecoveryManager.getRecoveryData(this) != null) {
                    recoveryItem.setVisible(true);
                } else {
                    recoveryItem.setVisible(false);
                }
            }
            MenuItem updateItem = menu.findItemById(R.id.menu_updates);
            if (updateItem != null) {
                updateItem.setVisible(true);
            }
            MenuItem viewModeItem = menu.findItemById(R.id.menu_switch_view);
            if (viewModeItem != null) {
                viewModeItem.setVisible(!this.isTemplates && !this.isNewDocScreen);
                if (!this.isTemplates && !this.isNewDocScreen) {
                    viewModeItem.setIcon(this.viewMode == 1 ? R.drawable.ic_view_grid : R.drawable.ic_view_list);
                }
            }
            // Showing the current group above and hiding the other here leaves exactly one of the
            // two groups visible.
            if (!this.isRecentFiles) {
                menu.setGroupVisible(R.id.recent_files_group, false);
            } else {
                menu.setGroupVisible(R.id.files_group, false);
            }
        } else {
            MenuItem cutItem = menu.findItemById(R.id.menu_cut);
            // Cut needs dirCount and nonLockedCount at zero, that is, every checked item has
            // isLocked and isSelectable set. Cut is never shown in recent files.
            cutItem.setEnabled(this.dirCount == 0 && this.nonLockedCount == 0);
            cutItem.setVisible(!this.isRecentFiles);
            menu.findItemById(R.id.menu_copy).setEnabled(this.nonLockedCount == 0);
            menu.findItemById(R.id.menu_delete).setEnabled(this.dirCount == 0);
            // The send group needs nonRemovableCount at zero, that is, every checked item
            // read-only and none a folder.
            menu.findItemById(R.id.menu_send_group).setVisible(this.nonRemovableCount == 0);
            boolean noFolders = this.folderCount == 0;
            menu.findItemById(R.id.menu_send).setVisible(noFolders);
            // Send-zip is hidden only when a single non-folder item is checked and it is already a
            // zip. SelectedIterator returns that first checked entry.
            menu.findItemById(R.id.menu_send_zip).setVisible(!noFolders || this.checkedCount != 1 || !LocalFileItem.isZip(new SelectedIterator().nextEntry()));
            menu.findItemById(R.id.menu_send_evernote).setVisible(Evernote.isSearchSupported(this));
        }
        MenuItemImpl wifid = menu.findItemById(R.id.menu_send_wifi);
        if (wifid != null) {
            // Wi-Fi sending needs the feature and no checked folders. This also applies with
            // nothing checked, when folderCount is 0.
            wifid.setVisible(this.hasWifiDirect && this.folderCount == 0);
        }
        if (this.browserDelegate != null) {
            this.browserDelegate.prepareMenu(menu);
        }
    }

    public void setActivityListener(ActivityListener listener) {
        this.dropboxListener = listener;
    }

    public void setResumeListener(ResumeListener listener) {
        this.resumeListener = listener;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * These host hooks do nothing here. waitForActivity returns this activity at once and shows no
     * message.
     */
    @Override
    public void lockActivity() {
    }

    @Override
    public void unlockActivity() {
    }

    @Override
    public Activity waitForActivity(CharSequence message) {
        return this;
    }

    /**
     * Stored callbacks: onResume calls the Dropbox ones, and onActivityResult forwards to the
     * account and result ones.
     */
    @Override
    public void setDropBoxManager(DropBoxManager manager) {
        this.dropBoxManager = manager;
    }

    @Override
    public void setCallback(DropboxHost.Callback callback) {
        this.dropboxCallback = callback;
    }

    @Override
    public void setAccountHandler(PlayServicesHost.PlayServicesListener handler) {
        this.accountHandler = handler;
    }

    @Override
    public void setPlayServicesListener(PlayServicesHost.PlayServicesListener listener) {
        this.playServicesListener = listener;
    }

    @Override
    public void setResultCallback(ActivityResultHandler.ResultCallback callback) {
        this.resultCallback = callback;
    }

    /**
     * Only the current load counts. Ending it goes back a level or closes the screen.
     */
    @Override
    public void onCancelled(FileOpenTask task) {
        if (this.loadTask == task) {
            this.loadTask = null;
            finishOrRefresh();
        }
    }

    @Override
    public void onError(FileOpenTask task, Throwable error) {
        if (this.loadTask == task) {
            // A canceled account operation, recognized by class name, is treated as a cancel.
            if (error.getClass().getName().equals("android.accounts.OperationCanceledException")) {
                onCancelled(task);
            } else if (error instanceof SDCardRemovedException) {
                onMediaChanged(null);
            } else if (error instanceof BoxNetException && "not_logged_in".equals(((BoxNetException) error).getMessage())) {
                // An account error meaning "not logged in" starts the sign-in screen with request
                // code 3, and onActivityResult saves the returned account.
                Intent intent = new Intent(this, BoxAuthentication.class);
                intent.putExtra("API_KEY", "BOX_API_KEY_PLACEHOLDER");
                startActivityForResult(intent, 3);
            } else {
                ErrorDialogs.showErrorWithListener(this, error, new FinishOnDismiss(), null, null, null);
            }
            // Cleared for every handled error, so later callbacks from this task are ignored.
            this.loadTask = null;
        }
    }

    /**
     * Installs the entries of the current load. loadTask is cleared first, so a reload asked for
     * during the load can now run.
     */
    void showFiles(FileOpenTask task, FileListEntry[] entries) {
        if (this.loadTask == task) {
            this.loadTask = null;
            setFileItems(entries != null ? wrapItems(entries, this) : null);
            if (this.reloadPending) {
                reload();
            }
        }
    }

    /**
     * Takes the current load's result. It updates the account cache and the temp file, then either
     * opens the file named by openFileUri or shows the listing through the controller.
     */
    @Override
    public void onResult(FileOpenTask task, FileListEntry[] entries, File file) {
        int index = 0;
        if (this.loadTask == task) {
            setFileList(entries);
            this.tempFile = file;
            if (this.openFileUri != null) {
                if (entries != null) {
                    for (; index < entries.length; index++) {
                        // An entry matches on its Uri or on its URI string.
                        if (entries[index].getUri().equals(this.openFileUri) || entries[index].getUriString().equals(this.openFileUri.toString())) {
                            entries[index].open(this, this.browserDelegate);
                            break;
                        }
                    }
                }
                // Reaching the end without a match, or having no entries, shows "file not found"
                // on the UI thread and then leaves.
                if (entries == null || index == entries.length) {
                    final String name = this.openFileUri.getLastPathSegment();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FileBrowser.this, getString(R.string.file_not_found, name), Toast.LENGTH_SHORT).show();
                            FileBrowser.this.finishOrRefresh();
                        }
                    });
                }
            } else {
                prepareListViews();
                View searchButton = findViewById(R.id.search_button);
                if (searchButton != null) {
                    searchButton.setVisibility(this.isNewDocScreen ? 0 : 8);
                }
                View registerButton = findViewById(R.id.register_button);
                if (registerButton != null) {
                    registerButton.setVisibility(!this.isNewDocScreen || RegistrationHelper.isRegistrationNeeded(this) ? 8 : 0);
                }
                // The controller gets the task and the entries after the type filter.
                this.browserDelegate.showFiles(task, filterByType(entries));
            }
        }
    }

    /**
     * Queues a task. It runs now only after the first resume and when no task is running;
     * otherwise it waits for the running task to finish.
     */
    public void enqueueTask(FileBrowserListener task) {
        this.pendingTasks.add(task);
        if (!this.firstResume && !this.isDispatching) {
            dispatchPendingTask();
        }
    }

    /**
     * A task has finished. finish=true closes the browser; otherwise the next queued task starts.
     */
    @Override
    public void onResult(FileBrowserListener task, boolean finish) {
        if (finish) {
            finish();
        } else {
            dispatchPendingTask();
        }
    }

    /**
     * Copy results that arrive after onDestroy are ignored, because isCreated is then false.
     * Otherwise the list is merged and reloads are allowed again.
     */
    @Override
    public void onCopyFinished(ArrayList<FileListEntry> list, Map<String, FileListEntry> map, Set<String> set) {
        if (this.isCreated) {
            applyRefresh(list, map, set);
            this.ignoreReload = false;
        }
    }

    /**
     * Called by a FileItem when its checkbox changes; updates the counters and redraws the rows.
     */
    @Override
    public void onItemChecked(boolean checked, FileItem item) {
        updateCounts(checked, item);
        updateSelectionUi();
        currentListView().invalidateViews();
        updateToolbar();
    }

    /**
     * Applies saved checks only when their length equals the list's. Otherwise they are ignored
     * and the current checks stay.
     */
    public void setCheckedStates(boolean[] checks) {
        if (checks.length == this.itemArray.length) {
            this.checkedCount = 0;
            this.nonLockedCount = 0;
            this.dirCount = 0;
            this.nonRemovableCount = 0;
            this.folderCount = 0;
            for (int i = 0; i < checks.length; i++) {
                this.itemArray[i].checked = checks[i];
                if (checks[i]) {
                    updateCounts(true, this.itemArray[i]);
                }
            }
            currentListView().invalidateViews();
            updateSelectionUi();
            updateToolbar();
        }
    }

    /**
     * The original URI is put into the intent before loadUri, because both loadUri and
     * currentUriForLoad read it from there.
     */
    protected void loadUriWithOriginal(Uri uri, String originalUri) {
        getIntent().putExtra(OriginalUriKeys.getOriginalUriKey(this), originalUri);
        loadUri(uri);
    }

    @Override
    public void onMenuCreated(MenuBuilder menu) {
    }

    /**
     * Removes a loaded or deleted entry from the shown list, keeping the scroll position. Entries
     * are matched by identity. An entry not in the list changes nothing.
     */
    @Override
    public void onLoaded(FileListEntry entry) {
        this.itemSelectPosition = currentListView().getFirstVisiblePosition();
        int pos = 0;
        while (pos < this.itemArray.length && this.itemArray[pos].file != entry) {
            pos++;
        }
        if (pos < this.itemArray.length && pos >= 0) {
            ArrayList<FileItem> temp = new ArrayList<>();
            temp.addAll(Arrays.asList(this.itemArray));
            temp.remove(pos);
            this.itemArray = temp.toArray(new FileItem[temp.size()]);
            // Reloads are allowed again. setFileItems re-sorts the list and restores the scroll
            // position saved above.
            this.ignoreReload = false;
            setFileItems(this.itemArray);
            removeEntry(entry);
        }
    }

    /**
     * Only the first request from the current load shows the encoding dialog. The task is parked,
     * and loadTask is cleared until startOpen runs.
     */
    @Override
    public void onZipEncodingRequired(FileOpenTask task) {
        if (this.loadTask == task && this.pendingDialogTask == null) {
            this.pendingDialogTask = task;
            showDialog(7);
            this.loadTask = null;
        }
    }

    /**
     * Returns a picked file to the caller. When the caller passed a "crop" extra, the system crop
     * screen is started with request code 4, and its result is passed on in onActivityResult.
     * Otherwise, or when no crop screen exists, the file URI is returned directly and the browser
     * closes.
     */
    void returnCroppedFile(File file, String mimeType) {
        boolean started = false;
        Bundle extras = getIntent().getExtras();
        String crop;
        if (extras != null) {
            crop = extras.getString("crop");
        } else {
            crop = null;
        }
        if (crop != null) {
            Bundle bundle = new Bundle();
            // "circle" asks for a circular crop. The caller's other extras are passed on too.
            if (crop.equals("circle")) {
                bundle.putString("circleCrop", "true");
            }
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(Uri.fromFile(file), mimeType);
            intent.putExtras(bundle);
            intent.putExtras(extras);
            try {
                startActivityForResult(intent, 4);
                started = true;
            } catch (ActivityNotFoundException e) {
                // No cropper available: the file is returned as is below
            }
        }
        if (!started) {
            Intent intent = new Intent();
            intent.setDataAndType(Uri.fromFile(file), mimeType);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onCopyAborted(ArrayList<FileListEntry> list, Map<String, FileListEntry> map, Set<String> set) {
        if (this.isCreated) {
            applyRefresh(list, map, set);
            this.ignoreReload = false;
        }
    }

    /**
     * Handles a media change. The controller gets the first chance. If it declines and external
     * storage is known, a local location that is no longer available closes the screen, and
     * anything else reloads after one second.
     */
    public void onMediaChanged(String path) {
        if (!this.browserDelegate.onPathChangeLong(path) && this.externalStorageRoot != null) {
            if (this.currentUri.getScheme().equals("file") && !FileUtils.isPathAvailable(this.currentUri.getPath())) {
                finish();
            } else {
                this._handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FileBrowser.this.reload();
                    }
                }, 1000L);
            }
        }
    }

    /**
     * A mount reloads after one second unless the controller handles the path.
     */
    public void onMediaMounted(String path) {
        if (!this.browserDelegate.onPathChangeShort(path)) {
            this._handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FileBrowser.this.reload();
                }
            }, 1000L);
        }
    }

    /**
     * Renames the context-menu entry. Files keep their extension: "report.docx" with the new name
     * "final" becomes "final.docx". A SecurityException ends the rename without any message. On
     * success, the index and media store are updated and the renamed entry is highlighted after
     * the reload.
     */
    @Override
    public void renameSelected(String newName) {
        try {
            FileListEntry entry = this.selectedItem.file;
            if (!entry.isDirectory()) {
                String extension = "." + entry.getSubtitle();
                if (extension.length() > 1 && !newName.endsWith(extension)) {
                    newName = newName + extension;
                }
            }
            if (!entry.getFileName().equals(newName)) {
                new SecurityManager().checkDelete(entry.getPath());
                File oldFile = new File(entry.getPath());
                String newPath = oldFile.getParent();
                // A path with no parent is treated as being in "/".
                if (newPath == null) {
                    newPath = "/";
                }
                if (!newPath.endsWith("/")) {
                    newPath = newPath + "/";
                }
                File newFile = new File(newPath + newName);
                boolean renamed;
                if (oldFile.getName().equalsIgnoreCase(newFile.getName())) {
                    // A case-only rename goes through a temporary name
                    File tmpFile = new File(newPath + newName + "djf2934h5h4fn9h4");
                    renamed = oldFile.renameTo(tmpFile);
                    if (renamed) {
                        // If the second step fails, the file is moved back to its old name.
                        renamed = tmpFile.renameTo(newFile);
                        if (!renamed) {
                            tmpFile.renameTo(oldFile);
                        }
                    }
                } else {
                    renamed = oldFile.renameTo(newFile);
                }
                if (renamed) {
                    EnumerateFilesService.invalidate(this, false);
                    MediaStoreUpdater.notifyRenamed(oldFile.getAbsolutePath(), newFile.getAbsolutePath(), this);
                    this.pendingSelectName = newFile.getName();
                    reload();
                    return;
                }
                Toast.makeText(this, String.format(getText(R.string.rename_failed).toString(), newName), Toast.LENGTH_LONG).show();
            }
        } catch (SecurityException e) {
        }
    }

    /**
     * Matches on the entry key, not the display name; returns null with no listing or no match.
     */
    public FileListEntry findByName(String name) {
        if (this.itemArray == null) {
            return null;
        }
        for (int i = 0; i < this.itemArray.length; i++) {
            if (this.itemArray[i].file.getKey().equals(name)) {
                return this.itemArray[i].file;
            }
        }
        return null;
    }

    /**
     * Only refreshes the search index for the path; the shown list is not reloaded.
     */
    public void loadPath(String path) {
        updateSearchIndex(Uri.parse(path));
    }

    /**
     * Pinned entries are deleted by DeleteTask, and its listener hands the result to onLoaded.
     * Other entries run their own load with this activity as listener.
     */
    @Override
    public void delete() {
        if (this.selectedItem.file.isPinned()) {
            new DeleteTask(this, new DeleteResultListener()).execute(new FileListEntry[]{this.selectedItem.file});
        } else {
            this.selectedItem.file.load(this, this);
        }
    }

    /**
     * Runs a menu or toolbar action and logs an event with the given source. The controller is
     * asked first, and a true from isItemEnabled counts as handled. Returns false only for ids it
     * does not know.
     */
    public boolean handleMenuAction(int itemId, String analyticsComponent) {
        if (this.browserDelegate != null && this.browserDelegate.isItemEnabled(itemId)) {
            return true;
        }
        if (itemId == R.id.menu_register) {
            Analytics.trackEvent("FB", analyticsComponent, "register");
            RegistrationHelper.showRegistrationDialogIfNeeded(this, getIntent(), new RefreshOnDismiss());
        } else if (itemId == R.id.menu_updates) {
            Analytics.trackEvent("FB", analyticsComponent, "updates");
            RegistrationHelper.openUpdatesPage(this, "fb_menu_updates");
        } else if (itemId == R.id.menu_help) {
            Analytics.trackEvent("FB", analyticsComponent, "help");
            startActivity(HelpLinks.createHelpIntent(this, "FileBrowser.html"));
        } else if (itemId == R.id.menu_about) {
            Analytics.trackEvent("FB", analyticsComponent, "about");
            showDialog(2);
        } else if (itemId == android.R.id.home) {
            Analytics.trackEvent("FB", analyticsComponent, "home");
            // Home closes the browser only when it was opened with data.
            if (this.hasIntentData) {
                finish();
            }
        } else if (itemId == R.id.new_word_document || itemId == R.id.new_spreadsheet || itemId == R.id.new_presentation) {
            if (itemId == R.id.new_word_document) {
                Analytics.trackEvent("FB", analyticsComponent, "new_word");
            } else if (itemId == R.id.new_spreadsheet) {
                Analytics.trackEvent("FB", analyticsComponent, "new_excel");
            } else {
                Analytics.trackEvent("FB", analyticsComponent, "new_pp");
            }
            openNewDocument(itemId);
        } else if (itemId == R.id.menu_recover) {
            Analytics.trackEvent("FB", analyticsComponent, "recover");
            openRecovery();
        } else if (itemId == R.id.menu_find) {
            Analytics.trackEvent("FB", analyticsComponent, "find");
            onSearchRequested();
        } else if (itemId == R.id.menu_select_all) {
            Analytics.trackEvent("FB", analyticsComponent, "select_all");
            selectAll();
        } else if (itemId == R.id.menu_deselect_all) {
            Analytics.trackEvent("FB", analyticsComponent, "deselect_all");
            clearSelection();
        } else if (itemId == R.id.menu_cut) {
            Analytics.trackEvent("FB", analyticsComponent, "cut");
            cutSelection();
        } else if (itemId == R.id.menu_copy) {
            Analytics.trackEvent("FB", analyticsComponent, "copy");
            copySelection();
        } else if (itemId == R.id.menu_paste) {
            Analytics.trackEvent("FB", analyticsComponent, "paste");
            pasteSelection();
        } else if (itemId == R.id.menu_new_folder) {
            Analytics.trackEvent("FB", analyticsComponent, "new_folder");
            showNewFolderDialog();
        } else if (itemId == R.id.menu_delete) {
            Analytics.trackEvent("FB", analyticsComponent, "delete");
            confirmDelete();
        } else if (itemId == R.id.sort_by_name) {
            Analytics.trackEvent("FB", analyticsComponent, "sort_by_name");
            setSortMode(0);
        } else if (itemId == R.id.sort_by_size) {
            Analytics.trackEvent("FB", analyticsComponent, "sort_by_size");
            setSortMode(2);
        } else if (itemId == R.id.sort_by_date) {
            Analytics.trackEvent("FB", analyticsComponent, "sort_by_mod");
            setSortMode(3);
        } else if (itemId == R.id.sort_by_type) {
            Analytics.trackEvent("FB", analyticsComponent, "sort_by_type");
            setSortMode(1);
        } else if (itemId == R.id.menu_send) {
            Analytics.trackEvent("FB", analyticsComponent, "send");
            shareFiles(selectedFiles());
        } else if (itemId == R.id.menu_send_wifi) {
            Analytics.trackEvent("FB", analyticsComponent, "send_wifi");
            sendToWifiDirect(selectedFiles());
        } else if (itemId == R.id.menu_send_zip) {
            Analytics.trackEvent("FB", analyticsComponent, "send_zip");
            zipFiles(selectedFiles());
        } else if (itemId == R.id.menu_send_evernote) {
            Analytics.trackEvent("FB", analyticsComponent, "send_evernote");
            sendToEvernote(selectedFiles());
        } else if (itemId == R.id.menu_clear_recent) {
            Analytics.trackEvent("FB", analyticsComponent, "clear_recent");
            confirmClearRecent();
        } else if (itemId == R.id.filter_all) {
            Analytics.trackEvent("FB", analyticsComponent, "filter_all");
            setFilter(0);
        } else if (itemId == R.id.filter_supported) {
            Analytics.trackEvent("FB", analyticsComponent, "filter_supp");
            setFilter(1);
        } else if (itemId == R.id.filter_word) {
            Analytics.trackEvent("FB", analyticsComponent, "filter_word");
            setFilter(2);
        } else if (itemId == R.id.filter_excel) {
            Analytics.trackEvent("FB", analyticsComponent, "filter_excel");
            setFilter(3);
        } else if (itemId == R.id.filter_powerpoint) {
            Analytics.trackEvent("FB", analyticsComponent, "filter_pp");
            setFilter(4);
        } else if (itemId == R.id.filter_pdf) {
            Analytics.trackEvent("FB", analyticsComponent, "filter_pdf");
            setFilter(5);
        } else if (itemId == R.id.menu_settings) {
            Analytics.trackEvent("FB", analyticsComponent, "settings");
            startActivity(new Intent(this, FileBrowserSettings.class));
        } else if (itemId == R.id.menu_register_mail) {
            Analytics.trackEvent("FB", analyticsComponent, "register");
            maybeRegister(true);
        } else if (itemId == R.id.menu_support) {
            Analytics.trackEvent("FB", analyticsComponent, "support");
            openSupport();
        } else if (itemId != R.id.menu_switch_view) {
            return false;
        } else {
            Analytics.trackEvent("FB", analyticsComponent, "switch_view");
            toggleViewMode();
        }
        return true;
    }

    public void addRecent(File filePath) {
        if (this.recentFilesHistory != null && filePath != null) {
            String absolutePath = filePath.getAbsolutePath();
            this.recentFilesHistory.add(absolutePath);
        }
    }

    @Override
    public void onError(Throwable t) {
        this.ignoreReload = false;
        if (!t.getClass().getName().equals("android.accounts.OperationCanceledException")) {
            ErrorDialogs.showError(this, t);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0:
                // Request 0: remove the account chosen in the account picker.
                if (resultCode == RESULT_OK) {
                    accountManager().removeAccount((BaseAccount) data.getSerializableExtra("com.fenlerel.office.onlineDocs.SelectAccountActivity.account"));
                }
                break;
            case 1:
                // Request 1: pass the picked result to the caller and close.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;
            case 2:
                // Request 2 with result 1 adds a new account from the returned name and token.
                // Request 3 saves one after the sign-in started in onError.
                if (resultCode == 1) {
                    String accountName = data.getStringExtra("ACC_NAME");
                    String authToken = data.getStringExtra("AUTH_TOKEN");
                    accountManager().methods.handleAddAcount(new BoxNetAccountV2(accountName, new BoxOAuthToken(Collections.<String, Object>singletonMap(BoxOAuthToken.FIELD_ACCESS_TOKEN, authToken))));
                }
                break;
            case 3:
                if (resultCode == 1) {
                    String accountName = data.getStringExtra("ACC_NAME");
                    String authToken = data.getStringExtra("AUTH_TOKEN");
                    accountManager().methods.save(new BoxNetAccountV2(accountName, new BoxOAuthToken(Collections.<String, Object>singletonMap(BoxOAuthToken.FIELD_ACCESS_TOKEN, authToken))));
                }
                break;
            case 4:
                // Request 4: the crop result from returnCroppedFile goes back to the caller.
                if (resultCode == RESULT_OK) {
                    setResult(resultCode, data);
                    finish();
                }
                break;
            default:
                break;
        }
        // The sign-in screens started for an account hand their results to the listener that
        // started them.
        if (this.playServicesListener != null) {
            this.playServicesListener.onActivityResult(requestCode, resultCode, data);
        } else if (this.accountHandler != null) {
            this.accountHandler.onActivityResult(requestCode, resultCode, data);
        }
        // The result callback gets every result as well, whether or not one of the listeners above
        // took it.
        if (this.resultCallback != null) {
            this.resultCallback.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The search button opens system search; the register button shows registration and
        // refreshes on dismiss.
        if (id == R.id.search_button) {
            onSearchRequested();
        } else if (id == R.id.register_button) {
            RegistrationHelper.showRegistrationDialogIfNeeded(this, getIntent(), new RefreshOnDismiss());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.browserDelegate.onConfigurationChanged(newConfig);
    }

    /**
     * Item ids come from populateContextMenu: 1 rename, 2 delete, 3 properties, 4 send, 5 zip, 7
     * open folder, 8 Wi-Fi send.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                showDialog(5);
                break;
            case 2:
                // Reloads on resume are held off while the delete runs; the delete callbacks and
                // cancel release the hold. Recent-file entries are removed without
                // confirmation.
                this.ignoreReload = true;
                if (this.isRecentFiles) {
                    delete();
                    break;
                }
                showDialog(4);
                break;
            case 3:
                // Item 3 shows the properties dialog (id 1) for the selected entry.
                showDialog(1);
                break;
            case 4:
                shareFiles(new FileListEntry[]{this.selectedItem.file});
                break;
            case 5:
                zipFiles(new FileListEntry[]{this.selectedItem.file});
                break;
            case 7:
                openContainingFolder();
                break;
            case 8:
                sendToWifiDirect(new FileListEntry[]{this.selectedItem.file});
                break;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the activity from its intent. A search suggestion is turned into a normal open
     * intent first. The controller is created before the layout because it supplies the layout id.
     * isCreated is set last so copy callbacks are accepted from then on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.fileEntryFactory = new FileEntryFactory(this);
        this.recentFilesHistory.restoreState(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null && Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // This runs before the data check below, which sees the rewritten intent.
            openSearchSuggestion(intent);
        }
        if (intent == null || intent.getData() == null) {
            // With no location given, the root is shown later and the file enumeration service is
            // started.
            startService(new Intent(this, EnumerateFilesService.class));
        } else {
            // Read here, because the controller's onCreate puts the shown location into the
            // intent's data.
            this.showWelcome = false;
        }
        if (intent != null && intent.getAction() != null) {
            // GET_CONTENT makes this a picker: no menu, no toolbar and no checkboxes.
            this.isPickerAction = intent.getAction().equals("android.intent.action.GET_CONTENT");
        }
        this.resolveMyDocsTitle = intent.getBooleanExtra("com.fenlerel.office.fb.resolveMyDocsTitle", true);
        this.browserDelegate = ControllerFactory.create(this, savedInstanceState);
        setContentView(this.browserDelegate.getLayoutResId());
        ImageButton searchButton = (ImageButton) findViewById(R.id.search_button);
        if (searchButton != null) {
            searchButton.setOnClickListener(this);
            // Both buttons stay hidden until onResult shows them on the new-document screen.
            searchButton.setVisibility(View.GONE);
        }
        ImageButton registerButton = (ImageButton) findViewById(R.id.register_button);
        if (registerButton != null) {
            registerButton.setOnClickListener(this);
            registerButton.setVisibility(8);
        }
        this.toolbar = (MSToolbar) findViewById(R.id.toolbar);
        this.browserDelegate.onCreate(savedInstanceState);
        // Opened with data and analytics already set up, the source is recorded as the data's
        // scheme. Otherwise analytics is initialized.
        if (intent != null && intent.getData() != null && Analytics.isInitialized()) {
            Analytics.setSource(intent.getData().getScheme());
        } else {
            Analytics.init(this);
        }
        if (getResources().getBoolean(R.bool.wifi_direct_enabled) && !VersionCompatibilityUtils.isKindleFire()) {
            // The Wi-Fi Direct check answers later. Its result is applied on the UI thread and the
            // toolbar is updated.
            VersionCompatibilityUtils.getInstance().setResultListener(this, new ResultListener() {
                @Override
                public void onResult(final boolean result) {
                    FileBrowser.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FileBrowser.this.hasWifiDirect = result;
                            FileBrowser.this.updateToolbar();
                        }
                    });
                }
            });
        }
        this.isCreated = true;
    }

    /**
     * Any failure while building the menu empties it, so no half-built menu appears.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        try {
            populateContextMenu(menu, v, menuInfo);
        } catch (Throwable e) {
            e.printStackTrace();
            menu.clear();
            menu.clearHeader();
        }
    }

    /**
     * Adds actions for the long-pressed entry and selects it as the target. Nothing is added on
     * the new-document screen, for intent, cloud and storage-root entries, or for the external
     * storage root or "/". Each added id matches a case in onContextItemSelected.
     */
    private void populateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        if (!this.isNewDocScreen) {
            FileListEntry entry = selectItem(position);
            if (entry != null && !(entry instanceof IntentEntry) && !(entry instanceof CloudEntry)
                    && !(entry instanceof StorageRootItem) && (entry.getPath() == null || !entry.getPath()
                    .equals(Environment.getExternalStorageDirectory().getAbsolutePath()) && !entry.getPath().equals("/"))) {
                // The header title is taken from getLevel.
                menu.setHeaderTitle(entry.getLevel());
                if (this.isRecentFiles && !(entry instanceof UriFileEntry)) {
                    // Recent-file entries other than URI entries can open their folder.
                    menu.add(0, 7, 0, R.string.open_containing_folder);
                }
                if (entry.isHidden()) {
                    menu.add(0, 1, 0, R.string.rename).setAlphabeticShortcut('r');
                }
                if (entry.isLocked()) {
                    menu.add(0, 2, 0, entry.getItemCount()).setAlphabeticShortcut('d');
                }
                // In a picker, and for folders, the send and zip items are not added.
                if (!this.isPickerAction && entry.isReadOnly() && !entry.isDirectory()) {
                    if (!entry.isDirectory()) {
                        if (this.hasWifiDirect) {
                            menu.add(0, 8, 0, R.string.send_wifi_direct).setAlphabeticShortcut('w');
                        }
                        menu.add(0, 4, 0, R.string.send).setAlphabeticShortcut('s');
                    }
                    if (entry.isDirectory() || !LocalFileItem.isZip(entry)) {
                        menu.add(0, 5, 0, R.string.zip).setAlphabeticShortcut('z');
                    }
                }
                menu.add(0, 3, 0, R.string.properties).setAlphabeticShortcut('p');
            }
        }
    }

    /**
     * Builds dialogs by id. Most get a DialogDismissRemover, so each showDialog builds them again
     * from the current selection. Dialogs 1, 4 and 5 need a selected entry and fall back to the
     * default when there is none.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        String title = null;
        Dialog dialog = null;
        switch (id) {
            case 1:
                if (this.selectedItem != null) {
                    dialog = PropertiesDialog.create(this, this.selectedItem.file);
                    dialog.setOnDismissListener(new DialogDismissRemover(id));
                }
                break;
            case 2:
                dialog = AboutDialog.create(this);
                dialog.setOnDismissListener(new DialogDismissRemover(id));
                break;
            case 3:
                dialog = SortDialog.createSortDialog(this, this);
                dialog.setOnDismissListener(new DialogDismissRemover(id));
                break;
            case 4:
                if (this.selectedItem != null) {
                    dialog = DeleteConfirmationDialog.create(this, this, this.selectedItem.file.getFileName(), this.selectedItem.file.getColor(), R.string.delete_title);
                    dialog.setOnDismissListener(new DialogDismissRemover(id));
                }
                break;
            case 5:
                if (this.selectedItem != null) {
                    dialog = RenameDialog.create(this, this, this.selectedItem.file.getFileName(), this.currentUri.getPath(), this.selectedItem.file.isDirectory());
                    dialog.setOnDismissListener(new DialogDismissRemover(id));
                }
                break;
            case 7:
                // The encoding dialog has no remover. onPrepareDialog sets this activity as its
                // listener, and onDismiss removes it.
                dialog = new EncodingDialog(this, getString(R.string.select_encoding));
                break;
            case 8:
                dialog = RenameDialog.createWithButtonText(this, new RenameCallback(), getText(R.string.new_folder).toString(), this.currentUri.getPath(), true, R.string.create);
                dialog.setOnDismissListener(new DialogDismissRemover(id));
                break;
            case 9: {
                int message;
                // One checked entry gets its own title and message. Several get a general message.
                if (this.checkedCount == 1) {
                    FileListEntry entry = new SelectedIterator().nextEntry();
                    message = entry.getColor();
                    title = entry.getFileName();
                } else {
                    message = R.string.delete_selected_message;
                }
                dialog = DeleteConfirmationDialog.create(this, new SelectionDeleteCallback(), title, message, R.string.delete_title);
                dialog.setOnDismissListener(new DialogDismissRemover(id));
                break;
            }
            case 10:
                // Clearing recent files deletes every listed entry through ConfirmedDeleteHandler.
                dialog = DeleteConfirmationDialog.create(this, new ConfirmedDeleteHandler(), null, R.string.clear_recent_message, R.string.clear_recent_title);
                dialog.setOnDismissListener(new DialogDismissRemover(id));
                break;
            default:
                break;
        }
        // Unknown ids, or a missing selection, fall back to the default.
        if (dialog == null) {
            return super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Pickers get no options menu. A controller with its own menu builds it; otherwise the browser
     * menu is inflated.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean created;
        if (this.isPickerAction) {
            created = false;
        } else if (this.browserDelegate.hasOwnMenu()) {
            created = this.browserDelegate.onCreateOptionsMenu(menu);
        } else {
            super.onCreateOptionsMenu(menu);
            getSupportMenuInflater().inflate(R.menu.file_browser, menu);
            created = true;
        }
        return created;
    }

    /**
     * isCreated is cleared first so late copy callbacks are ignored. The controller is destroyed
     * before its field is set to null. The pending load is cancelled and the temp file deleted.
     */
    @Override
    protected void onDestroy() {
        this.isCreated = false;
        this.browserDelegate.onDestroy();
        this.isDestroyed = true;
        super.onDestroy();
        if (this.tempFile != null) {
            this.tempFile.delete();
            this.tempFile = null;
        }
        cancelLoad();
        this.browserDelegate = null;
        this.recentFilesHistory.clear();
        this.fileEntryFactory = null;
    }

    /**
     * Only the encoding dialog is handled here. Its listener and preview are detached first. A
     * null encoding means none was chosen, so the browser goes back a level or closes; otherwise
     * the parked load starts again with the encoding.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dialog instanceof EncodingDialog) {
            EncodingDialog encodingDialog = (EncodingDialog) dialog;
            String encoding = ((PreviewSource) encodingDialog.getPreviewSource()).getEncodingName();
            encodingDialog.setOnDismissListener(null);
            encodingDialog.setPreviewSource(null);
            this.zipEncodingDialogVisible = false;
            if (encoding == null) {
                if (!this.isDestroyed && !this.browserDelegate.handleBack(false)) {
                    finish();
                }
            } else {
                startOpen(encoding);
            }
            // Removing the dialog makes the next request build a new one.
            removeDialog(7);
            this.pendingDialogTask = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        this.browserDelegate.onItemClick(parent, view, position, id);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key 4 is KEYCODE_BACK. When the controller handles back, the key is consumed; otherwise,
        // and for other keys, the default handling runs.
        return keyCode != 4 || this.browserDelegate == null || !this.browserDelegate.handleBack(true) ? super.onKeyDown(keyCode, event) : true;
    }

    @Override
    protected void onNewIntent(Intent it) {
        super.onNewIntent(it);
        if (this.browserDelegate != null) {
            this.browserDelegate.onNewIntent(it);
        }
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean handled = handleMenuAction(item.getItemId(), "menu");
        return !handled ? super.onOptionsItemSelected(item) : handled;
    }

    /**
     * The media receiver lives from onResume to onPause. Removing the encoding dialog may fail,
     * and that failure is ignored.
     */
    @Override
    protected void onPause() {
        if (this.mediaReceiver != null) {
            unregisterReceiver(this.mediaReceiver);
            this.mediaReceiver = null;
        }
        this.browserDelegate.onPause();
        try {
            removeDialog(7);
        } catch (Throwable th) {
        }
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        StartupTasks.run(this);
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
        Uri data;
        if (getIntent() != null && getIntent().getData() != null) {
            data = getIntent().getData();
        } else {
            data = Uri.parse("root://");
            startService(new Intent(this, EnumerateFilesService.class));
        }
        this.skipFirstReload = true;
        // Registration, the welcome task and the toolbar listener are set up only when loadUri
        // reports success.
        if (loadUri(data)) {
            RegistrationHelper.showRegistrationIfNeeded(this, getIntent());
            // The welcome screen appears only on a fresh launch with no data (see onCreate), no
            // saved state and no picker.
            if (!this.isPickerAction && this.showWelcome && savedInstanceState == null) {
                enqueueTask(new WelcomeScreen());
            }
            if (this.toolbar != null) {
                this.toolbar.setMenuListener(this);
            }
        }
    }

    /**
     * The first resume starts the queue; enqueueTask dispatches directly after that.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (this.resumeListener != null) {
            this.resumeListener.onFileBrowserResume(this);
        }
        if (this.firstResume) {
            dispatchPendingTask();
        }
        this.firstResume = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case 7:
                // Each time the encoding dialog shows, it gets a fresh preview of the archive URI
                // and reports its dismissal to onDismiss.
                dialog.setOnDismissListener(this);
                ((EncodingDialog) dialog).setPreviewSource(new PreviewSource(this, currentUriForLoad()));
                break;
            default:
                super.onPrepareDialog(id, dialog);
                break;
        }
    }

    /**
     * Without a controller menu, the items are set from registration, recovery data and the
     * location flags.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean prepared;
        if (this.browserDelegate.hasOwnMenu()) {
            prepared = this.browserDelegate.onPrepareOptionsMenu(menu);
        } else {
            menu.findItem(R.id.menu_register).setVisible(!RegistrationHelper.isRegistrationNeeded(this));
            menu.findItem(R.id.menu_updates).setVisible(true);
            menu.findItem(R.id.menu_recover).setVisible(DocumentRecoveryManager.getRecoveryData(this) != null);
            menu.findItem(R.id.menu_register_mail).setVisible(!MailRegisterActivity.isRegistered(this));
            menu.findItem(R.id.menu_support).setVisible(true);
            // As on the toolbar: no new folder on the new-document screen or among the templates.
            menu.findItem(R.id.menu_new_folder).setVisible(!(isZipLike() || this.isRemoteFiles || this.isRecentFiles || this.isAccountFolder || this.isRootShown
                    || this.isNewDocScreen || this.isTemplates));
            prepared = super.onPrepareOptionsMenu(menu);
        }
        return prepared;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        restoreState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Each resume resets the registration and note-app state, reattaches the Dropbox callbacks,
     * registers the media receiver and reloads the list.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Evernote.reset();
        RegistrationHelper.resetRegistration();
        this.browserDelegate.onResume();
        DropBoxManager.removeDropBoxActivity(this);
        if (this.dropboxListener != null) {
            this.dropboxListener.onActivityAttached(this);
        }
        if (this.dropboxCallback != null) {
            this.dropboxCallback.activityResumed(this);
        }
        this.mediaReceiver = new MediaStateReceiver();
        IntentFilter f = new IntentFilter("android.intent.action.MEDIA_UNMOUNTED");
        f.addAction("android.intent.action.MEDIA_EJECT");
        f.addAction("android.intent.action.MEDIA_MOUNTED");
        // The media broadcasts carry the mount path as a file: URI, so the filter needs that
        // scheme to match them.
        f.addDataScheme("file");
        registerReceiver(this.mediaReceiver, f);
        if (this.needsRefresh) {
            // A refresh asked for by markNeedsRefresh goes back a level or closes, instead of
            // reloading.
            finishOrRefresh();
        } else {
            if (!this.ignoreReload) {
                if (this.skipFirstReload) {
                    this.skipFirstReload = false;
                } else {
                    reload();
                }
            }
            updateToolbar();
            VersionCompatibilityUtils.getInstance().invalidateOptionsMenu(this);
        }
        if (!this.isPickerAction) {
            // The promo is queued only on the first resume; later resumes check the font download
            // instead.
            if (this.firstResume && TextShape.shouldShowPromo(this)) {
                enqueueTask(new TextShape.PromoTask());
            } else {
                maybeShowFontsDownload();
            }
        }
    }

    /**
     * Saves the keys that restoreState reads back. "dropboxonresumlistener" records whether a
     * Dropbox listener was attached, so the sign-in can restart.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("selectedPosition", this.selectedPosition);
        outState.putString("zipEncoding", this.zipEncoding);
        outState.putBoolean("zipEncodingDialogVisible", this.zipEncodingDialogVisible);
        outState.putBooleanArray("selectedItems", selectionState());
        outState.putInt("firstVisibleItem", currentListView().getFirstVisiblePosition());
        outState.putBoolean("dropboxonresumlistener", this.dropboxListener != null);
        super.onSaveInstanceState(outState);
        this.browserDelegate.onSaveInstanceState(outState);
        this.recentFilesHistory.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (this.browserDelegate != null) {
            this.browserDelegate.onStart();
        }
    }

    /**
     * Releases the current adapter's thumbnail work while the screen is not visible.
     */
    @Override
    protected void onStop() {
        clearAdapterCache();
        super.onStop();
    }

    /**
     * Called when a delete is dismissed or cancelled; reloads on resume are allowed again.
     */
    @Override
    public void cancel() {
        this.ignoreReload = false;
    }

    @Override
    public void onCancelled() {
        cancel();
    }

    void openRecovery() {
        Intent intent = new Intent("com.fenlerel.office.Intent.SHOW_RECOVERY_LIST", null, this, EditorLauncher.class);
        RegistrationHelper.markRegistrationShown(intent);
        startActivity(intent);
    }

    /**
     * Cancels and dismisses the running load, if any. Its later callbacks no longer match
     * loadTask.
     */
    void cancelLoad() {
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask.dismiss();
            this.loadTask = null;
        }
    }

    /**
     * Online storage is part of every build, so the root list always offers remote files.
     */
    public boolean isRemoteFilesEnabled() {
        return true;
    }

    public String rootPath() {
        return MyDocumentsEntry.getMyDocumentsPath(this);
    }

    /**
     * Refreshes only the search index for the current location; the listing is not reloaded.
     */
    void reloadCurrent() {
        updateSearchIndex(this.currentUri);
    }

    public void markNeedsRefresh() {
        this.needsRefresh = true;
    }

    /**
     * Starts the next queued task unless the queue is empty or the activity is finishing. The task
     * gets both start callbacks and later reports back through onResult. An empty queue clears
     * isDispatching.
     */
    public void dispatchPendingTask() {
        FileBrowserListener task = this.pendingTasks.poll();
        if (task != null && !isFinishing()) {
            this.isDispatching = true;
            task.onOptionSelected(this);
            task.onBrowserReady(this);
        } else {
            this.isDispatching = false;
        }
    }

    /**
     * Posted to the UI thread, because updateToolbar is also called from listener callbacks.
     */
    void updateToolbar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (FileBrowser.this.toolbar != null) {
                    FileBrowser.this.toolbar.update();
                }
            }
        });
    }

    /**
     * Goes back a level through the controller when it can, and clears needsRefresh. Otherwise it
     * closes the activity.
     */
    public void finishOrRefresh() {
        if (this.browserDelegate != null && this.browserDelegate.handleBack(false)) {
            this.needsRefresh = false;
        } else {
            finish();
        }
    }

    /**
     * viewMode 1 uses the list view; every other mode uses the grid.
     */
    AbsListView currentListView() {
        return (AbsListView) findViewById(this.viewMode == 1 ? R.id.files_list : R.id.files_grid);
    }

    void showNewFolderDialog() {
        showDialog(8);
    }

    public void sortItems() {
        sortFiles(this.sortBy, this.sortReverse, this.itemArray);
    }

    /**
     * No default folder or file name is offered.
     */
    @Override
    public File getDefaultFolder() {
        return null;
    }

    @Override
    public String getDefaultName() {
        return null;
    }

    public boolean supportsBack() {
        return true;
    }

    public void clearSubtitle() {
        this.browserDelegate.hideSubtitle();
    }

    /**
     * With nothing checked, the selection title is hidden and the toolbar shows the controller's
     * menu. With a selection, the title shows the count and the toolbar switches to the selection
     * menu.
     */
    public void updateSelectionUi() {
        TextView titleTv = (TextView) findViewById(R.id.selection_count);
        if (this.checkedCount == 0) {
            if (titleTv != null) {
                titleTv.setVisibility(View.INVISIBLE);
            }
            if (this.toolbar != null) {
                this.toolbar.setMenuResource(this.browserDelegate.getMenuResId());
            }
        } else {
            if (titleTv != null) {
                titleTv.setText(getResources().getQuantityString(R.plurals.items_selected, this.checkedCount, Integer.valueOf(this.checkedCount)));
                titleTv.setVisibility(View.VISIBLE);
            }
            if (this.toolbar != null) {
                this.toolbar.setMenuResource(R.menu.file_browser_selection);
            }
        }
    }

    /**
     * Unchecks every item and zeroes the counters; itemArray must not be null.
     */
    public void clearSelection() {
        for (int i = 0; i < this.itemArray.length; i++) {
            this.itemArray[i].checked = false;
        }
        this.checkedCount = 0;
        this.nonLockedCount = 0;
        this.dirCount = 0;
        this.nonRemovableCount = 0;
        this.folderCount = 0;
        currentListView().invalidateViews();
        updateSelectionUi();
        updateToolbar();
    }

    public void copySelection() {
        copyOrCutSelection(false, R.plurals.items_copied);
    }

    public void cutSelection() {
        copyOrCutSelection(true, R.plurals.items_cut);
    }

    /**
     * Pastes only when the clipboard has items copied from another folder. Reloads are held off
     * until the copy reports back through onCopyFinished or onCopyAborted.
     */
    public void pasteSelection() {
        FileClipboard sel = new FileClipboard(this);
        if (!sel.isEmpty() && !sel.getBaseUri().equals(this.currentUri.toString())) {
            this.ignoreReload = true;
            new FileCopyTask(this, sel, this).execute(new Void[]{(Void) null});
        }
    }

    /**
     * Returns the checked entries in display order.
     */
    public FileListEntry[] selectedFiles() {
        ArrayList<FileListEntry> temp = new ArrayList<>();
        for (int i = 0; i < this.itemArray.length; i++) {
            if (this.itemArray[i].checked) {
                temp.add(this.itemArray[i].file);
            }
        }
        return temp.toArray(new FileListEntry[temp.size()]);
    }

    /**
     * Returns one flag per shown item, or null with no listing; used for saving and for reload.
     */
    public boolean[] selectionState() {
        if (this.itemArray == null) {
            return null;
        }
        boolean[] checkArray = new boolean[this.itemArray.length];
        for (int i = 0; i < this.itemArray.length; i++) {
            checkArray[i] = this.itemArray[i].checked;
        }
        return checkArray;
    }

    public FileListEntry[] allFiles() {
        ArrayList<FileListEntry> temp = new ArrayList<>(this.itemArray.length);
        for (int i = 0; i < this.itemArray.length; i++) {
            temp.add(this.itemArray[i].file);
        }
        return temp.toArray(new FileListEntry[temp.size()]);
    }

    /**
     * While a load runs, only notes the request; the listing reloads once it has shown. The
     * selection and first visible row are parked so setFileItems can restore them once the new
     * listing arrives.
     */
    @Override
    public void reload() {
        this.reloadPending = this.loadTask != null;
        if (this.loadTask == null) {
            if (this.checkedCount > 0) {
                this.itemCheckArray = selectionState();
            }
            this.itemSelectPosition = currentListView().getFirstVisiblePosition();
            try {
                if (this.currentUri != null) {
                    loadUri(this.currentUri);
                }
            } catch (NullPointerException e) {
                if (DebugFlags.debugEnabled) {
                    throw e;
                }
                this._handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FileBrowser.this.reload();
                    }
                }, 1000L);
            }
        }
    }

    /**
     * Checks every item that isSelectable allows and rebuilds the counters from them. Items that
     * are not selectable stay as they were.
     */
    public void selectAll() {
        this.checkedCount = 0;
        this.nonLockedCount = 0;
        this.dirCount = 0;
        this.nonRemovableCount = 0;
        this.folderCount = 0;
        if (this.itemArray != null) {
            for (int i = 0; i < this.itemArray.length; i++) {
                if (isSelectable(this.itemArray[i].file)) {
                    this.itemArray[i].checked = true;
                    updateCounts(true, this.itemArray[i]);
                }
            }
        }
        currentListView().invalidateViews();
        updateSelectionUi();
        updateToolbar();
    }

    /**
     * Releases the old adapter's thumbnail work, then attaches the new adapter to the view that
     * viewMode selects.
     */
    void setListAdapter(ListAdapter adapter) {
        clearAdapterCache();
        AbsListView view = currentListView();
        if (view instanceof ListView) {
            ((ListView) view).setAdapter(adapter);
        } else {
            ((GridView) view).setAdapter(adapter);
        }
    }

    void setListSelection(int position) {
        if (position >= 0) {
            AbsListView view = currentListView();
            if (view instanceof ListView) {
                ((ListView) view).setSelectionFromTop(position, 0);
            } else {
                view.setSelection(position);
            }
        }
    }

    /**
     * The title and subtitle are shown by the controller, not by the action bar directly.
     */
    public void setSubtitle(CharSequence subtitle) {
        this.browserDelegate.setSubtitle(subtitle);
    }

    @Override
    public void setTitle(int title) {
        this.browserDelegate.setTitle(title);
    }

    @Override
    public void setTitle(CharSequence title) {
        this.browserDelegate.setTitle(title);
    }

    public interface ResumeListener {
        void onFileBrowserResume(FileBrowser browser);
    }

    /**
     * Asks the enumeration service to rescan one folder; the action string must match the
     * service's.
     */
    class FolderUpdateTask implements Runnable {
        String _path;

        public FolderUpdateTask(String path) {
            _path = path;
        }

        @Override
        public void run() {
            Intent intent = new Intent(FileBrowser.this, EnumerateFilesService.class);
            intent.setAction("com.fenlerel.office.search.updateFoder");
            intent.putExtra("folderToUpdate", _path);
            FileBrowser.this.startService(intent);
        }
    }

    /**
     * Walks the checked items in display order. hasNext relies on checkedCount matching the
     * checked flags.
     */
    private class SelectedIterator implements Iterator {
        private int index = 0;
        private int returned = 0;

        @Override
        public boolean hasNext() {
            return returned < FileBrowser.this.checkedCount;
        }

        @Override
        public Object next() {
            return nextEntry();
        }

        public FileListEntry nextEntry() {
            // The count goes up before the search, and running out of checked items throws
            // NoSuchElementException.
            returned++;
            while (index < FileBrowser.this.itemArray.length) {
                FileItem item = FileBrowser.this.itemArray[index++];
                if (item.checked) {
                    return item.file;
                }
            }
            throw new NoSuchElementException();
        }

        @Override
        public void remove() {
            throw new AssertionError();
        }
    }

    /**
     * Deletes every listed entry instead of only the checked ones; used for clearing the
     * recent-files list.
     */
    class ConfirmedDeleteHandler extends SelectionDeleteCallback {
        ConfirmedDeleteHandler() {
            super();
        }

        @Override
        public void delete() {
            FileListEntry[] entries = FileBrowser.this.allFiles();
            if (entries.length != 0) {
                FileBrowser.this.ignoreReload = true;
                new DeleteTask(FileBrowser.this, this).execute(entries);
            }
        }
    }

    /**
     * Handles deletion of the checked entries. Every result path, including failure and cancel,
     * takes the deleted entries out of the list and allows reloads again.
     */
    class SelectionDeleteCallback implements DeleteConfirmationDialog.DeleteListener, DeleteTask.Listener {
        /**
         * Rebuilds the list without the deleted entries and recomputes the counters from the
         * remaining checked items. The first visible row is kept. An empty remainder shows the
         * empty message.
         */
        private void removeFromList(Set<FileListEntry> deleted) {
            if (deleted.size() != 0) {
                ArrayList<FileItem> remaining = new ArrayList<>();
                FileBrowser.this.checkedCount = 0;
                FileBrowser.this.nonLockedCount = 0;
                FileBrowser.this.dirCount = 0;
                FileBrowser.this.nonRemovableCount = 0;
                FileBrowser.this.folderCount = 0;
                int firstVisiblePosition = FileBrowser.this.currentListView().getFirstVisiblePosition();
                for (int i = 0; i < FileBrowser.this.itemArray.length; i++) {
                    if (!deleted.contains(FileBrowser.this.itemArray[i].file)) {
                        remaining.add(FileBrowser.this.itemArray[i]);
                        if (FileBrowser.this.itemArray[i].checked) {
                            FileBrowser.this.updateCounts(true, FileBrowser.this.itemArray[i]);
                        }
                    }
                }
                FileBrowser.this.itemArray = remaining.toArray(new FileItem[remaining.size()]);
                AbsListView view = FileBrowser.this.currentListView();
                if (FileBrowser.this.itemArray.length == 0) {
                    FileBrowser.this.showEmptyMessage();
                } else {
                    FileBrowser.this.showListView(view, firstVisiblePosition);
                }
                FileBrowser.this.updateSelectionUi();
                FileBrowser.this.updateToolbar();
                // Finally drops the entries from the account cache and refreshes the search index.
                FileBrowser.this.removeEntries(deleted);
            }
        }

        @Override
        public void onDeleteFailed(Throwable e, Set<FileListEntry> deleted) {
            // Entries deleted before the failure are still removed. Canceled account operations
            // show no error.
            removeFromList(deleted);
            FileBrowser.this.ignoreReload = false;
            if (!e.getClass().getName().equals("android.accounts.OperationCanceledException")) {
                ErrorDialogs.showError(FileBrowser.this, e);
            }
        }

        @Override
        public void onDeleteFinished(Set<FileListEntry> deleted) {
            removeFromList(deleted);
            FileBrowser.this.ignoreReload = false;
        }

        @Override
        public void onDeleteCancelled(Set<FileListEntry> deleted) {
            removeFromList(deleted);
            FileBrowser.this.ignoreReload = false;
        }

        @Override
        public void delete() {
            FileListEntry[] entries = FileBrowser.this.selectedFiles();
            if (entries.length != 0) {
                FileBrowser.this.ignoreReload = true;
                new DeleteTask(FileBrowser.this, this).execute(entries);
            }
        }

        @Override
        public void cancel() {
            FileBrowser.this.ignoreReload = false;
        }
    }

    /**
     * Receives the name from the new-folder dialog. A SecurityException shows the same failure
     * toast as a failed mkdir.
     */
    class RenameCallback implements RenameDialog.RenameListener {
        @Override
        public void renameSelected(String name) {
            try {
                FileBrowser.this.createFolder(name);
            } catch (SecurityException e) {
                String message = String.format(FileBrowser.this.getText(R.string.create_folder_failed).toString(), name);
                Toast.makeText(FileBrowser.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Zips entries on its own thread next to the first entry, then shares the archive. The name
     * comes from the first entry: "/sdcard/docs/report.docx" gives "report.zip", then
     * "report_1.zip", "report_2.zip" and so on while names are taken. Cancelling from the progress
     * dialog stops copying and deletes the partial archive.
     */
    class ZipArchiveTask extends Thread implements DialogInterface.OnCancelListener {
        volatile boolean cancelled;
        FileListEntry[] entries;

        public ZipArchiveTask(FileListEntry[] entries) {
            this.entries = entries;
        }

        private void showProgress(String zipName) {
            FileBrowser.this.runOnUiThread(new ShowProgressRunnable(zipName, this));
        }

        private void dismissProgress() {
            FileBrowser.this.runOnUiThread(new DismissProgressRunnable());
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            cancelled = true;
        }

        @Override
        public void run() {
            ZipArchiveOutputStream out = null;
            boolean failed = false;
            String path = entries[0].getPath();
            int dot = path.lastIndexOf('.');
            int slash = path.lastIndexOf('/');
            String baseName;
            // A dot before the last slash belongs to a folder name, so the whole file name is used
            // as the base.
            if (dot < slash) {
                baseName = path.substring(slash + 1);
            } else {
                baseName = path.substring(slash + 1, dot);
            }
            String folder = path.substring(0, slash + 1);
            String zipName = baseName + ".zip";
            String zipPath = folder + zipName;
            File file = new File(zipPath);
            int counter = 0;
            // Append a counter until the archive name is free
            for (; file.exists(); file = new File(zipPath)) {
                counter++;
                zipName = baseName + "_" + counter + ".zip";
                zipPath = path.substring(0, slash + 1) + zipName;
            }
            InputStream stream = null;
            try {
                cancelled = false;
                out = new ZipArchiveOutputStream(file);
                showProgress(zipName);
                byte[] buffer = new byte[8192];
                stream = null;
                for (int i = 0; i < entries.length; i++) {
                    stream = entries[i].getInputStream();
                    // Each entry is stored under its file name only, without folders.
                    out.putArchiveEntry(new ZipArchiveEntry(entries[i].getFileName()));
                    // A cancel stops copying the current entry, and the remaining entries are then
                    // created empty.
                    while (!cancelled) {
                        int read = stream.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        out.write(buffer, 0, read);
                    }
                    out.closeArchiveEntry();
                    stream.close();
                    stream = null;
                }
            } catch (Throwable e) {
                ErrorDialogs.showError(FileBrowser.this, e);
                failed = true;
            } finally {
                // The progress dialog goes away before the streams are closed.
                dismissProgress();
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (!cancelled && !failed) {
                try {
                    // On success, the new archive is turned into an entry and shared on the UI
                    // thread. A null entry counts as a failure.
                    FileListEntry entry = FileListHelper.createEntryForUri(FileBrowser.this, new Uri.Builder().scheme("file").path(zipPath).build());
                    if (entry == null) {
                        throw new RuntimeException();
                    }
                    FileBrowser.this.runOnUiThread(new ShareEntryRunnable(entry));
                } catch (Throwable e) {
                    ErrorDialogs.showError(FileBrowser.this, e);
                    failed = true;
                }
            }
            // A cancelled or failed archive is deleted.
            if ((cancelled || failed) && file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Runs on the UI thread: dismisses the shared progress dialog, if any, and clears the field.
     */
    class DismissProgressRunnable implements Runnable {
        @Override
        public void run() {
            ProgressDialog dialog = FileBrowser.this.progressDialog;
            if (dialog != null) {
                dialog.dismiss();
                FileBrowser.this.progressDialog = null;
            }
        }
    }

    /**
     * Shows a cancelable, indeterminate progress dialog whose cancel reaches the zip task.
     */
    class ShowProgressRunnable implements Runnable {
        String fileName;
        DialogInterface.OnCancelListener cancelListener;

        ShowProgressRunnable(String fileName, DialogInterface.OnCancelListener cancelListener) {
            this.fileName = fileName;
            this.cancelListener = cancelListener;
        }

        @Override
        public void run() {
            String title = FileBrowser.this.getString(R.string.zip);
            String message = FileBrowser.this.getString(R.string.zipping_message, fileName);
            ProgressDialog dialog = ProgressDialog.show(FileBrowser.this, title, message, true, true, cancelListener);
            FileBrowser.this.progressDialog = dialog;
        }
    }

    /**
     * Shares the new archive, keeps the scroll position and reloads so the archive appears in the
     * list.
     */
    public class ShareEntryRunnable implements Runnable {
        FileListEntry entry;

        public ShareEntryRunnable(FileListEntry entry) {
            this.entry = entry;
        }

        @Override
        public void run() {
            FileBrowser.this.shareFiles(new FileListEntry[]{entry});
            FileBrowser.this.itemSelectPosition = FileBrowser.this.currentListView().getFirstVisiblePosition();
            FileBrowser.this.reload();
        }
    }

    /**
     * Removes the managed dialog on dismiss, so the next showDialog builds it again from current
     * state.
     */
    class DialogDismissRemover implements DialogInterface.OnDismissListener {
        private int dialogId;

        public DialogDismissRemover(int dialogId) {
            this.dialogId = dialogId;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            FileBrowser.this.removeDialog(dialogId);
        }
    }

    /**
     * Listener for deleting one pinned entry. Finishing removes it through onLoaded; a cancel or
     * error allows reloads again.
     */
    private class DeleteResultListener implements DeleteTask.Listener {
        @Override
        public void onDeleteFailed(Throwable e, Set<FileListEntry> deleted) {
            FileBrowser.this.onError(e);
        }

        @Override
        public void onDeleteFinished(Set<FileListEntry> deleted) {
            assert deleted.size() == 1;
            FileBrowser.this.onLoaded(deleted.iterator().next());
        }

        @Override
        public void onDeleteCancelled(Set<FileListEntry> deleted) {
            FileBrowser.this.cancel();
        }
    }

    /**
     * After registration closes, the toolbar is refreshed. On the new-document screen the register
     * button stays visible only while registration is not needed (0 visible, 8 gone).
     */
    class RefreshOnDismiss implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialog) {
            FileBrowser.this.updateToolbar();
            if (FileBrowser.this.isNewDocScreen) {
                View view = FileBrowser.this.findViewById(R.id.register_button);
                if (view != null) {
                    view.setVisibility(!RegistrationHelper.isRegistrationNeeded(FileBrowser.this) ? 0 : 8);
                }
            }
        }
    }

    class FinishOnDismiss implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialog) {
            FileBrowser.this.finishOrRefresh();
        }
    }

    /**
     * Goes back or closes when the no-connection dialog is dismissed, unless the user chose Wi-Fi
     * settings.
     */
    private class NoConnectionDismissListener implements DialogInterface.OnDismissListener, ErrorDialogs.WifiSettingsCallback {
        private boolean handled;

        @Override
        public void onDismiss(DialogInterface dialog) {
            if (!handled) {
                FileBrowser.this.finishOrRefresh();
            }
        }

        @Override
        public void onWifiSettingsRequested() {
            handled = true;
        }
    }

    /**
     * A mount triggers both the mount and the change handlers; unmount and eject trigger only the
     * change handler.
     */
    class MediaStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.MEDIA_MOUNTED".equals(intent.getAction())) {
                FileBrowser.this.onMediaMounted(intent.getDataString());
            }
            FileBrowser.this.onMediaChanged(intent.getDataString());
        }
    }

    /**
     * Grid adapter that takes thumbnails from the shared cache. In list mode (viewMode 3), the
     * layout id comes from the entry's getSortKey and the row holder from createViewHolder.
     * Otherwise they come from getViewType and createThumbnailHolder.
     */
    static class ThumbnailAdapter extends FileItemAdapter {
        private ThumbnailCache thumbnailCache;
        private final boolean listMode;

        public ThumbnailAdapter(Context ctx, FileItem[] items, boolean hasCheckBoxes, boolean listMode) {
            super(ctx, items, hasCheckBoxes);
            this.thumbnailCache = ThumbnailCache.getInstance(ctx);
            this.listMode = listMode;
        }

        @Override
        protected Bitmap loadBitmap(FileListEntry file, boolean animate) {
            return this.thumbnailCache.loadThumbnail(file, animate);
        }

        @Override
        protected ListItemView createHolder(FileListEntry file, View v) {
            if (this.listMode) {
                return file.createViewHolder(v);
            }
            return file.createThumbnailHolder(v);
        }

        /**
         * Fills in a thumbnail once it is ready, and only for rows that still have no image.
         */
        @Override
        public void updateThumbnail(int position, View view) {
            ViewHolder vh = (ViewHolder) view.getTag();
            ListItemView itemView = vh.itemView;
            FileListEntry entry = vh.fileItem.file;
            if (!itemView.isImageSet() && entry.hasThumbnail()) {
                Bitmap bmp = this.thumbnailCache.loadThumbnail(entry, true);
                if (bmp != null) {
                    itemView.setImageBitmap(bmp);
                }
            }
        }

        @Override
        public void postThumbnailTask(Runnable task) {
            this.thumbnailCache.setCompletionCallback(task);
        }

        @Override
        public int getLayoutType(FileListEntry item) {
            if (this.listMode) {
                return item.getSortKey();
            }
            return item.getViewType();
        }

        /**
         * A reused row cancels the pending thumbnail of the entry it showed before.
         */
        @Override
        protected void onItemRecycled(FileListEntry file) {
            this.thumbnailCache.cancelThumbnail(file);
        }

        @Override
        public void releaseResources() {
            this.thumbnailCache.cancel();
        }
    }

    /**
     * List-view adapter with detail rows and no thumbnails. The layout comes from
     * getLayoutResource.
     */
    static class PlainFileAdapter extends FileItemAdapter {
        public PlainFileAdapter(Context ctx, FileItem[] items, boolean hasCheckBoxes) {
            super(ctx, items, hasCheckBoxes);
        }

        public PlainFileAdapter(Context ctx, FileItem[] items, boolean hasCheckBoxes, int backgroundRes) {
            super(ctx, items, hasCheckBoxes, backgroundRes);
        }

        @Override
        protected ListItemView createHolder(FileListEntry file, View v) {
            return file.createDetailHolder(v);
        }

        @Override
        public void updateThumbnail(int position, View view) {
        }

        @Override
        public void postThumbnailTask(Runnable task) {
        }

        @Override
        public int getLayoutType(FileListEntry item) {
            return item.getLayoutResource();
        }

        @Override
        public void releaseResources() {
        }
    }

    /**
     * Base adapter for file items. It groups items by layout id into view types, reuses row views
     * through a ViewHolder tag, and binds icon, checkbox, name, size and detail. Subclasses supply
     * the layout id, the holder and any thumbnail handling.
     */
    abstract static class FileItemAdapter extends ArrayAdapter<FileItem> implements SlowListAdapter {
        private int viewTypeCount;
        boolean showCheckboxes;
        int backgroundRes;
        LayoutInflater inflater;

        public FileItemAdapter(Context context, FileItem[] items, boolean showCheckboxes) {
            this(context, items, showCheckboxes, 0);
        }

        public FileItemAdapter(Context context, FileItem[] items, boolean showCheckboxes, int backgroundRes) {
            super(context, 0, 0, items);
            this.showCheckboxes = showCheckboxes;
            this.backgroundRes = backgroundRes;
            computeViewTypes();
            inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        }

        // Assigns each item the index of its layout among the distinct layouts in the list
        private void computeViewTypes() {
            IntArrayList layouts = new IntArrayList();
            int count = getCount();
            // The walk runs from the last item down. Example: layouts A, B, A at positions 0 to 2
            // give types 0, 1, 0 and a count of 2.
            while (count > 0) {
                count--;
                FileItem item = getItem(count);
                int layout = getLayoutType(item.file);
                int size = layouts.size();
                int index;
                for (index = 0; index < size && layouts.get(index) != layout; index++) {
                }
                if (index == size) {
                    layouts.add(layout);
                }
                item.viewType = index;
            }
            viewTypeCount = layouts.size();
        }

        protected Bitmap loadBitmap(FileListEntry file, boolean animate) {
            return null;
        }

        /**
         * Binds one row. A reused view keeps its holder, and a new view is inflated from the
         * item's layout. The image is a thumbnail when one loads, otherwise the entry's drawable
         * or its icon id. A small type icon follows from MIME to extension, with 0 meaning none.
         */
        @Override
        public View getItemView(int position, View view, ViewGroup parent, boolean loadThumbnail) {
            FileItem item = getItem(position);
            FileListEntry file = item.file;
            ViewHolder holder;
            ListItemView itemView;
            if (view != null) {
                holder = (ViewHolder) view.getTag();
                itemView = holder.itemView;
                // The row used to show another item, so that item's pending thumbnail is
                // cancelled.
                if (item != holder.fileItem) {
                    onItemRecycled(holder.fileItem.file);
                }
            } else {
                view = inflater.inflate(getLayoutType(file), parent, false);
                if (backgroundRes != 0) {
                    view.setBackgroundResource(backgroundRes);
                }
                holder = new ViewHolder();
                itemView = createHolder(file, view);
                holder.itemView = itemView;
                if (!showCheckboxes) {
                    itemView.setCheckable(false);
                }
                view.setTag(holder);
            }
            holder.fileItem = item;
            view.setContentDescription(file.getEntryName());
            Bitmap bitmap;
            if (file.hasThumbnail()) {
                bitmap = loadBitmap(file, loadThumbnail);
            } else {
                bitmap = null;
            }
            if (bitmap != null) {
                itemView.setImageBitmap(bitmap);
            } else {
                Drawable iconDrawable = file.getIconDrawable();
                if (iconDrawable != null) {
                    itemView.setImageDrawable(iconDrawable);
                } else {
                    itemView.setImageResource(file.getIconId());
                }
            }
            if (itemView.hasImageView()) {
                String mimeType = file.getMimeType();
                String type;
                int typeIcon;
                if (mimeType != null && (type = LocalFileItem.getExtensionForMime(mimeType)) != null) {
                    typeIcon = LocalFileItem.getIconForExtension(type);
                } else {
                    typeIcon = 0;
                }
                itemView.setIconResource(typeIcon);
            }
            if (showCheckboxes) {
                boolean selectable = FileBrowser.isSelectable(file);
                // The listener is detached before the checkbox state is set. Without that, binding
                // a reused row would report a check change to the wrong item.
                itemView.setOnCheckedChangeListener(null);
                itemView.setCheckable(selectable);
                if (selectable) {
                    itemView.setChecked(item.checked);
                    itemView.setOnCheckedChangeListener(item);
                }
            }
            itemView.setName(file.getEntryName());
            // Folders show no size; files show their formatted size.
            itemView.setSummary(file.isDirectory() ? "" : FileUtils.formatSize(file.getFileSize()));
            itemView.setDetail(file.getDescription());
            return view;
        }

        protected abstract ListItemView createHolder(FileListEntry file, View v);

        public abstract int getLayoutType(FileListEntry item);

        protected void onItemRecycled(FileListEntry file) {
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).viewType;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Plain getView calls pass false, so no thumbnail load is started from here.
            return getItemView(position, view, parent, false);
        }

        @Override
        public int getViewTypeCount() {
            return viewTypeCount;
        }

        public abstract void releaseResources();
    }

    /**
     * Account folder-creation callbacks may arrive off the UI thread, so both hop onto it. Errors
     * are not shown once the activity is destroyed, and success reloads the list.
     */
    protected class ProviderErrorListener implements AccountFileHelper.LoadListener {
        @Override
        public void onError(final Throwable error) {
            FileBrowser.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!FileBrowser.this.isDestroyed) {
                        ErrorDialogs.showError(FileBrowser.this, error);
                    }
                }
            });
        }

        @Override
        public void onFinished() {
            FileBrowser.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FileBrowser.this.reload();
                }
            });
        }
    }

    /**
     * Tag on each row view, linking it to its holder and the item it shows now.
     */
    static class ViewHolder {
        ListItemView itemView;
        FileItem fileItem;
    }

    public interface ActivityListener {
        void onActivityAttached(FileBrowser fileBrowser);
    }

    /**
     * One shown entry plus its checked flag and view type. It listens to its own checkbox and
     * forwards each change to the ItemCheckListener.
     */
    static class FileItem implements CompoundButton.OnCheckedChangeListener {
        public boolean checked;
        public FileListEntry file;
        public int viewType;
        ItemCheckListener listener;

        public void setListener(ItemCheckListener listener) {
            this.listener = listener;
        }

        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            setChecked(isChecked);
        }

        /**
         * Updates the flag before telling the listener, so the counters read the new state.
         */
        void setChecked(boolean isChecked) {
            checked = isChecked;
            if (listener != null) {
                listener.onItemChecked(isChecked, this);
            }
        }

        @Override
        public String toString() {
            return file.getFileName();
        }

        void toggle() {
            setChecked(!checked);
        }
    }

    // Matches file extensions against a MIME pattern such as "image/*"
    static class MimeTypeFilter implements FileOpenTask.IconResolver {
        String majorType;
        String minorType;
        boolean anyMajor;
        boolean anyMinor;

        public MimeTypeFilter(String mimeType) {
            String lower = mimeType.toLowerCase();
            int slash = lower.indexOf('/');
            if (slash > 0) {
                majorType = lower.substring(0, slash + 1);
                minorType = lower.substring(slash + 1);
            } else {
                majorType = lower + "/";
                minorType = "*";
            }
            anyMajor = majorType.equals("*/");
            anyMinor = minorType.equals("*");
        }

        /**
         * Returns the extension's icon when its MIME type fits the pattern, and -1 otherwise,
         * which filterByType treats as hidden. A MIME type with no slash matches only when the
         * minor part is open and the major part is open or equal.
         */
        @Override
        public int resolveIcon(String extension) {
            boolean matches = true;
            String mime = LocalFileItem.getMimeTypeForExtension(extension);
            int slash = mime.indexOf('/');
            if (slash > 0) {
                if (anyMajor || mime.substring(0, slash + 1).equals(majorType)) {
                    if (!anyMinor) {
                        if (!mime.substring(slash + 1).equals(minorType)) {
                            matches = false;
                        }
                    }
                } else {
                    matches = false;
                }
            } else if (!anyMajor && !(mime + "/").equals(majorType) || !anyMinor) {
                matches = false;
            }
            return matches ? LocalFileItem.getIconForExtension(extension) : -1;
        }
    }
}
