/*
 * Dropbox account that drives an asynchronous DropboxManager and turns its callbacks into either
 * blocking results or listener calls. Each request sets waiting, clears responseReceived and
 * starts a client operation; each callback clears waiting and calls notifyAll on the client under
 * its lock. That wakes waitForResponse in listing, connecting and folder creation, while
 * downloads, deletes and saves report through the stored listener or ExportCallback instead. Key
 * and secret are serialized, but the client and all per-request state are transient, so a restored
 * account has no client until connect or prepareDownload creates one. Each listener field holds
 * one reference, so only one request of each kind is tracked at a time.
 */
package com.fenlerel.office.onlineDocs.accounts;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.dropbox.client2.DropboxAPI;
import com.fenlerel.dropbox.DropboxCredentials;
import com.fenlerel.dropbox.DropboxManager;
import com.fenlerel.office.AccountFileHelper;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.ExportCallback;
import com.fenlerel.office.FileBrowser;
import com.fenlerel.office.exceptions.Message;
import com.fenlerel.office.exceptions.NetworkException;
import com.fenlerel.office.filesList.FileListEntry;
import com.fenlerel.office.onlineDocs.AccountStore;
import com.fenlerel.office.util.ConnectivityUtils;
import com.fenlerel.office.util.NoInternetException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeoutException;

