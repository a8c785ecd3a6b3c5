package com.fenlerel.dropbox;

import android.app.Activity;
import android.app.ActivityManager;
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
import com.fenlerel.office.ActivityHost;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.DropboxHost;
import com.fenlerel.office.StorageSpaceDialog;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilePermission;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the transfer progress listener, the cancel listener for both dialogs and the
 * DropboxTask listener. Listener callbacks, toasts and dialogs only appear when uiProvider
 * supplies an Activity context; otherwise they are silently dropped.
 */
public class DropBoxManager extends ProgressListener
        implements DialogInterface.OnCancelListener, DropboxTask.TaskListener, DropboxHost.Callback {

    public final static String ACCESS_KEY_NAME = "ACCESS_KEY";
    public final static String ACCESS_SECRET_NAME = "ACCESS_SECRET";
    public final static String TEMP_FILE = "dropbox.tmp";

    /**
     * Cleared by FileCopyTask while it copies with its own progress dialog, so no delayed spinner
     * is shown over it.
     */
    public static boolean progressEnabled = true;

    /**
     * Static, so every DropBoxManager shares one session. createAuthSession keeps it only while
     * its token pair matches the current account's tokens.
     */
    protected static AndroidAuthSession sharedSession = null;

    private final static Session.AccessType accessType = Session.AccessType.DROPBOX;

    private DropboxAPI<AndroidAuthSession> api = null;
    private DropBoxAccount account = null;
    /**
     * Compared by identity in onTaskCompleted. onCancel swaps in a fresh object, so results of
     * tasks started before the cancel are ignored.
     */
    private Object taskTag = new Object();
    private Object timerLock = new Object();
    private ActivityHost uiProvider = null;
    private Timer timer = null;
    private ProgressDialog progressDialog = null;
    private StorageSpaceDialog transferDialog = null;
    /**
     * Set by onCancel and returned by isCanceled. Every operation resets it to false before
     * starting.
     */
    private boolean canceled = false;

    private DropBoxListener listener = null;

    public interface DropBoxListener {
        void onError(int operation);
        void onAccountLoaded(DropBoxAccount account);
        void onEntryLoaded(DropboxAPI.Entry entry);
        void onFileDownloaded(File file);
        void onCanceled();
        void onPathError();
        void onLimitReached();
        void onConflict();
    }

    /**
     * DropBoxManager constructor
     * @param account DropBox account info object
     * @param uiProvider Object to provide window for dialog displaying
     */
    public DropBoxManager(DropBoxAccount account, ActivityHost uiProvider, DropBoxListener listener){
        //set account object
        this.account = account;

        //set ui provider
        this.uiProvider = uiProvider;

        //set listener
        this.listener = listener;
    }

    /*
     * Set the listener for DropBoxManager events
     * @param listener
     */
    public void setListener(DropBoxListener listener){
        this.listener = listener;
    }

    /**
     * Sets the account for DropBoxManager
     * @param account DropBoxAccount object
     */
    public void setAccount(DropBoxAccount account){
        this.account = account;
    }

    /**
     * Creates while needed the DropboxAPI object and initiates a new if needed Session object used to make API calls
     * @return An initialized DropboxAPI object
     */
    protected DropboxAPI<AndroidAuthSession> getApi(){
        // Built once on first use. Later setAccount calls do not rebuild the api or its session.
        if(this.api == null){
            AndroidAuthSession session = createAuthSession();
            this.api = new DropboxAPI<AndroidAuthSession>(session);
        }

        return this.api;
    }

    public void listDir(String path) {
        String root = "dropbox";
        String hash = "";
        boolean list = true;
        listDirectory(root, path, hash, list);
    }

    public void getFile(String path) {
        // Worked example: "/docs/report.pdf" gives slashPos 5 and dotPos 12, so fileName "report"
        // and extension "pdf". With no dot after the last slash, the extension stays "" and
        // fileName stays "tmp".
        int dotPos = path.lastIndexOf('.');
        int slashPos = path.lastIndexOf('/');
        String fileName = "tmp";
        String extension = "";
        // A dot before the last slash belongs to a folder name, as in "/a.b/file", so it is not
        // treated as an extension.
        if (dotPos >= 0 && dotPos > slashPos)
            extension = path.substring(dotPos + 1);
        if (slashPos >= 0 && slashPos < dotPos)
            fileName = path.substring(slashPos + 1, dotPos);

        String root = "dropbox";
        String rev = "";
        downloadToFile(root, path, fileName, extension, rev);
    }

    /**
     * Same name and extension rules as getFile; fileSize only sets the transfer dialog's maximum.
     */
    public void getFileWithProgress(String path, long fileSize) {
        int dotPos = path.lastIndexOf('.');
        int slashPos = path.lastIndexOf('/');
        String fileName = "tmp";
        String extension = "";
        if (dotPos >= 0 && dotPos > slashPos)
            extension = path.substring(dotPos + 1);
        if (slashPos >= 0 && slashPos < dotPos)
            fileName = path.substring(slashPos + 1, dotPos);

        String root = "dropbox";
        String rev = "";
        downloadWithProgress(root, path, fileName, extension, rev, fileSize);
    }

    /**
     * Blocking call. Returns null when the stream cannot be opened, and the caller must close a
     * non-null stream.
     */
    public InputStream getInputStream(String path) {
        String rev = "";
        String root = "dropbox";

        return openFileStream(root, path, rev);
    }

    /**
     * Does nothing when file or dirPath is null; a failure to start closes the transfer dialog
     * and is reported. The transfer dialog's maximum is the local file length.
     */
    public void uploadWithProgress(String dirPath, File file, String fileName) {
        canceled = false;
        try {
            if (file != null && dirPath != null) {
                showTransferDialog(file.length(), AppResources.strings.uloading_file_message);
                // Joins with exactly one slash: "/docs" or "/docs/" plus "a.txt" both give
                // "/docs/a.txt".
                String dstPath = dirPath.endsWith("/") ? dirPath + fileName : dirPath + "/" + fileName;
                String root = "dropbox";
                String toPath = dstPath;
                File file1 = file;
                String name = fileName;
                DropboxTask.startUpload(
                        taskTag,
                        getApi(),
                        this,
                        root,
                        toPath,
                        file1,
                        name,
                        this);
            }
        }
        catch (Throwable th){
            dismissTransferDialog();
            notifyError(-1, th, 0);
            notifyListener(5, -1, null, null, null);
        }
    }

    /**
     * Lists a remote directory in a non blocking way
     * @param root The root directory to use
     * @param path The target directory path to use
     * @param hash Hash of the previous listing
     * @param list true to list the directory contents
     */
    protected void listDirectory(String root, String path, String hash, boolean list){
        // Shared pattern for asynchronous operations: clear the cancel flag, arm the delayed
        // spinner, then start a task tagged with the current taskTag.
        canceled = false;
        scheduleProgressDelay();
        DropboxTask.startMetadata(taskTag, getApi(), this, root, path, hash, list);
    }

    // [START download]

    /**
     * Downloads a file in a non blocking way
     * @param root The root directory to use
     * @param path The target file path to use
     * @param fileName The local file name for the tmp file downloaded
     * @param extension The local file extension for the tmp file downloaded
     * @param rev File revision to use (hash)
     */
    protected void downloadToFile(String root, String path, String fileName, String extension, String rev){
        canceled = false;
        scheduleProgressDelay();
        // May be null when there is no uiProvider or the file could not be created.
        File tmpFile = createTempFile(fileName, extension);
        DropboxTask.startDownload(taskTag, getApi(), this, root, path, rev, tmpFile);
    }

    /**
     * Shows the transfer dialog at once instead of the delayed spinner, because progress arrives
     * through onProgress. A failure to start closes it and is reported.
     */
    protected void downloadWithProgress(String root, String path, String fileName, String extension, String rev, long fileSize) {
        try {
            canceled = false;
            showTransferDialog(fileSize, AppResources.strings.dropbox_download);
            File tmpFile = createTempFile(fileName, extension);
            DropboxTask.startDownload(taskTag, getApi(), this, root, path, rev, tmpFile, this);
        }
        catch (Throwable th){
            dismissTransferDialog();
            notifyError(-1, th, 0);
            notifyListener(5, -1, null, null, null);
        }
    }
    // [END download]

    // [START openStream]
    /**
     * Opens a file stream using the Dropbox API
     * @param root The root directory to use
     * @param path The target file path to use
     * @param rev File revision to use (hash)
     * @return DropboxInputStream for reading data
     */
    protected InputStream openFileStream(String root, String path, String rev){
        // Any failure yields null rather than an exception.
        InputStream inputStream = null;
        try{
            DropboxAPI.DropboxInputStream fileStream = getApi().getFileStream(path, rev);
            if(fileStream != null){
                inputStream = fileStream;
            }
        }
        catch (Throwable th){}

        return inputStream;
    }
    // [END openStream]

    public void putFileStream(String dstPath, String fileName, long fileSize, InputStream inputStream) {
        InputStream tmpStream = null;
        try {
            File tmp = null;
            // unknown size: buffer the stream into a temporary file first
            if (fileSize < 0) {
                try {
                    tmp = createTempFile(fileName, "tmp");
                    byte[] buff = new byte[4096];
                    BufferedOutputStream output = null;
                    try {
                        output = new BufferedOutputStream(new FileOutputStream(tmp));
                        while (true) {
                            int nRead = inputStream.read(buff);
                            if (nRead == -1)
                                break;
                            output.write(buff, 0, nRead);
                        }
                        output.flush();
                    }
                    finally{
                        // Runs even when the copy fails, so the source stream is closed before the
                        // error propagates.
                        inputStream.close();
                        if (output != null)
                            output.close();
                    }
                    // From here the upload reads the temporary copy, whose length is now exact.
                    fileSize = tmp.length();
                    inputStream = tmpStream = new BufferedInputStream(new FileInputStream(tmp));
                }
                catch (Throwable t) {
                    // A partial copy is removed before the error is rethrown.
                    if (tmp != null && tmp.exists()) {
                        tmp.delete();
                    }
                    throw t;
                }
            }
            // Same single-slash join as uploadWithProgress.
            String path = dstPath.endsWith("/") ? dstPath + fileName : dstPath + "/" + fileName;
            getApi().putFileOverwrite(path, inputStream, fileSize, null);
            if (tmp != null) {
                try {
                    tmpStream.close();
                    if(tmp.exists()){
                        tmp.delete();
                    }
                }
                catch (Throwable t) {}
            }
        }
        catch (Throwable t) {
            if (tmpStream != null) {
                try {
                    tmpStream.close();
                }
                catch (Throwable t2) {}
            }
            throw sneakyThrow(t);
        }
    }

    /**
     * Blocking delete. Returns true only if a delete call returned normally; every other failure
     * returns false.
     */
    public boolean deleteSync(String path) {
        try {
            getApi().delete(path);
            return true;
        } catch (DropboxUnlinkedException e) {
            // The AuthSession wasn't properly authenticated or user unlinked.
            try {
                // Starts a new authentication. The delete is retried once, and only if the session
                // already reports linked right afterwards.
                this.connect(true);
                AndroidAuthSession session = getApi().getSession();
                if (session.isLinked()) {
                    getApi().delete(path);
                    return true;
                }
            }
            catch (Throwable th) {}
        } catch (Throwable th) {}
        return false;
    }

    /**
     * Delete a file or folder from a remote Drop Box
     * @param path The target path of the element to delete
     */
    public void delete(String path) {
        String root = "dropbox";
        canceled = false;
        scheduleProgressDelay();
        DropboxTask.startDelete(taskTag, getApi(), this, root, path);
    }

    /**
     * Creates a new folder on a remote Drop Box
     * @param folderPath The target folder path
     */
    public void newFolder(String folderPath){
        String root = "dropbox";
        canceled = false;
        //start delay of the progress
        scheduleProgressDelay();

        DropboxTask.startCreateFolder(taskTag, getApi(), this, root, folderPath);
    }

    // [START isConnected]
    /**
     * Checks if the account is linked with Dropbox
     * @return true if linked to Dropbox
     */
    public boolean isConnected(){
        // Any failure, including a missing session, counts as not connected.
        boolean isConnected = false;
        try{
            AndroidAuthSession session = getApi().getSession();

            isConnected = session.isLinked();
        }
        catch (Throwable th){}

        return isConnected;
    }
    // [END isConnected]

    // [START connect]
    /**
     * Connects to a Dropbox account, or loads its information if the session is already linked
     * @param connect true to start the authentication even if the session is already linked
     */
    public void connect(boolean connect){
        canceled = false;
        try {
            if (connect || !getApi().getSession().isLinked()) {
                if (uiProvider == null){
                    notifyError(0, null, 0);
                    // 5 is ListenerNotifier.ON_ERROR; -1 reaches onError as the operation code.
                    notifyListener(5, -1, null, null, null);
                }
                else{
                    ActivityHost uiProv = uiProvider;
                    if (uiProv == null){
                        notifyError(0, null, 0);
                        notifyListener(5, -1, null, null, null);
                    }
                    else{
                        Activity activity = uiProv.getActivity();
                        // Lets the host activity call back into this manager. activityResumed
                        // clears the registration and completes the login.
                        if (activity instanceof DropboxHost) {
                            ((DropboxHost) activity).setCallback(this);
                        }
                        getApi().getSession().startAuthentication(activity);
                    }
                }
            }
            else {
                // Already linked: tokens are copied into the account and reported without a
                // network call. Passing null leaves the stored name unchanged.
                updateAccountInfo(null);
                notifyListener(ListenerNotifier.ON_ACCOUNT_LOADED, 0, null, null, account);
            }
        }
        catch (Throwable th){
            reportError(th);
        }
    }
    // [END connect]


    private void syncAccount() {
        canceled = false;
        scheduleProgressDelay();
        DropboxTask.startAccountInfo(taskTag, getApi(), this);
    }


    /**
     * Shows the exception's localized message as a centered toast.
     */
    private void reportError(Throwable error) {
        try {
            if (error != null) {
                postToast(error.getLocalizedMessage(), AppResources.strings.dropbox_stderr, Gravity.CENTER);
            }
        }
        catch (Throwable th){}
    }


    public void disconnect(){
        canceled = false;
        scheduleProgressDelay();

        DropboxTask.startUnlink(taskTag, getApi(), this);
    }

    // Reversibly obfuscates a token before it is stored in the account
    private String scrambleToken(String data){
        if(data == null){
            return null;
        }

        int dataSize = data.length();
        char newToken[] = new char[dataSize];
        for(int i = 0; i < dataSize; i++){
            char c = data.charAt(i);
            switch (i % 4){
                case 0:
                    c += 3;
                    break;
                case 1:
                    c += 1;
                    break;
                case 2:
                    c += 1;
                    break;
                case 3:
                    c += 5;
                    break;
                default:
                    break;
            }
            newToken[dataSize - 1 - i] = c;
        }

        String newData = new String(newToken);

        return newData;
    }

    // Reverses scrambleToken
    private String unscrambleToken(String data){
        if(data == null){
            return null;
        }

        int dataSize = data.length();
        char newToken[] = new char[dataSize];
        for(int i = dataSize - 1; i >= 0; i--){
            char c = data.charAt(i);

            switch ((dataSize - 1 - i) % 4){
                case 0:
                    c -= 3;
                    break;
                case 3:
                    c -= 5;
                    break;
                default:
                    c -= 1;
                    break;
            }

            newToken[dataSize - 1 - i] = c;
        }

        String newData = new String(newToken);

        return newData;
    }


    //This is where a session it will be create or if there is already a linked session it will be returned
    private AndroidAuthSession createAuthSession(){
        String key = getKey();
        String secret = getSecret();

        if(sharedSession != null){
            if(key != null && secret != null){
                AccessTokenPair access = sharedSession.getAccessTokenPair();
                if(access == null){
                    return sharedSession;
                }

                if (access.key == null) {
                    sharedSession = null;
                }
                else if(!(key.compareTo(access.key) == 0 && secret.compareTo(access.secret) == 0)) {
                    //if user selects a different account we delete previous information
                    sharedSession = null;
                }
                else {
                    return sharedSession;
                }
            }
            else {
                return sharedSession;
            }
        }

        ActivityHost uiProv = uiProvider;

        // Without a uiProvider no app keys can be read, so this may return null when no session
        // exists or one was just discarded.
        if (uiProv == null)
            return sharedSession;

        // App key and secret are kept scrambled in string resources and pass through the same
        // unscrambleToken used for account tokens.
        AppKeyPair appKeys = new AppKeyPair(unscrambleToken(uiProv.getContext().getString(AppResources.strings.dropbox_app_key)), unscrambleToken(uiProv.getContext().getString(AppResources.strings.dropbox_app_secret)));

        if(key != null && secret != null){
            AccessTokenPair access = new AccessTokenPair(key, secret);
            sharedSession = new AndroidAuthSession(appKeys, accessType, access);
        }
        else{
            sharedSession = new AndroidAuthSession(appKeys, accessType);
        }

        return sharedSession;
    }

    /**
     * Sets the access tokens for session initialization
     */
    public void setTokens(String tkey, String tsecret){
        // Account fields only ever hold scrambled tokens; getKey and getSecret reverse this.
        if(account != null){
            account._key = scrambleToken(tkey);
            account._secret = scrambleToken(tsecret);
        }
    }

    /**
     * Sets the account name for session initialization
     * @param name account name
     */
    public void setAccountName(String name){
        if(account != null){
            account._name = name;
        }
    }

    /**
     * Timer task that shows the progress screen after a delay
     */
    private class ProgressDelayTask extends TimerTask{
        Activity activity = null;
        protected ProgressDelayTask(Activity act){
            activity = act;
        }
        @Override
        public void run() {
                activity.runOnUiThread(new ProgressShower());
        }
    }

    /**
     * Class that shows the progress screen
     */
    private class ProgressShower implements Runnable{
        @Override
        public void run() {
            showProgress();
        }
    }

    // [START onTaskCompleted]

    /**
     * DropboxTasks listener
     * @param result Result of the task by every task
     * @param tag Tag given to DropboxTask
     */
    @Override
    public void onTaskCompleted(DropboxTask.TaskResult result, Object tag) {
        // The timer is cancelled first so a delayed spinner cannot appear after the task has
        // ended. Dialogs close for every result, stale ones included.
        cancelTimer();
        dismissProgress();
        dismissTransferDialog();

        //only proceed when tag is the same as expected & we didn't cancel
        if (tag == taskTag && !canceled){
            if(result == null) {
                // A null result reaches onError with operation -1.
                notifyListener(5, -1, null, null, null);
            }
            else if (!result.success) {
                notifyError(result.operation, result.error, result.status);
                notifyListener(5, result.operation, null, null, null);
                // HTTP 401 means the tokens were rejected, so the session is unlinked and
                // authentication restarts.
                if (result.status == 401) {
                    getApi().getSession().unlink();
                    connect(true);
                }
            }
            else if(result.operation == 9){
                updateAccountInfo(result.account);
                notifyListener(ListenerNotifier.ON_ACCOUNT_LOADED, 0, null, null, account);
            }
            else {
               // Operation codes differ from ListenerNotifier action codes; operation 2, for
               // example, maps to ON_ENTRY_LOADED (3). Operations 5 and 8 both report a path
               // error, and any other successful operation notifies nothing.
               if (result.operation == 2) {
                    notifyListener(ListenerNotifier.ON_ENTRY_LOADED, 2, null, result.entry, null);
               } else if(result.operation == 4){
                    notifyListener(ListenerNotifier.ON_FILE_DOWNLOADED, 4, result._file, result.entry, null);
               }
               else if(result.operation == 6){
                   notifyListener(ListenerNotifier.ON_CONFLICT, 6, null, null, null);
               } else if(result.operation == 7){
                   notifyListener(ListenerNotifier.ON_LIMITREACHED, 7, null, null, null);
               } else if(result.operation == 5){
                   notifyListener(ListenerNotifier.ON_PATHERROR, 5, null, null, null);
               } else if(result.operation == 8){
                   notifyListener(ListenerNotifier.ON_PATHERROR, 8, null, null, null);
               }
            }
        }
        else if (result != null && result.success && result.operation == 4) {
            try {
                if (result._file != null)
                    result._file.delete();
            } catch (Throwable th) {
            }
        }
    }
    // [END onTaskCompleted]

    private void notifyError(int operation, Throwable err, int status) {
        // Falls back to the generic error string when there is no exception message.
        if (err == null) {
            postToast(null, AppResources.strings.dropbox_stderr, Gravity.CENTER);
        }
        else if (err != null) {
            postToast(err.getLocalizedMessage(), AppResources.strings.dropbox_stderr, Gravity.CENTER);
        }
    }

    /**
     * Null when there is no account or no stored key.
     */
    public String getKey(){
        return (account == null) ? null : unscrambleToken(account._key);
    }

    public String getSecret(){
        return (account == null) ? null : unscrambleToken(account._secret);
    }

    /**
     * Class that handles the information popup
     */
    class ToastShower implements Runnable{
        private int msgResId = 0;
        private String msg = null;
        private int gravity = Gravity.TOP | Gravity.RIGHT;
        public ToastShower(String amsg, int msgId, int position){
            msgResId = msgId;
            gravity = position;
            msg = amsg;
        }

        @Override
        public void run() {
            showToast(msg, msgResId, gravity);
        }
    }

    /**
     * Class that handles the listener notification
     */
    class ListenerNotifier implements Runnable{
        public static final int ON_ACCOUNT_LOADED = 0;
        public static final int ON_FILE_DOWNLOADED = 1;
        public static final int ON_PATHERROR = 2;
        public static final int ON_ENTRY_LOADED = 3;
        public static final int ON_CANCELED = 4;
        public static final int ON_ERROR = 5;
        public static final int ON_CONFLICT = 6;
        public static final int ON_LIMITREACHED = 7;

        private int action = ON_ERROR;
        private File file = null;
        private DropboxAPI.Entry entry = null;
        private DropBoxAccount account = null;
        private int resultCode = 0;
        private DropBoxListener listener = null;

        public ListenerNotifier(int act, DropBoxListener lis, int result, File fi, DropboxAPI.Entry metadata, DropBoxAccount acc){
            action = act;
            listener = lis;
            file = fi;
            entry = metadata;
            account = acc;
            resultCode = result;
        }

        @Override
        public void run() {
            if(listener != null){
                switch(action){
                    case ON_ACCOUNT_LOADED:
                        listener.onAccountLoaded(account);
                        break;
                    case ON_ENTRY_LOADED:
                        listener.onEntryLoaded(entry);
                        break;
                    case ON_FILE_DOWNLOADED:
                        listener.onFileDownloaded(file);
                        break;
                    case ON_PATHERROR:
                        listener.onPathError();
                        break;
                    case ON_CANCELED:
                        listener.onCanceled();
                        break;
                    case ON_ERROR:
                        listener.onError(resultCode);
                        break;
                    case ON_CONFLICT:
                        listener.onConflict();
                        break;
                    case ON_LIMITREACHED:
                        listener.onLimitReached();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Class that safely posts the toast message in the UI thread
     * @param message Message for the information box
     * @param msgResId Message to show as a resource ID
     * @param position Position of the toast
     */
    private void postToast(String message, int msgResId, int position){
        try{
            if(uiProvider != null){
                Context context = uiProvider.getContext();

                if(context instanceof Activity){
                    Activity act = (Activity)context;
                    act.runOnUiThread(new ToastShower(message, msgResId, position));
                }
            }
        }
        catch (Throwable th){}
    }

    /**
     * Class that shows the toast
     * @param message Message for the information box
     * @param msgResId Message to show as a resource ID
     * @param position Position of the toast
     */
    private void showToast(String message, int msgResId, int position){
        try{
            if(uiProvider != null){
                Toast toast = null;

                if(message == null){
                    toast = Toast.makeText(uiProvider.getContext(), msgResId, Toast.LENGTH_LONG);
                }
                else
                {
                    toast = Toast.makeText(uiProvider.getContext(), message, Toast.LENGTH_LONG);
                }

                // 30 is a y offset in pixels from the chosen gravity.
                toast.setGravity(position, 0, 30);

                toast.show();
            }

        }
        catch (Throwable th){}
    }

    /**
     * Cancels delayed timer
     */
    private void cancelTimer(){
        // After this returns, no spinner is pending from an earlier schedule.
        synchronized (timerLock){
            if(timer != null){
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }
    }

    /**
     * Schedules the progress screen to be shown after a delay
     */
    private void scheduleProgressDelay() {
        ActivityHost uiProv = uiProvider;
        if (uiProv != null) {
            Context context = uiProv.getContext();
            if (context instanceof Activity && progressEnabled) {
                cancelTimer();
                Activity act = (Activity) context;
                timer = new Timer();
                // The spinner only appears for operations that last longer than 1500 ms.
                timer.schedule(new ProgressDelayTask(act), 1500);
            }
        }
    }

    // [START Progress Display and cancellation]
    /**
     * Dismisses the modal progress screen, that is the one that appears when nothing happens with the App
     */
    protected void dismissProgress(){
        cancelTimer();

        //if connection progress dialog was available, dismiss it
        if(progressDialog != null){
            try{
                progressDialog.dismiss();
                progressDialog = null;
            }
            catch (Throwable th){}
        }
    }

    /**
     * Shows the modal progress screen
     * This is not the same as the transfer progress, this is shown when the App is busy and user cant escape from it
     */
    protected void showProgress(){
        // Replaces any existing spinner. Cancelling it by back press goes to onCancel.
        cancelTimer();
        dismissProgress();

        if(uiProvider != null){
            Context context = uiProvider.getContext();
            if (context instanceof Activity){
                try {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage(context.getString(AppResources.strings.dropboxprogress));
                    progressDialog.setCancelable(true);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setOnCancelListener(this);
                    progressDialog.show();
                    progressDialog.setProgress(0);
                } catch (Throwable th) {
                }
            }
        }
    }

    protected void dismissTransferDialog(){
        if(transferDialog != null){
            if(uiProvider != null){
                Context context = uiProvider.getContext();

                if (context instanceof Activity){
                    Activity activity = (Activity) context;

                    // The field stays set until this runnable runs on the UI thread.
                    activity.runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            transferDialog.refresh();
                            transferDialog.dismiss();
                            transferDialog = null;
                        }
                    });
                }
                else
                {
                    transferDialog.dismiss();
                    transferDialog = null;
                }
            }
            else
            {
                transferDialog.dismiss();
                transferDialog = null;
            }
        }
    }

    /**
     * max and progress are in bytes. The dialog is only created for an Activity context.
     */
    protected void showTransferDialog(long max, int messageId){
        cancelTimer();
        dismissTransferDialog();

        if(uiProvider != null){
            Context context = uiProvider.getContext();

            if (context instanceof Activity){
                transferDialog = new StorageSpaceDialog(context);
                transferDialog.setTitle(AppResources.strings.dropbox_title);
                transferDialog.setMessageResId(messageId);
                transferDialog.setCancelable(true);
                transferDialog.setOnCancelListener(this);
                transferDialog.setTotalSize(max);
                transferDialog.show();
                transferDialog.setSizes(0, max);
            }
        }
    }

    //Handle the cancel request of the progress screen
    @Override
    public void onCancel(DialogInterface dlg){
        canceled = true;
        taskTag = new Object();
        notifyListener(ListenerNotifier.ON_CANCELED, -1, null, null, null);
    }
    // [END Progress Display and cancellation]

    // [START Temporal local file generation]
    private File createTempFile(String fileName, String ext){
        File tmpFile = null;

        try{
            if(uiProvider != null){
                String tmpFileName = fileName + "." + ext;

                File tmpDir = FileUtils.createTempDirectory(uiProvider.getContext(), "remotetmp_", tmpFileName, false);

                File newFile = new File(tmpDir, tmpFileName);
                newFile.createNewFile();

                try {
                    VersionCompatibilityUtils.getInstance().grantFilePermission(newFile);
                }
                catch (Throwable th){
                    new FilePermission(newFile.getAbsolutePath(), "read,write,execute");
                }
                tmpFile = newFile;
            }
        }
        catch (Throwable th){
            th.printStackTrace();
        }

        return tmpFile;
    }
    // [END Temporal local file generation]

    private void notifyListener(int action, int result, File file, DropboxAPI.Entry entry, DropBoxAccount account){
        try{
            if(listener != null){
                if(uiProvider != null){
                    Context context = uiProvider.getContext();
                    if(context instanceof Activity){
                        Activity activity = (Activity)context;
                        activity.runOnUiThread(new ListenerNotifier(action, listener, result, file, entry, account));
                    }
                }
            }
        }
        catch (Throwable th){}
    }

    /**
     * Reached on the UI thread through ProgressUpdater.
     */
    public void setProgressPrv(long bytesDownloaded, long total){
        if(transferDialog != null){
            transferDialog.setSizes(bytesDownloaded, total);
        }
    }

    /**
     * True from a dialog cancel until the next operation resets it.
     */
    @Override
    public boolean isCanceled(){
        return canceled;
    }

    /**
     * Class to safely update the transfer progress in the UI thread
     */
    class ProgressUpdater implements Runnable{
        private long bytesDone = 0;
        private long bytesTotal = 0;
        public ProgressUpdater(long bytesSent, long bytesTotalAmount){
            bytesDone = bytesSent;
            bytesTotal = bytesTotalAmount;
        }
        @Override
        public void run() {
            setProgressPrv(bytesDone, bytesTotal);
        }
    }

    /**
     * Called from the transfer thread, so the dialog update is posted to the UI thread.
     */
    @Override
    public void onProgress(long bytesSent, long bytesTotal) {
        try{
            if(uiProvider != null){
                Context context = uiProvider.getContext();
                if(context instanceof Activity){
                    Activity act = (Activity)context;
                    act.runOnUiThread(new ProgressUpdater(bytesSent, bytesTotal));
                }
            }
        }
        catch (Throwable th){}
    }

    // [START logic for session saving]
    /**
     * Updates the saved session
     * @param account Account information to save the name from, may be null
     */
    private void updateAccountInfo(DropboxAPI.Account account){
        try{
            if(account != null){
                setAccountName(account.displayName);
            }

            AccessTokenPair keys = this.getApi().getSession().getAccessTokenPair();

            setTokens(keys.key, keys.secret);
        }
        catch (Throwable th){}
    }
    // [END logic for session saving]

    public void activityResumed(Activity activity){
        try {
            if (activity != null)
                ((DropboxHost)activity).setCallback(null);
            AndroidAuthSession session = this.getApi().getSession();
            if(session.authenticationSuccessful()){
                session.finishAuthentication();
                syncAccount();
            }
        }
        catch (Throwable th){
        	th.printStackTrace();
        }
    }

    public static void removeDropBoxActivity(Context context) {
        try {
            AndroidAuthSession.removeDropBoxActivity(context);
        }
        catch (Throwable th) {}
    }

    public void showError(Throwable error){
        try {
            if (uiProvider != null && uiProvider != null) {
                Context context = uiProvider.getContext();
                if (context instanceof Activity) {
                    Activity target = (Activity) context;
                    ErrorDialogs.showError(target, error);
                }
            }
        }
        catch (Throwable th) {}
    }

    public ActivityHost getUiProvider(){
        ActivityHost container = null;
        try{
            if(uiProvider != null){
                container = uiProvider;
            }
        }
        catch (Throwable th){}

        return container;
    }

    public static void bringFileBrowserToTop(Context context, int taskId) {
        try{
            VersionCompatibilityUtils.getInstance().bringTaskToFront((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE), taskId, 0);
        }
        catch (Throwable t){
        }
    }

    // Rethrows any throwable without having to declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
