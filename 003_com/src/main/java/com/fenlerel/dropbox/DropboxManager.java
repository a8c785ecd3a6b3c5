/*
 * Drives Dropbox operations for one activity, including login, listing, download, upload, delete
 * and folder creation. Most operations are handed to DropboxClient with the current requestTag,
 * and their replies come back through onResult. onResult maps each reply to a DropboxCallback
 * method, which runs on the UI thread. Progress is shown either as a spinner that appears after a
 * delay or as a transfer dialog fed by onProgress. Tokens are kept in the shared credentials
 * object in a shifted form and are turned back into plain strings when a session is built.
 * Cancelling a dialog swaps requestTag, so replies from requests already running are ignored.
 */
package com.fenlerel.dropbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.FileBrowser;
import com.fenlerel.office.StorageSpaceDialog;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.util.TaskLauncher;
import com.fenlerel.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilePermission;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class DropboxManager extends ProgressListener implements DialogInterface.OnCancelListener, DropboxClient.DropboxListener, FileBrowser.ActivityListener {
    private static final Session.AccessType accessType = Session.AccessType.DROPBOX;
    /**
     * Shared by every manager in the process; createSession reuses it while its token pair still
     * matches the stored credentials.
     */
    protected static AndroidAuthSession cachedSession = null;
    /**
     * Global switch checked by scheduleProgressDialog; when false, no delayed spinner is scheduled
     * for any manager.
     */
    public static boolean progressEnabled = true;
    /**
     * Set by onCancel and cleared at the start of each operation; onResult drops results while it
     * is true.
     */
    private boolean canceled = false;
    private DropboxCallback callback = null;
    private WeakReference<Activity> activityRef = null;
    private DropboxAPI<AndroidAuthSession> dropboxApi = null;
    private ProgressDialog progressDialog = null;
    private StorageSpaceDialog transferDialog = null;
    private DropboxCredentials credentials = null;
    /**
     * Compared by identity in onResult. onCancel replaces it, so a reply tagged with the old
     * object no longer matches and is ignored.
     */
    private Object requestTag = new Object();
    private Timer timer = null;
    /**
     * Guards cancelTimer so that the timer is cancelled and cleared as one step.
     */
    private Object timerLock = new Object();

    public DropboxManager(DropboxCredentials credentials, Activity activity, DropboxCallback callback) {
        this.credentials = credentials;
        // Held weakly so that the activity can be collected; every use must handle get() returning
        // null.
        this.activityRef = new WeakReference<>(activity);
        this.callback = callback;
    }

    /**
     * Posts the callback to the UI thread. If the activity has been collected, get() throws, the
     * Throwable is swallowed and no callback is delivered.
     */
    private void postCallback(int callbackType, int errorCode, File _file, DropboxAPI.Entry entry, DropboxCredentials credentials) {
        try {
            if (callback != null && this.activityRef != null)
                activityRef.get().runOnUiThread(new CallbackRunnable(callbackType, callback, errorCode, _file, entry, credentials));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Shows the error's localized message when there is one, otherwise the generic dropbox_error
     * string. Neither the status code nor the error code affects the toast.
     */
    private void reportError(int statusCode, Throwable error, int errorCode) {
        if (error == null)
            postToast(null, AppResources.string.dropbox_error, Gravity.CENTER);
        else if (error != null)
            postToast(error.getLocalizedMessage(), AppResources.string.dropbox_error, Gravity.CENTER);
    }

    public static void showMessage(Context context, int str) {
        try {
            TaskLauncher.showMessage(context, str);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Records the account's display name when one is given, then saves the session's current token
     * pair into credentials in shifted form. A null account, as login passes, only refreshes the
     * tokens.
     */
    private void saveAccount(DropboxAPI.Account account) {
        try {
            if (account != null)
                setAccountName(account.displayName);

            // Throws if the session has no token pair, which skips saveTokens through the catch
            // below.
            AccessTokenPair tokens = ((AndroidAuthSession) getApi().getSession()).getAccessTokenPair();
            saveTokens(tokens.key, tokens.secret);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Marshals the toast onto the UI thread, because onResult and the other callers may run on
     * background threads.
     */
    private void postToast(String msg, int messageId, int gravity) {
        try {
            if (this.activityRef != null) {
                this.activityRef.get().runOnUiThread(new ToastRunnable(msg, messageId, gravity));
            }
        } catch (Throwable ignored) {
        }
    }

    private void showToast(String msg, int messageId, int gravity) {
        try {
            if (this.activityRef != null) {
                Activity activity = activityRef.get();
                Toast toast = null;
                // When msg is null, the string resource is shown instead. For example, reportError
                // with a null error shows dropbox_error.
                if (msg == null) {
                    toast = Toast.makeText(activity, messageId, Toast.LENGTH_LONG);
                } else
                    toast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);

                // Offsets the toast 30 pixels on the y axis from the requested gravity.
                toast.setGravity(gravity, 0, 30);
                toast.show();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Produces the stored form of a token. Each character is shifted by 3, 1, 1 or 5 according to
     * its index modulo 4, and the result is reversed. For example, "abcd" becomes d,c,d,i and is
     * stored as "idcd". Char arithmetic wraps around, and decryptKey undoes it exactly.
     */
    private String encryptKey(String key) {
        if (key == null)
            return null;

        int length = key.length();
        char[] encKeyChars = new char[length];

        for (int i = 0; i < length; ++i) {
            char trans = key.charAt(i);
            switch (i % 4) {
                case 0:
                    trans += 3;
                    break;

                case 1:
                    ++trans;
                    break;

                case 2:
                    ++trans;
                    break;

                case 3:
                    trans += 5;
                    break;
            }

            // Writes from the end, which reverses the order of the characters.
            encKeyChars[length - 1 - i] = trans;
        }

        return new String(encKeyChars);
    }

    /**
     * Inverse of encryptKey. It walks the input from the end, so each character's position in the
     * output (length-1-i) picks the shift to undo. For example, "idcd" gives i=3 'd' minus 3 =
     * 'a', then 'c' minus 1 = 'b', 'd' minus 1 = 'c', and 'i' minus 5 = 'd', which is "abcd".
     */
    private String decryptKey(String key) {
        if (key == null)
            return null;

        int length = key.length();
        char[] decKey = new char[length];

        for (int i = length - 1; i >= 0; --i) {
            char trans = key.charAt(i);
            // Cases 1 and 2 both subtract 1, so they share the default branch.
            switch ((length - 1 - i) % 4) {
                case 0:
                    trans -= 3;
                    break;

                case 3:
                    trans -= 5;
                    break;

                default:
                    --trans;
                    break;
            }

            decKey[length - 1 - i] = trans;
        }

        return new String(decKey);
    }

    private void showErrorMessage(Throwable error) {
        try {
            if (error != null)
                postToast(error.getLocalizedMessage(), AppResources.string.dropbox_error, Gravity.CENTER);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Fetches the account details after authentication. The reply arrives in onResult with
     * errorCode 9, which saves the account and reports it.
     */
    private void syncAccount() {
        canceled = false;
        scheduleProgressDialog();
        DropboxClient.fetchAccount(requestTag, getApi(), this);
    }

    /**
     * Returns the cached session if it still matches the stored tokens,
     * otherwise creates a new one.
     */
    private AndroidAuthSession createSession() {
        String key = getKey();
        String secret = getSecret();
        // A cached session is kept as it is when there are no stored tokens to compare or it holds
        // no token pair. It is discarded when its key is null or its tokens differ from the stored
        // ones.
        if (cachedSession != null) {
            if (key == null || secret == null)
                return cachedSession;

            AccessTokenPair tokens = cachedSession.getAccessTokenPair();
            if (tokens == null)
                return cachedSession;

            if (tokens.key == null)
                cachedSession = null;
            else if (key.compareTo(tokens.key) == 0 && secret.compareTo(tokens.secret) == 0)
                return cachedSession;
            else
                cachedSession = null;
        }

        // With no live activity the app key resources cannot be read. The method then returns
        // whatever is cached, possibly null, which getApi passes to the DropboxAPI constructor.
        if (this.activityRef == null)
            return cachedSession;

        Activity activity = this.activityRef.get();
        if (activity == null)
            return cachedSession;

        // The app key and secret resources are kept in the shifted form and decoded here before
        // they reach the SDK.
        AppKeyPair appKeyPair = new AppKeyPair(decryptKey(activity.getString(AppResources.string.dropbox_app_key)), decryptKey(activity.getString(AppResources.string.dropbox_app_secret)));
        // Without stored tokens the session starts unlinked, and login must run the authentication
        // flow.
        if (key == null || secret == null)
            cachedSession = new AndroidAuthSession(appKeyPair, accessType);
        else {
            AccessTokenPair tokens = new AccessTokenPair(key, secret);
            cachedSession = new AndroidAuthSession(appKeyPair, accessType, tokens);
        }

        return cachedSession;
    }

    private void cancelTimer() {
        synchronized (timerLock) {
            if (timer != null) {
                // purge drops the cancelled tasks from the queue, and nulling the field lets
                // scheduleProgressDialog create a new timer.
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }
    }

    /**
     * Defers the spinner by 1500 ms so that quick operations never show it. onResult,
     * dismissProgress and showProgressDialog cancel the timer before it fires.
     */
    private void scheduleProgressDialog() {
        if (this.activityRef != null && DropboxManager.progressEnabled) {
            cancelTimer();
            // A fresh Timer is created per operation because a cancelled Timer cannot schedule
            // again.
            timer = new Timer();
            timer.schedule(new ProgressTimerTask(activityRef.get()), 1500);
        }
    }

    /**
     * Creates an empty file named name.ext in a temporary folder from FileUtils. Returns null when
     * there is no activity or any step throws.
     */
    private File createCacheFile(String name, String ext) {
        File f = null;

        try {
            if (activityRef == null)
                return null;

            Activity activity = activityRef.get();
            String fileName = name + "." + ext;
            File dir = FileUtils.getTempFolder(activity, "dropbox_", fileName, false);
            f = new File(dir, fileName);
            f.createNewFile();
            // If the platform helper fails, a FilePermission object is built, but it is not
            // applied to the file.
            try {
                VersionCompatibilityUtils.getInstance().setFilePermissions(f);
            } catch (Throwable e) {
                new FilePermission(f.getAbsolutePath(), "read,write,execute");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            f = null;
        }

        return f;
    }

    public static void removeDropBoxActivity(Context activity) {
        try {
            AndroidAuthSession.removeDropBoxActivity(activity);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Starts the SDK authentication flow when relogin is requested or the session is not linked.
     * Otherwise the stored tokens are saved again and onAccount is posted at once. Any exception
     * is shown as an error toast.
     */
    public void login(boolean relogin) {
        canceled = false;

        try {
            if (relogin || !((AndroidAuthSession)getApi().getSession()).isLinked()) {
                if (this.activityRef == null) {
                    reportError(0, null, 0);
                    postCallback(5 /* ACTION_ON_ERROR */, -1, null, null, null);
                } else {
                    Activity activity = this.activityRef.get();
                    if (activity == null) {
                        reportError(0, null, 0);
                        postCallback(5 /* ACTION_ON_ERROR */, -1, null, null, null);

                    } else {
                        // Registers this manager so that the FileBrowser calls onActivityAttached
                        // when the user returns from authentication, which is where the flow is
                        // completed.
                        if (activity instanceof FileBrowser)
                            ((FileBrowser) activity).setActivityListener(this);

                        ((AndroidAuthSession) this.getApi().getSession()).startAuthentication(activity);
                    }
                }
            } else {
                saveAccount((DropboxAPI.Account) null);
                postCallback(0 /* ACTION_ON_ACCOUNT */, 0, null, null, credentials);
            }
        } catch (Throwable error) {
            showErrorMessage(error);
        }
    }

    /**
     * Replaces any pending spinner and any previous transfer dialog with a cancellable dialog
     * sized to total bytes. Cancelling it reaches onCancel.
     */
    protected void showProgressDialog(long total, int message) {
        cancelTimer();
        dismissTransferDialog();

        if (this.activityRef != null) {
            transferDialog = new StorageSpaceDialog(activityRef.get());
            transferDialog.setTitle(AppResources.string.dropbox_transfer_title);
            transferDialog.setMessageResId(message);
            transferDialog.setCancelable(true);
            transferDialog.setOnCancelListener(this);
            transferDialog.setTotalSize(total);
            transferDialog.show();

            if (transferDialog != null)
                transferDialog.setSizes(0, total);
        }
    }

    public void updateProgress(long transferred, long total) {
        if (transferDialog != null)
            transferDialog.setSizes(transferred, total);
    }

    public void setCallback(DropboxCallback callback) {
        this.callback = callback;
    }

    /**
     * Runs for every DropboxClient reply. It first clears all progress UI, then dispatches only
     * when the tag is still current and nothing was cancelled. On success, reply.errorCode selects
     * the kind of result: 9 for account, 2 for entry, 4 for a downloaded file, 6 for download, 7
     * for delete, and 5 or 8 for upload.
     */
    @Override
    public void onResult(DropboxClient.DropboxResult reply, Object tag) {
        cancelTimer();
        dismissProgress();
        dismissTransferDialog();
        if (tag == requestTag && !canceled) {
            if (reply == null)
                postCallback(5 /* ACTION_ON_ERROR */, -1, null, null, null);
            else if (!reply.success) {
                reportError(reply.errorCode, reply.error, reply.statusCode);
                postCallback(5 /* ACTION_ON_ERROR */, reply.errorCode, null, null, null);
                // A 401 means the tokens were rejected. The session is unlinked and authentication
                // is restarted after the error has been reported.
                if (reply.statusCode == 401) {
                    ((AndroidAuthSession) this.getApi().getSession()).unlink();
                    login(true);
                }
            } else if (reply.errorCode == 9) {
                saveAccount(reply.account);
                postCallback(0 /* ACTION_ON_ACCOUNT */, 0, null, null, credentials);
            } else if (reply.errorCode == 2)
                postCallback(3 /* ACTION_ON_ENTRY */, 2, null, reply.entry, null);
            else if (reply.errorCode == 4)
                postCallback(1 /* ACTION_ON_FILE */, 4, reply._file, reply.entry, null);
            else if (reply.errorCode == 6)
                postCallback(6 /* ACTION_ON_DOWNLOAD */, 6, null, null, null);
            else if (reply.errorCode == 7)
                postCallback(7 /* ACTION_ON_DELETE */, 7, null, null, null);
            else if (reply.errorCode == 5)
                postCallback(2 /* ACTION_ON_UPLOAD */, 5, null, null, null);
            else if (reply.errorCode == 8)
                postCallback(2 /* ACTION_ON_UPLOAD */, 8, null, null, null);
        } else if (reply != null && reply.success && reply.errorCode == 4) {
            // A stale or cancelled download still wrote a cache file; it is removed because no
            // callback will take ownership of it.
            try {
                if (reply._file != null)
                    reply._file.delete();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Called when the FileBrowser resumes. It unregisters this manager so that the completion runs
     * once, then finishes authentication when the SDK reports success and syncs the account.
     */
    @Override
    public void onActivityAttached(FileBrowser activity) {
        try {
            if (activity != null)
                activity.setActivityListener((FileBrowser.ActivityListener) null);

            AndroidAuthSession session = (AndroidAuthSession) this.getApi().getSession();
            if (session.authenticationSuccessful()) {
                session.finishAuthentication();
                syncAccount();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Shows the transfer dialog sized to the file, then hands the upload to DropboxClient with
     * this manager as the progress listener. The remote path is path joined to title with a single
     * slash, so "/docs" and "/docs/" both give "/docs/a.txt" for title "a.txt".
     */
    public void uploadFile(String path, File _file, String title) {
        canceled = false;

        if (_file == null || path == null)
            return;

        try {
            String sidePath = "dropbox";
            showProgressDialog(_file.length(), AppResources.string.dropbox_uploading);
            String insertPath = null;
            if (path.endsWith("/")) {
                insertPath = path + title;
            } else {
                insertPath = path + "/" + title;
            }
            DropboxClient.uploadFile(requestTag, getApi(), this, sidePath, insertPath, _file, title, this);
        } catch (Throwable e) {
            dismissTransferDialog();
            showErrorMessage(e);
            postCallback(5 /* ACTION_ON_ERROR */, -1, null, null, null);
        }
    }

    /**
     * Uploads on the calling thread, overwriting any file at the target path. Failures propagate
     * to the caller, and in is consumed in both branches.
     */
    public void uploadStream(String path, String fileName, long size, InputStream in) throws IOException {
        File tmpFile = null;
        InputStream tmpIn = null;

        try {
            // An unknown size requires buffering the stream to a temporary file first
            if (size < 0) {
                tmpFile = createCacheFile(fileName, "tmp");

                byte[] b = new byte[4096];
                BufferedOutputStream output = null;
                try {
                    output = new BufferedOutputStream(new FileOutputStream(tmpFile));

                    while (true) {
                        int len = in.read(b);
                        if (len == -1) {
                            break;
                        }
                        output.write(b, 0, len);
                    }

                    output.flush();
                } finally {
                    in.close();
                    if (output != null)
                        output.close();
                }

                size = tmpFile.length();

                in = tmpIn = new BufferedInputStream(new FileInputStream(tmpFile));
            }

            String insertPath = null;
            if (path.endsWith("/")) {
                insertPath = path + fileName;
            } else {
                insertPath = path + "/" + fileName;
            }

            this.getApi().putFileOverwrite(insertPath, in, size, null);
        } finally {
            try {
                if (tmpIn != null)
                    tmpIn.close();
                if (tmpFile != null) {
                    if (tmpFile.exists())
                        tmpFile.delete();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Downloads into a new cache file with only the delayed spinner. The file arrives in onResult
     * with errorCode 4. destFile may be null if the cache file could not be created.
     */
    protected void transferFile(String sidePath, String path, String name, String ext, String downloadPath) {
        canceled = false;
        scheduleProgressDialog();
        File destFile = createCacheFile(name, ext);

        DropboxClient.downloadFile(requestTag, getApi(), this, sidePath, path, downloadPath, destFile);
    }

    /**
     * Same as transferFile but with a sized transfer dialog that onProgress updates. A synchronous
     * failure closes the dialog and posts onError(-1).
     */
    protected void transferFileWithProgress(String sidePath, String path, String name, String ext, String downloadPath, long size) {
        try {
            canceled = false;

            showProgressDialog(size, AppResources.string.dropbox_downloading);
            File destFile = createCacheFile(name, ext);

            DropboxClient.downloadFileWithProgress(requestTag, getApi(), this, sidePath, path, downloadPath, destFile, this);
        } catch (Throwable e) {
            dismissTransferDialog();
            showErrorMessage(e);
            postCallback(5 /* ACTION_ON_ERROR */, -1, null, null, null);
        }
    }

    protected void syncPath(String sidePath, String path, String cursor, boolean getEntries) {
        canceled = false;
        scheduleProgressDialog();
        DropboxClient.syncPath(requestTag, getApi(), this, sidePath, path, cursor, getEntries);
    }

    /**
     * Splits the remote path into a base name and extension for the cache file. For
     * "/docs/report.pdf", slash=5 and dot=12, giving "report" and "pdf". For "/a.b/file", the dot
     * is before the last slash, so "tmp" and "" are kept.
     */
    public void downloadFileSized(String downloadPath, long size) {
        String name = "tmp";
        String ext = "";
        int dot = downloadPath.lastIndexOf('.');
        int slash = downloadPath.lastIndexOf('/');

        if (dot >= 0 && dot > slash)
            ext = downloadPath.substring(dot + 1);

        if (slash >= 0 && slash < dot)
            name = downloadPath.substring(slash + 1, dot);

        transferFileWithProgress("dropbox", downloadPath, name, ext, "", size);
    }

    /**
     * Opens the remote file synchronously. Any failure yields null rather than an exception.
     */
    protected InputStream openStream(String sidePath, String path, String revision) {
        DropboxAPI.DropboxInputStream in = null;

        try {
            in = this.getApi().getFileStream(path, revision);
        } catch (Throwable error) {
            in = null;
        }

        return in;
    }

    public void refreshPath(String path) {
        syncPath("dropbox", path, "", true);
    }

    public void downloadFile(String downloadPath) {
        String name = "tmp";
        String ext = "";
        int dot = downloadPath.lastIndexOf('.');
        int slash = downloadPath.lastIndexOf('/');

        if (dot >= 0 && dot > slash)
            ext = downloadPath.substring(dot + 1);

        if (slash >= 0 && slash < dot)
            name = downloadPath.substring(slash + 1, dot);

        transferFile("dropbox", downloadPath, name, ext, "");
    }

    public InputStream openInputStream(String downloadFilePath) {
        return openStream("dropbox", downloadFilePath, "");
    }

    /**
     * Deletes synchronously and returns whether it succeeded. When the session is unlinked it
     * calls login(true) and retries only if the session is linked right afterwards. login(true)
     * only starts authentication, so the retry depends on the link state at that moment.
     */
    public boolean tryDelete(String deletePath) {
        boolean result = false;

        try {
            getApi().delete(deletePath);
            result = true;
        } catch (DropboxUnlinkedException ue) {
            try {
                login(true);
                if (((AndroidAuthSession) getApi().getSession()).isLinked()) {
                    getApi().delete(deletePath);
                    result = true;
                } else
                    result = false;
            } catch (Throwable ignored) {
                result = false;
            }
        } catch (Throwable error) {
            result = false;
        }

        return result;
    }

    public void createFolder(String path) {
        canceled = false;
        scheduleProgressDialog();
        DropboxClient.createFolder(requestTag, getApi(), this, "dropbox", path);
    }

    public void setAccountName(String name) {
        if (credentials != null)
            credentials._name = name;
    }

    public void delete(String path) {
        canceled = false;
        scheduleProgressDialog();
        DropboxClient.delete(requestTag, getApi(), this, "dropbox", path);
    }

    public void showException(Throwable e) {
        try {
            if (this.activityRef != null && activityRef.get() != null)
                ErrorDialogs.showError(activityRef.get(), e);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns null once the activity has been collected or no reference was given.
     */
    public Activity getActivity() {
        try {
            return this.activityRef == null ? null : this.activityRef.get();
        } catch (Throwable e) {
            return null;
        }
    }

    public String getKey() {
        return credentials == null ? null : decryptKey(credentials._key);
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    public boolean isConnected() {
        try {
            return ((AndroidAuthSession) getApi().getSession()).isLinked();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Builds the API lazily, once per manager. Later token changes do not rebuild it, and its
     * session may be the shared cachedSession.
     */
    protected DropboxAPI<AndroidAuthSession> getApi() {
        if (dropboxApi == null) {
            AndroidAuthSession session = createSession();
            dropboxApi = new DropboxAPI<>(session);
        }

        return dropboxApi;
    }

    public String getSecret() {
        return credentials == null ? null : decryptKey(credentials._secret);
    }

    protected void dismissProgress() {
        cancelTimer();
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Runs on the UI thread through ShowSpinnerRunnable. It replaces any existing spinner with a
     * cancellable one, and cancelling it reaches onCancel.
     */
    protected void showProgressSpinner() {
        cancelTimer();
        dismissProgress();

        if (this.activityRef != null) {
            try {
                progressDialog = new ProgressDialog(activityRef.get());
                progressDialog.setMessage(activityRef.get().getString(AppResources.string.dropbox_please_wait));
                progressDialog.setCancelable(true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setOnCancelListener(this);
                progressDialog.show();
                if (progressDialog != null)
                    progressDialog.setProgress(0);
            } catch (Throwable error) {
            }
        }
    }

    /**
     * With a live activity the dismissal is posted to the UI thread and the field is cleared
     * there. The early return keeps the field set until that runnable has run.
     */
    protected void dismissTransferDialog() {
        if (transferDialog != null) {
            if (this.activityRef == null)
                transferDialog.dismiss();
            else {
                activityRef.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        transferDialog.refresh();
                        transferDialog.dismiss();
                        transferDialog = null;
                    }
                });

                return;
            }

            transferDialog = null;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Both the flag and the new tag make onResult ignore the reply of whatever request is
        // still running.
        canceled = true;

        // Reset request tag so results of running tasks are ignored
        requestTag = new Object();
        postCallback(4 /* ACTION_ON_CANCEL */, -1, null, null, null);
    }

    /**
     * Progress events come from the transfer thread and are forwarded to the UI thread to update
     * the transfer dialog.
     */
    @Override
    public void onProgress(long transferred, long total) {
        try {
            if (this.activityRef != null)
                this.activityRef.get().runOnUiThread(new ProgressUpdateRunnable(transferred, total));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Stores both tokens in the shifted form that getKey, getSecret and createSession decode. A
     * null token stays null.
     */
    public void saveTokens(String key, String secret) {
        if (credentials != null) {
            credentials._key = encryptKey(key);
            credentials._secret = encryptKey(secret);
        }
    }

    /**
     * Receives results on the UI thread. Which method runs is decided by the action code that
     * CallbackRunnable carries.
     */
    public interface DropboxCallback {
        void onAccount(DropboxCredentials account);

        void onFile(File _file);

        void onUploaded();

        void onEntry(DropboxAPI.Entry entry);

        void onError(int errCode);

        void onCancelled2();

        void onDownloaded();

        void onDeleted();
    }

    private class ShowSpinnerRunnable implements Runnable {
        @Override
        public void run() {
            showProgressSpinner();
        }
    }

    /**
     * Fires on the Timer's background thread, so the spinner is posted to the activity captured
     * when the timer was scheduled.
     */
    private class ProgressTimerTask extends TimerTask {
        Activity activity = null;

        protected ProgressTimerTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.runOnUiThread(new ShowSpinnerRunnable());
        }
    }

    class ToastRunnable implements Runnable {
        private String msg = null;
        private int gravity = Gravity.TOP | Gravity.RIGHT;
        private int messageId = 0;

        public ToastRunnable(String msg, int messageId, int gravity) {
            this.messageId = messageId;
            this.gravity = gravity;
            this.msg = msg;
        }

        @Override
        public void run() {
            showToast(msg, messageId, gravity);
        }
    }

    class ProgressUpdateRunnable implements Runnable {
        private long transferred = 0;
        private long total = 0;

        public ProgressUpdateRunnable(long transferred, long total) {
            this.transferred = transferred;
            this.total = total;
        }

        @Override
        public void run() {
            updateProgress(transferred, total);
        }
    }

    /**
     * Carries one result to the UI thread and calls the matching callback method. An action code
     * with no case does nothing, and the default of 5 reports an error.
     */
    class CallbackRunnable implements Runnable {
        private int callbackType = 5;
        private File _file = null;
        private DropboxAPI.Entry entry = null;
        private DropboxCredentials credentials = null;
        private int errorCode = 0;
        private DropboxCallback callback;

        public CallbackRunnable(int callbackType, DropboxCallback callback, int errorCode, File _file, DropboxAPI.Entry entry, DropboxCredentials credentials) {
            this.callbackType = callbackType;
            this.callback = callback;
            this._file = _file;
            this.entry = entry;
            this.credentials = credentials;
            this.errorCode = errorCode;
        }

        @Override
        public void run() {
            if (callback == null)
                return;

            switch (callbackType) {
                case 5 /* ACTION_ON_ERROR */:
                    callback.onError(errorCode);
                    break;

                case 3 /* ACTION_ON_ENTRY */:
                    callback.onEntry(entry);
                    break;

                case 0 /* ACTION_ON_ACCOUNT */:
                    callback.onAccount(credentials);
                    break;

                case 1 /* ACTION_ON_FILE */:
                    callback.onFile(_file);
                    break;

                case 2 /* ACTION_ON_UPLOAD */:
                    callback.onUploaded();
                    break;

                case 6 /* ACTION_ON_DOWNLOAD */:
                    callback.onDownloaded();
                    break;

                case 4 /* ACTION_ON_CANCEL */:
                    callback.onCancelled2();
                    break;
                case 7 /* ACTION_ON_DELETE */:
                    callback.onDeleted();
                    break;

            }
        }
    }
}
