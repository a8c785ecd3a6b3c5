/*
 * Talks to the cloud print service for one Google account: printer search and lookup, job
 * submission, job listing and job deletion. connect must run first to fill _authToken, using a
 * stored access token, else one fetched from a stored refresh token, else a blocking interactive
 * authorization; create picks a Play services subclass when that is available. Each request method
 * builds a fresh CloudPrintClient2 through newRequest, which also becomes the target of
 * cancelRequests, posts to serverUrl with the token and turns the JSON reply into model objects,
 * mapping JSON errors to GCloudPrintException. Authorization results arrive through the
 * AuthListener callbacks, which wake the thread waiting in authenticate.
 */
package com.fenlerel.gcp;

import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.auth.oauth2.TokenResponseException;
import com.fenlerel.gcp.model.impl.Capability;
import com.fenlerel.gcp.model.impl.PrintJob;
import com.fenlerel.gcp.model.impl.Printer;
import com.fenlerel.gdrive.GoogleAuthenticator;
import com.fenlerel.office.exceptions.CanceledException;
import com.fenlerel.office.onlineDocs.auth.AuthListener;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;
import com.fenlerel.office.onlineDocs.accounts.GoogleAccount;
import com.fenlerel.office.filesList.LocalFileItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudPrintClient implements AuthListener {

    /**
     * Sent with every request; null until connect obtains a token and again after clearToken.
     */
    protected String _authToken;
    protected BaseAccount _account = null;
    private AccountManagerFuture<Bundle> authFuture;
    /**
     * Written by onAuthError on another thread and checked by authenticate after it wakes.
     */
    private Throwable authError = null;
    /**
     * Only the latest request from newRequest; cancelRequests reaches that one and no earlier
     * ones.
     */
    private CancelListener cancelListener;
    protected Activity activity;

    protected CloudPrintClient(Activity activity) {
        this.activity = activity;
    }

    protected CloudPrintClient(Activity activity, BaseAccount account) {
        this(activity);
        _account = account;
    }

    public static CloudPrintClient create(Activity activity, BaseAccount account) {
        // If the check returns ConnectionResult.SUCCESS the Play services subclass is used; any
        // other code, such as a missing or outdated services package, falls back to this class.
        int gPlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (gPlayServicesAvailable == ConnectionResult.SUCCESS)
            return new PlayServicesCloudPrintClient(activity, account);
        else
            return new CloudPrintClient(activity, account);
    }

    public void connect() throws IOException {
        // Tokens live on the account under the keys "cloudPrint" and "cloudPrintRefreshToken"; an
        // account that is not a GoogleAccount fails here with ClassCastException.
        _authToken = ((GoogleAccount)_account).getToken("cloudPrint");

        if (_authToken == null) {
            String refreshToken = ((GoogleAccount)_account).getToken("cloudPrintRefreshToken");
            if (refreshToken != null) {
                try {
                    // The fresh access token is stored back on the account under "cloudPrint", so
                    // the next connect finds it without refreshing.
                    String accessToken = GoogleAuthenticator.fetchAccessToken(refreshToken);
                    ((GoogleAccount)_account).setToken("cloudPrint", accessToken);
                    _authToken = accessToken;
                } catch (TokenResponseException e) {
                    // Failing that, try to authorize again
                    authenticate();
                    _authToken = ((GoogleAccount)_account).getToken("cloudPrint");
                }
            } else {
                authenticate();
                // The token is read from _account after authenticate, and onAccountAuthorized may
                // have replaced _account with the authorized one.
                _authToken = ((GoogleAccount)_account).getToken("cloudPrint");
            }
        }

    }

    /**
     * Synchronized like newRequest, so a cancel cannot run halfway through swapping in a new
     * request.
     */
    public synchronized void cancelRequests() {
        if (cancelListener != null)
            cancelListener.cancel();

        if (authFuture != null)
            authFuture.cancel(true);
    }

    /**
     * Clears both the stored and the in-memory token, so the next connect goes to the refresh
     * token or to interactive authorization.
     */
    public void clearToken() {

        ((GoogleAccount)_account).setToken("cloudPrint", null);
        _authToken = null;
    }

    private void setCancelListener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    /**
     * The cloud print base URL; the system property "com.fenlerel.gcp.serverUrl" points it at another
     * server (e.g. a local one).
     */
    private static String serverUrl() {
        return System.getProperty("com.fenlerel.gcp.serverUrl", "https://www.google.com/cloudprint/");
    }

    private synchronized CloudPrintClient2 newRequest() {
        // System accounts send "GoogleLogin auth=" before the token; other accounts send "OAuth ".
        String authPrefix = (_account.isSystemAccount()) ? "GoogleLogin auth=" : "OAuth ";
        CloudPrintClient2 client2 = new CloudPrintClient2(authPrefix);
        // Each new request replaces the previous cancel target.
        setCancelListener(client2);
        return client2;
    }

    public Printer[] searchPrinters(String query) throws IOException {
        Map<String,String> args = null;
        // A null query sends no arguments at all; otherwise the query goes in the "q" argument.
        if (query != null) {
            args = new HashMap<String,String>();
            args.put("q", query);
        }

        JSONObject json = newRequest().postJson(serverUrl(), "search", _authToken, args);
        if (json == null)
            throw new GCloudPrintException();

        try {
            JSONArray printersJson = json.getJSONArray("printers");
            final int len = printersJson.length();
            // Printers keep the server's order, and each is tied to _account, which
            // CloudPrints.submitPrintJob later uses to run jobs on that printer.
            Printer[] printers = new Printer[len];
            for (int i = 0; i < len; i++) {
                JSONObject printerJson = printersJson.getJSONObject(i);
                Printer p = new Printer();
                p.parseJson(printerJson);
                p.setAccount(_account);

                printers[i] = p;
            }

            return printers;
        } catch (JSONException e) {
            throw new GCloudPrintException();
        }
    }

    public Printer getPrinter(String printerID) throws IOException {
        JSONObject json = newRequest().postJson(serverUrl(), "printer?printerid=" + printerID, _authToken, null);
        if (json == null)
            throw new GCloudPrintException();

        try {
            JSONArray printersJson = json.getJSONArray("printers");
            // Only the first entry of "printers" is read; an empty array throws JSONException and
            // so GCloudPrintException.
            JSONObject printerJson = printersJson.getJSONObject(0);
            Printer printer = new Printer();
            printer.parseJson(printerJson);
            return printer;
        } catch (JSONException e) {
            throw new GCloudPrintException();
        }
    }

    public boolean submitJob(Printer printer, Uri uri, String title, String mimeType) throws IOException {

        CloudPrintClient2 request = newRequest();

        Map<String, Object> args = new HashMap<String, Object>();
        args.put("title", title);
        // Without a mimeType the type is derived from the title's path, so the title's extension
        // decides it.
        args.put("contentType", (mimeType != null) ? mimeType : LocalFileItem.getMimeTypeForPath(title));
        // content URIs are opened as a stream through the content resolver; every other scheme is
        // taken as a local file path.
        if ("content".equals(uri.getScheme()))
            args.put("content", activity.getContentResolver().openInputStream(uri));
        else
            args.put("content", new File(uri.getPath()));

        List<PrinterItem> items = printer.getItems();
        if (items != null) {
            JSONArray dArray = new JSONArray();
            for (PrinterItem item : items) {

                // Each item is cast to Capability and serialized in the printer's capability
                // format; an item of another type throws ClassCastException.
                Capability c = (Capability)item;
                JSONObject jo = c.toJson(printer.getCapabilityFormat());
                dArray.put(jo);

            }
            JSONObject preferences = new JSONObject();
            try {
                preferences.put("capabilities", dArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Sent as a JSON string of the form {"capabilities":[...]}; if no items exist, no
            // capabilities argument is sent.
            args.put("capabilities", preferences.toString());
        }

        // Posted as multipart because the content argument is a stream or a file.
        JSONObject json = request.postMultipart(serverUrl(), "submit?printerid=" + printer.getId(), _authToken, args);

        try {
            // Returns the server's "success" flag; a reply without it becomes
            // GCloudPrintException.
            return json.getBoolean("success");
        } catch (JSONException e) {
            throw new GCloudPrintException();
        }
    }

    /**
     * The jobs of the printer, newest first as the server lists them.
     */
    public List<PrintJob> fetchJobs(String printerID) throws IOException {
        JSONObject json = newRequest().postJson(serverUrl(), "jobs?printerid=" + printerID, _authToken, null);

        try {
            JSONArray jobsJson = json.getJSONArray("jobs");
            List<PrintJob> jobs = new ArrayList<PrintJob>();
            for (int i = 0; i < jobsJson.length(); i++) {
                PrintJob job = new PrintJob();
                job.parseJson(jobsJson.getJSONObject(i));
                jobs.add(job);
            }
            return jobs;
        } catch (JSONException e) {
            throw new GCloudPrintException();
        }
    }

    public boolean deleteJob(String jobID) throws IOException {
        // Returns the server's "success" flag, with a missing or malformed flag mapped to
        // GCloudPrintException.
        JSONObject json = newRequest().postJson(serverUrl(), "deletejob?jobid=" + jobID, _authToken, null);

        try {
            return json.getBoolean("success");
        } catch (JSONException e) {
            throw new GCloudPrintException();
        }
    }

    /**
     * Authorization is started on the UI thread, and this thread then waits until onAuthError or
     * onAccountAuthorized calls notifyAll. Only CanceledException and IOException are rethrown; other
     * errors return normally.
     */
    private void authenticate() throws IOException {
        // Ask for a new token
        final GoogleAuthenticator authenticator = new GoogleAuthenticator(this, activity);
        // The UI task is posted while this monitor is held, and the callbacks need the same
        // monitor to call notifyAll, so their wake-up cannot slip in before wait() has released
        // it.
        synchronized (this) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    authenticator.authorize(GoogleAuthenticator.GoogleServiceType.CLOUD_PRINT);
                }
            });
            // waiting for account
            try {
                // An interrupt ends the wait quietly and falls through to the authError check.
                wait();
            } catch (InterruptedException ingore) {
            }
        }

        if (authError != null) {
            if (authError instanceof CanceledException)
                throw (CanceledException)authError;
            else if (authError instanceof IOException)
                throw (IOException)authError;
        }
    }
    
    @Override
    public void onAuthError(Throwable t) {
        authError = t;
        synchronized (this) {
            notifyAll();
        }
    }

    @Override
    public void onAccountAuthorized(BaseAccount account) {
        // The authorized account replaces _account, so connect reads the new token from it.
        _account = account;
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Implemented by the request object from newRequest, which is passed to setCancelListener.
     */
    interface CancelListener {
        void cancel();
    }
}