public class DropBoxAcc extends BaseAccount
        implements DropboxManager.DropboxCallback {
    /**
     * Set by onError and checked by authenticate after its wait; only authenticate resets it.
     */
    private transient boolean operationFailed;

    /**
     * Returns false without asking the server when there is no client or no name.
     */
    public boolean fileExists(String name) {
        if (!isConnected() || (name == null)) {
            return false;
        } else {
            return client.fileExists(name);
        }
    }

    public static interface DeleteListener {
        public void onDeleted();

        public void onDeleteFailed();

        public void onDeleteCancelled();
    }

    private static final long serialVersionUID = 5947224839517733407L;

    /**
     * Key and secret are the only Dropbox-specific state that survives serialization; onAccount
     * replaces them after a login.
     */
    protected String _key = null;
    protected String _secret = null;

    /**
     * Created by connect or prepareDownload; its monitor is the lock and wait object shared by
     * waitForResponse and every callback, so callbacks assume it is non-null.
     */
    private transient DropboxManager client = null;
    private transient WeakReference<FileBrowser> browserRef = null;
    private transient DeleteListener deleteListener = null;
    private transient FileListEntry[] entries = null;
    /**
     * True while a request is outstanding; each callback clears it under the client lock.
     */
    private transient boolean waiting = false;
    private transient DownloadListener downloadListener = null;
    /**
     * 1 when prepareDownload started a login, which tells onAccount to begin the save afterwards;
     * 0 otherwise.
     */
    private transient int authStage = 0;
    /**
     * Remote path for prepareDownload, always stored with a leading slash.
     */
    private transient String _path = null;
    private transient ExportCallback taskCallback = null;
    private transient File localFile = null;
    /**
     * Set by onAccount when a login finishes; listEntries uses it to tell that its first wait
     * ended on a login rather than on the listing.
     */
    private transient boolean responseReceived = false;

    public DropBoxAcc(String name) {
        super(name);
    }

    /**
     * Returns at once. The file arrives through onFile, or the listener hears onFailed or
     * onCancelled from onError or onCancelled. Without a client or a path, the listener fails
     * right away.
     */
    public void fetchFile(String path, DownloadListener listener) {
        if (!isConnected()) {
            if (listener != null)
                listener.onFailed();
        } else if (path == null) {
            if (listener != null)
                listener.onFailed();
        } else {
            this.downloadListener = listener;

            waiting = true;
            responseReceived = false;
            client.downloadFile(path);
        }
    }

    /**
     * Same as fetchFile, but asks the client to start reading at offset bytes.
     */
    public void fetchFileFrom(String path, DownloadListener listener,
                              long offset) {
        if (!isConnected()) {
            if (listener != null)
                listener.onFailed();
        } else if (path == null) {
            if (listener != null)
                listener.onFailed();
        } else {
            this.downloadListener = listener;

            waiting = true;
            responseReceived = false;
            client.downloadFileSized(path, offset);
        }
    }

    /**
     * A missing client or any null argument throws RuntimeException before anything is sent.
     */
    public void uploadFile(String path, String fileName, long size,
                           InputStream inputStream)
            throws IOException {
        if (!isConnected())
            throw new RuntimeException();

        if (path == null) {
            throw new RuntimeException();
        }

        if (fileName == null) {
            throw new RuntimeException();
        }

        if (inputStream == null) {
            throw new RuntimeException();
        }

        client.uploadStream(path, fileName, size, inputStream);
    }

    /**
     * Blocks until onEntry fills entries or the wait times out. Returns null with no client, a
     * null path, a timeout, or when onEntry got no contents; the array may hold null slots for
     * null items.
     */
    public FileListEntry[] listEntries(String path,
                                       AccountFileHelper.TaskCallback callback) {
        FileListEntry[] ret = null;
        if (!isConnected())
            return null;

        // Cleared first so a listing from an earlier call is never returned.
        entries = null;

        if (path != null) {
            waiting = true;
            responseReceived = false;
            client.refreshPath(path);
            if (waitForResponse()) {
                // If responseReceived stayed false, the wake-up came from onEntry and its listing
                // is used.
                if (!responseReceived) {
                    ret = entries;
                } else {
                    // a login completed in the meantime, so the listing is requested again
                    entries = null;
                    waiting = true;
                    responseReceived = false;
                    client.refreshPath(path);
                    if (waitForResponse()) {
                        ret = entries;
                    } else {
                        ret = null;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Does nothing if a client already exists. Otherwise it builds one from the stored credentials
     * and, if that client is not yet logged in, starts a login. It then blocks until onAccount or
     * onError wakes it or the wait times out; the outcome is not reported to the caller.
     */
    public void connect(FileBrowser browser) {
        if (!isConnected()) {
            browserRef = new WeakReference<FileBrowser>(browser);
            DropboxCredentials cfg = new DropboxCredentials();
            cfg.userId = _name;
            cfg._key = _key;
            cfg._secret = _secret;

            authStage = 0;
            client = new DropboxManager(cfg, browser, this);
            if (!client.isConnected()) {
                waiting = true;
                responseReceived = false;
                client.login(false);
                waitForResponse();
            }
        }
    }

    // Waits up to about 200 seconds for the pending request to finish.
    private boolean waitForResponse() {
        if (client == null) {
            return false;
        }

        // Callbacks hold this same lock when they clear waiting, so the flag cannot change between
        // the check and the wait.
        synchronized (client) {
            int timeOutCounter = 200;
            try {
                // Loops because wait can return early; only waiting turning false ends the loop
                // before the counter runs out.
                while (waiting) {
                    client.wait(1000);
                    timeOutCounter--;
                    if (timeOutCounter <= 0)
                        break;
                }
                if (waiting)
                    return false;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }

        // True only means some callback answered; success has to be judged from other state such
        // as operationFailed or entries.
        return true;
    }

    /**
     * Splits _path at its last slash: for "/docs/a.txt" the client gets folder "/docs/" and name
     * "a.txt", and saves localFile there.
     */
    private void startDownload() {
        if (_path != null) {
            waiting = true;
            responseReceived = false;

            authStage = 0;
            String path = _path;
            String name = null;
            int idx = path.lastIndexOf("/");
            if (idx >= 0) {
                name = path.substring(idx + 1);
                path = path.substring(0, idx + 1);
            }

            client.saveFile(path, localFile, name);
        }
    }

    /**
     * Sets up saving savePath to the remote path named by uri and reports through taskCallback.
     * Without a client it logs in first and defers the save to onAccount through authStage 1;
     * unlike connect, it does not block.
     */
    public void prepareDownload(Activity activity, Uri uri,
                                ExportCallback taskCallback,
                                File savePath) {
        _path = uri.toString();
        _path = _path.substring(toString().length());
        if (!_path.startsWith("/")) {
            _path = "/" + _path;
        }

        this.taskCallback = taskCallback;
        this.localFile = savePath;

        if (!isConnected()) {
            DropboxCredentials cfg = new DropboxCredentials();
            cfg.userId = _name;
            cfg._key = _key;
            cfg._secret = _secret;

            client = new DropboxManager(cfg, activity, this);

            waiting = true;
            responseReceived = false;

            authStage = 1;
            client.login(false);
        } else {
            startDownload();
        }
    }

    @Override
    public Drawable getIcon(Context context) {
        return context.getResources().getDrawable(AppResources.AppDrawables.dropbox_icon);
    }

    /**
     * Asks the client to create a folder with the given name and waits. Throws TimeoutException if
     * no callback arrives. Throws Message when onError fired and the browser is still reachable;
     * if the browser has been collected, the failure is not raised.
     */
    public void authenticate(String name) throws Message, TimeoutException {
        if (!isConnected())
            throw new RuntimeException();

        if (name == null) {
            throw new AssertionError();
        }

        waiting = true;
        operationFailed = false;

        client.createFolder(name);
        if (!waitForResponse()) {
            throw new TimeoutException();
        } else if (operationFailed) {
            Context ctx = browserRef.get();
            if (ctx != null) {
                throw new Message(
                        ctx.getString(AppResources.AppStrings.dropbox_operation_failed),
                        false, false);
            }
        }
    }

    /**
     * With no client or no path, the listener is told of failure at once, so it must not be null
     * then. Otherwise the result comes later: onDownloaded calls its onDeleted, and onError or
     * onCancelled report failure or cancellation.
     */
    public void deleteFile(String path, DeleteListener listener) {
        if (!isConnected() || (path == null)) {
            listener.onDeleteFailed();
            return;
        }

        this.deleteListener = listener;

        waiting = true;
        responseReceived = false;
        client.delete(path);
    }

    /**
     * Returns null without a client or an id.
     */
    public InputStream openStream(String fileId) {
        if (isConnected() && (fileId != null))
            return client.openInputStream(fileId);
        else
            return null;
    }

    public boolean isConnected() {
        return client != null;
    }

    @Override
    public String getEntryName() {
        return "Dropbox";
    }

    @Override
    public String getType() {
        return "dropbox";
    }

    @Override
    public int getTitleResId() {
        return AppResources.AppStrings.dropbox_title;
    }

    public void setCredentials(String key, String secret) {
        _key = key;
        _secret = secret;
    }

    /**
     * Builds one DropBoxFile per listed item and drops the leading slash from each path, so
     * "/docs/a.txt" is stored as "docs/a.txt". The rev goes into the subtitle and thumbExists into
     * the selected flag.
     */
    @Override
    public void onEntry(DropboxAPI.Entry entries) {
        synchronized (client) {
            if (entries != null && entries.contents != null &&
                    browserRef != null) {
                int count = entries.contents.size();
                this.entries = new FileListEntry[count];
                for (int i = 0; i < count; i++) {
                    DropboxAPI.Entry entry = entries.contents.get(i);
                    if (entry != null) {
                        DropBoxFile fleEntry = new DropBoxFile(this, browserRef.get());
                        fleEntry.setName(entry.fileName());
                        fleEntry.setDescription(entry.modified);
                        String path = entry.path;
                        if (path != null && path.length() > 0 &&
                                path.charAt(0) == '/') {
                            path = path.substring(1);
                        }
                        fleEntry.setPath(path);
                        fleEntry.setSize(entry.bytes);
                        fleEntry.setDirectory(entry.isDir);
                        fleEntry.setMimeType(entry.mimeType);
                        fleEntry.setSubtitle(entry.rev);
                        fleEntry.setSelected(entry.thumbExists);
                        this.entries[i] = fleEntry;
                    }
                }
            }

            // Cleared even when there were no contents or no browser reference, which leaves
            // entries null for listEntries.
            waiting = false;
            client.notifyAll();
        }
    }

    /**
     * Stores the new key and secret before saving, so the written store carries them. Any
     * exception, including one from the save, is swallowed; if it comes before notifyAll, waiting
     * stays set and a blocked caller runs until its timeout.
     */
    @Override
    public void onAccount(DropboxCredentials cfg) {
        setCredentials(cfg._key, cfg._secret);

        try {
            responseReceived = true;
            if (browserRef != null) {
                FileBrowser browser = browserRef.get();
                if (browser != null) {
                    // Keeps the new tokens: the stored copy is replaced by this one.
                    AccountStore store = new AccountStore(browser, ".accountSettings");
                    if (store.hasAccount(this))
                        store.moveAccountToEnd(this);
                    store.save();
                }
            }

            synchronized (client) {
                waiting = false;
                client.notifyAll();
            }
            // Only a login started by prepareDownload goes on to the save.
            if (authStage == 1) {
                startDownload();
            }
        } catch (Throwable ex) {
        }
    }

    /**
     * Only wakes waiters; the delete listener is not called here.
     */
    @Override
    public void onDeleted() {
        synchronized (client) {
            waiting = false;
            client.notifyAll();
        }
    }

    /**
     * Besides waking waiters, it reports a pending delete to its listener as done.
     */
    @Override
    public void onDownloaded() {
        synchronized (client) {
            waiting = false;
            if (deleteListener != null) {
                deleteListener.onDeleted();
                deleteListener = null;
            }
            client.notifyAll();
        }
    }

    public static interface DownloadListener {
        public void onFailed();

        public void onCancelled();

        public void onDownloaded(File file);

    }

    /**
     * Fails and clears every pending listener and callback, and sets operationFailed for
     * authenticate.
     */
    @Override
    public void onError(int op) {
        synchronized (client) {
            waiting = false;
            operationFailed = true;
            if (downloadListener != null) {
                downloadListener.onFailed();
                downloadListener = null;
            }
            if (deleteListener != null) {
                deleteListener.onDeleteFailed();
                deleteListener = null;
            }
            if (taskCallback != null) {
                taskCallback.onFailed();
                taskCallback = null;
                // For op 8 with a pending ExportCallback, the client also shows an error. It is
                // NoInternetException when no network is available; it is NetworkException
                // otherwise, when the check throws, or when no activity is known.
                if (op == 8) {
                    if (client != null) {
                        Activity activity = client.getActivity();
                        if (activity != null) {
                            try {
                                if (!ConnectivityUtils.isNetworkAvailable(
                                        activity)) {
                                    NoInternetException e = new NoInternetException();
                                    client.showException(e);
                                } else {
                                    NetworkException e = new NetworkException();
                                    client.showException(e);
                                }
                            } catch (Throwable t) {
                                NetworkException e = new NetworkException();
                                client.showException(e);
                            }
                        } else {
                            NetworkException e = new NetworkException();
                            client.showException(e);
                        }
                    }
                }
            }

            client.notifyAll();
        }
    }

    /**
     * Completes a pending save and passes toString() followed by _path as the result location.
     */
    @Override
    public void onUploaded() {
        synchronized (client) {
            waiting = false;
            if (taskCallback != null) {
                String path = toString() + _path;
                taskCallback.onCompleted(path);
                taskCallback = null;
            }
            client.notifyAll();
        }
    }

    /**
     * Hands the downloaded file to the pending listener.
     */
    @Override
    public void onFile(File file) {
        synchronized (client) {
            waiting = false;
            if (downloadListener != null) {
                downloadListener.onDownloaded(file);
                downloadListener = null;
            }
            client.notifyAll();
        }
    }

    /**
     * A cancelled save is reported to the ExportCallback as onFailed.
     */
    @Override
    public void onCancelled() {
        synchronized (client) {
            waiting = false;

            if (downloadListener != null) {
                downloadListener.onCancelled();
                downloadListener = null;
            }
            if (deleteListener != null) {
                deleteListener.onDeleteCancelled();
                deleteListener = null;
            }
            if (taskCallback != null) {
                taskCallback.onFailed();
                taskCallback = null;
            }

            client.notifyAll();
        }
    }
}
