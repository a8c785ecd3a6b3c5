/*
 * Represents a OneDrive account that signs in through the Live SDK and lists, uploads, downloads,
 * deletes and creates folders with a LiveConnectClient. Interactive sign-in in authenticate
 * initializes the auth client, runs login with SCOPES, then loads the profile on a worker thread
 * to learn the user id and e-mail. Every remote operation except openInputStream and getThumbnail
 * first calls ensureConnected. That method blocks the calling thread on this object's monitor
 * until silent initialization, or a retried interactive login, clears connecting. For the root,
 * paths are built from the stored user id; otherwise they come from item ids taken from entry
 * uris.
 */
package com.fenlerel.office.onlineDocs.accounts;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveDownloadOperation;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationListener;
import com.microsoft.live.LiveStatus;
import com.microsoft.live.LiveUploadOperationListener;
import com.fenlerel.AdSettings;
import com.fenlerel.office.AccountOperations;
import com.fenlerel.office.ActivityHost;
import com.fenlerel.office.AppResources.DrawableIds;
import com.fenlerel.office.AppResources.StringIds;
import com.fenlerel.office.exceptions.CanceledException;
import com.fenlerel.office.exceptions.NetworkException;
import com.fenlerel.office.filesList.FileCallbacks;
import com.fenlerel.office.onlineDocs.OnlineDocsUtils;
import com.fenlerel.skydrive.SkyDriveEntry;
import com.fenlerel.skydrive.SkyDriveException;
import com.fenlerel.skydrive.SkyDriveSharedFilesException;
import com.fenlerel.skydrive.SkyDriveUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkyDriveAccount extends BaseAccount implements
        LiveAuthListener {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, like the other client and login-state fields, so a deserialized account has no
     * client and ensureConnected signs in again.
     */
    private transient LiveAuthClient liveAuthClient = null;
    private transient LiveConnectClient liveClient = null;
    /**
     * Set by ProfileLoader. It is the root of every account-level path and is given to the auth
     * client before silent initialization when present.
     */
    private String _userID = null;

    /**
     * Permissions requested by both the interactive login and the silent initialize in
     * ensureConnected.
     */
    private final static Iterable<String> SCOPES = Arrays
            .asList("wl.skydrive_update", "wl.emails", "wl.offline_access",
                    "wl.contacts_skydrive");

    private String _client_id;

    /**
     * True while a thread waits in ensureConnected. onAuthComplete or the login listener clears it
     * under the monitor and then calls notifyAll.
     */
    private transient boolean connecting = false;
    /**
     * Failure recorded by the login listener for the waiting thread to rethrow.
     */
    private transient Throwable loginError = null;

    public SkyDriveAccount(final String name) {
        super(name);
        // The client id is chosen once per account from the AdSettings flag.
        _client_id = AdSettings.useAlternateClientId() ? "YOUR_CLIENT_ID_1"
                : "YOUR_CLIENT_ID_2";
    }

    @Override
    public String getType() {
        return "com.skydrive";
    }

    @Override
    public String getEntryName() {
        return "OneDrive";
    }

    @Override
    public int getEntryType() {
        return StringIds.skydrive_account_type;
    }

    @Override
    public Drawable getIcon(final Context context) {
        return context.getResources().getDrawable(DrawableIds.skydrive);
    }

    public interface LoginListener {
        void onSuccess(SkyDriveAccount acc);

        void onError(Throwable err);
    }

    /**
     * Two-step interactive sign-in: initialize, then login with SCOPES. Success, after the profile
     * loads, and every failure both reach the listener.
     */
    public void authenticate(final Activity activity,
            final LoginListener listener) {
        loginError = null;
        liveAuthClient = new LiveAuthClient(activity, _client_id);

        liveAuthClient.initialize(new LiveAuthListener() {

            @Override
            public void onAuthError(LiveAuthException exception, Object userState) {
                listener.onError(new NetworkException(exception));
            }

            @Override
            public void onAuthComplete(LiveStatus status, LiveConnectSession session,
                    Object userState) {
                try {
                    liveAuthClient.login(activity, SCOPES,
                            new LiveAuthListener() {

                                @Override
                                public void onAuthError(LiveAuthException exception,
                                        Object userState) {
                                    // Cancellation is recognized only by these two exact SDK
                                    // messages and reported as CanceledException; any other auth
                                    // error becomes a NetworkException.
                                    if ("The user cancelled the login operation."
                                            .equals(exception.getMessage())
                                            || "The user has denied access to the scope requested by the client application."
                                                    .equals(exception
                                                            .getMessage())) {
                                        listener.onError(new CanceledException());
                                    } else {
                                        listener.onError(new NetworkException(
                                                exception));
                                    }
                                }

                                @Override
                                public void onAuthComplete(LiveStatus status, LiveConnectSession session,
                                        Object userState) {

                                    // The profile request blocks, so it runs on a new thread;
                                    // ProfileLoader reports success on the UI thread.
                                    liveClient = new LiveConnectClient(session);
                                    new Thread(new ProfileLoader(listener,
                                            activity)).start();
                                }
                            });
                } catch (Throwable e) {
                    // Errors thrown while starting login go straight to the listener.
                    listener.onError(e);
                }
            }
        });
    }

    /**
     * Runs an interactive login on the UI thread, with a listener that releases the thread waiting
     * in ensureConnected.
     */
    private void retryLogin(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                authenticate(activity, createLoginListener(activity));
            }
        });
    }

    /**
     * Does nothing when a client already exists. Otherwise it starts silent initialization with
     * this object as the auth listener and the host as user state, then waits for the result.
     */
    private void ensureConnected(ActivityHost uiContext) {
        try {
            if (liveClient == null) {
                connecting = true;
                loginError = null;
                liveAuthClient = new LiveAuthClient(uiContext.getContext(), _client_id);
                if (_userID != null) {
                    liveAuthClient.dG(_userID);
                }
                liveAuthClient.initialize(SCOPES, this, uiContext);

                // Waits until onAuthComplete or the login listener sets connecting to false; an
                // interrupt only repeats the check.
                synchronized (this) {
                    while (connecting) {
                        try {
                            wait();
                        } catch (InterruptedException ex) {
                        }
                    }
                }

                // Only cancellation and Live auth errors are rethrown as they are; other recorded
                // errors fall through to the null-client check below.
                if (loginError != null) {
                    if (loginError instanceof CanceledException) {
                        throw (CanceledException) loginError;
                    } else if (loginError instanceof LiveAuthException) {
                        throw (LiveAuthException) loginError;
                    }
                }

                // Reached when the wait ended without a client, for example after a login error of
                // another type.
                if (liveClient == null) {
                    throw new SkyDriveException(
                            uiContext
                                    .getContext()
                                    .getString(
                                            StringIds.skydrive_client_err_msg));
                }
            }
        } catch (Throwable e) {
            // Checked exceptions are rethrown unchanged without being declared.
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Returns null when cancelled. Otherwise it returns the folder's children, with a synthetic
     * shared-with-me folder added when the account root is listed with root set.
     */
    public FileCallbacks[] listFiles(final Uri uri,
            final AccountOperations.AccountListener accountListener, ActivityHost uiContext,
            boolean root) {
        ensureConnected(uiContext);

        // The uri is the root when it equals the account string, or does so once a trailing slash
        // is appended.
        boolean listingRootFolder = uri.toString().equals(this.toString())
                || (uri.toString() + "/").equals(this.toString());
        boolean listSharedFolder = listingRootFolder && root;

        // The root lists _userID + '/skydrive/files'; a folder lists its id + '/files'; the
        // synthetic shared id maps to _userID + '/skydrive/shared'.
        String path = listingRootFolder ? (_userID + "/skydrive/files")
                : OnlineDocsUtils.getFileId(uri);
        if (!listingRootFolder) {
            path = "com.fenlerel.officesuite.sharedwithme".equals(path) ? getSharedFolderPath()
                    : (path + "/files");
        }

        SkyDriveEntry[] entries = null;

        // Cancellation is checked before the request and again after the reply is parsed; the
        // first case leaves entries null.
        if (!accountListener.isCancelled()) {
            JSONObject result = liveClient.get(path).getResult();

            ArrayList<SkyDriveEntry> list = new ArrayList<SkyDriveEntry>();

            try {
                JSONArray data = result.getJSONArray("data");
                int size = data.length();

                if (accountListener.isCancelled()) {
                    return null;
                }

                for (int i = 0; i < size; ++i) {
                    JSONObject info = data.getJSONObject(i);

                    // Notebook items are left out of the listing.
                    if(!"notebook".equalsIgnoreCase(info.getString("type"))) {
                        SkyDriveEntry entry = toEntry(info, uri);
                        list.add(entry);
                    }
                }
            } catch (JSONException e) {
                throw new SkyDriveException(e);
            }

            if (listSharedFolder) {
                String shared = uiContext
                        .getContext()
                        .getString(
                                StringIds.skydrive_shared_with_me_folder_name);
                SkyDriveEntry skyDriveSharedFolder = new SkyDriveEntry(
                        shared, "com.fenlerel.officesuite.sharedwithme",
                        "folder", uri, this);
                list.add(skyDriveSharedFolder);
            }

            entries = list
                    .toArray(new SkyDriveEntry[list.size()]);
        }

        return entries;
    }

    private String getSharedFolderPath() {
        return _userID + "/skydrive/shared";
    }

    public void deleteItem(ActivityHost uiContext, String itemId) {
        ensureConnected(uiContext);
        liveClient.delete(itemId);
    }

    public LiveOperation renameItem(ActivityHost uiContext, String itemId, LiveOperationListener body) {
        ensureConnected(uiContext);
        return liveClient.deleteAsync(itemId, body);
    }

    public LiveDownloadOperation download(ActivityHost uiContext, String itemId) {
        ensureConnected(uiContext);
        return liveClient.download(itemId + "/content");
    }

    public LiveOperation uploadFile(ActivityHost uiContext, Uri uri, String name,
            File localFile, LiveUploadOperationListener listener) {
        ensureConnected(uiContext);

        // Items under the shared-with-me folder cannot be upload targets.
        if (SkyDriveUtils.isSharedWithMe(uri)) {
            throw new SkyDriveSharedFilesException();
        }

        // The root upload target is _userID + '/skydrive', without the '/files' suffix used for
        // listing.
        String path = uri.toString().equals(this.toString()) ? (_userID + "/skydrive")
                : OnlineDocsUtils.getFileId(uri);

        return liveClient.uploadAsync(path, name, localFile, true, listener, null);
    }

    public FileCallbacks uploadStream(InputStream in, Uri uri,
            String name, ActivityHost uiContext) {
        ensureConnected(uiContext);

        String path = uri.toString().equals(this.toString()) ? (_userID + "/skydrive")
                : OnlineDocsUtils.getFileId(uri);

        // The name arrives uri-encoded and is decoded before upload.
        JSONObject upload = liveClient.upload(path, Uri.decode(name), in, true).getResult();
        JSONObject jsonError;
        try {
            // An 'error' object in the reply becomes a SkyDriveException carrying its message.
            if (upload.has("error")) {
                jsonError = upload.getJSONObject("error");
                if (jsonError != null) {
                    String errorMessage = jsonError.getString("message");
                    throw new SkyDriveException(errorMessage);
                }
            }

            // The upload reply is used only for its id; the item is fetched again to build the
            // returned entry.
            String assetId = upload.getString("id");
            JSONObject asset = liveClient.get(assetId).getResult();
            return toEntry(asset, uri);
        } catch (JSONException e) {
            throw new SkyDriveException(e);
        }
    }

    public FileCallbacks createFolder(String name, Uri uri,
            ActivityHost uiContext) {
        ensureConnected(uiContext);

        JSONObject body = new JSONObject();

        try {
            // The new folder is created by posting {'name': name} to the parent, which is _userID
            // + '/skydrive' for the root.
            body.put("name", name);

            String path = uri.toString().equals(this.toString()) ? (_userID
                    + "/skydrive") : OnlineDocsUtils.getFileId(uri);

            JSONObject result = liveClient.post(path, body).getResult();
            SkyDriveEntry entry = toEntry(result,
                    uri);
            return entry;
        } catch (JSONException e) {
            throw new SkyDriveException(e);
        }
    }

    /**
     * Unlike the other operations this does not call ensureConnected, so liveClient must already
     * be set.
     */
    public InputStream openInputStream(String name) {
        InputStream in = liveClient.download(name + "/content")
                .getStream();
        return in;
    }

    /**
     * name, id, type and updated_time are required and throw JSONException when absent; size is
     * optional. The shared flag follows the parent uri.
     */
    private SkyDriveEntry toEntry(JSONObject jsonObj,
            Uri parentUri) throws JSONException {
        String name = jsonObj.getString("name");
        String id = jsonObj.getString("id");
        String type = jsonObj.getString("type");
        String updated_time = jsonObj.getString("updated_time");

        SkyDriveEntry entry = new SkyDriveEntry(name, id,
                type, parentUri, this);
        entry.setUpdatedTime(updated_time);
        entry.setShared(SkyDriveUtils.isSharedWithMe(parentUri));
        if (jsonObj.has("size")) {
            entry.setSize(jsonObj.getLong("size"));
        }
        return entry;
    }

    @Override
    public void onAuthComplete(LiveStatus status, LiveConnectSession session,
            Object userState) {
        // On CONNECTED the waiting thread is released with a ready client. Any other status falls
        // back to an interactive login on the host activity passed as user state.
        if (status == LiveStatus.CONNECTED) {
            synchronized (this) {
                connecting = false;
                liveClient = new LiveConnectClient(session);
                notifyAll();
            }
        } else {
            retryLogin(((ActivityHost) userState).getActivity());
        }
    }

    @Override
    public void onAuthError(LiveAuthException exception, Object userState) {
        // Any silent-initialization error also falls back to interactive login; connecting stays
        // true until that login reports.
        retryLogin(((ActivityHost) userState).getActivity());
    }

    /**
     * Bridges interactive login back to ensureConnected: both outcomes clear connecting and wake
     * waiters, and an error is stored for rethrow.
     */
    private LoginListener createLoginListener(final Activity activity) {
        LoginListener loginListener = new LoginListener() {
            public void onError(Throwable err) {
                synchronized (SkyDriveAccount.this) {
                    loginError = err;
                    connecting = false;
                    SkyDriveAccount.this.notifyAll();
                }
            }

            public void onSuccess(SkyDriveAccount acc) {
                synchronized (SkyDriveAccount.this) {
                    connecting = false;
                    SkyDriveAccount.this.notifyAll();
                }
            }
        };
        return loginListener;
    }

    protected void setName(final String name) {
        this._name = name;
    }

    /**
     * Loads the signed-in profile: the id becomes _userID and the account e-mail becomes the
     * account name, and the refresh token is passed to the auth client.
     */
    class ProfileLoader implements Runnable {
        private final LoginListener callback;
        private final Activity activity;

        public ProfileLoader(final LoginListener cb, Activity activity) {
            this.callback = cb;
            this.activity = activity;
        }

        @Override
        public void run() {
            try {
                JSONObject me = liveClient.get("me").getResult();
                final String id = me.getString("id");

                JSONObject emails = me.getJSONObject("emails");
                String email = emails.getString("account");

                _userID = id;

                setName(email);

                final String refreshToken = liveClient.getSession().getRefreshToken();
                liveAuthClient.r(_userID, refreshToken);

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        callback.onSuccess(SkyDriveAccount.this);
                    }
                });
            } catch (final Throwable e) {
                // Errors are reported on this worker thread, not the UI thread.
                callback.onError(e);
            }
        }
    }

    /**
     * Asks for the item's shared read link, builds the preview url from it and downloads the image
     * with the session token. A non-200 reply throws SkyDriveException prefixed with api.
     */
    public Bitmap getThumbnail(String path, String api) {
        try {
            JSONObject shared_read_link = liveClient.get(String.format(
                    "%s/shared_read_link", path)).getResult();
            String readLink = (String) shared_read_link.get("link");

            String url = String
                    .format("https://apis.live.net/v5.0/skydrive/get_item_preview?type=thumbnail&url=%s",
                            Uri.encode(readLink));

            com.fenlerel.http.HttpConnection conn = com.fenlerel.sugarsync.SugarSyncHttp
                    .openConnection(new URL(url));

            String authToken = liveClient.getSession().getAccessToken();
            // The raw access token is sent as the Authorization value.
            conn.setRequestProperty("Authorization", authToken);
            if (conn.getResponseCode() != 200)
                throw new SkyDriveException(api + ": " + conn.getResponseMessage());
            InputStream is = conn.getInputStream();
            try {
                return BitmapFactory.decodeStream(is);
            } finally {
                is.close();
            }
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    // Rethrows any throwable without having to declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable is thrown as it is; the
        // return type lets callers write throw rethrowUnchecked(e).
        throw (T) thrown;
    }

}
