/*
 * Runs an OAuth 2.0 sign-in for Google Drive or Cloud Print in a full-screen WebView dialog and
 * saves the resulting tokens on a Google account in the local account store. authorize records the
 * service type and opens the consent page; AuthWebViewClient watches for the "approval" page,
 * takes the code from its title and passes it to onAuthCodeReceived. That closes the dialog and
 * starts a worker thread that trades the code for tokens, reads the user's email, updates the
 * store and posts the result to the listener on the UI thread. serviceType is shared state that
 * selects both the scopes and the token names, so it must be set before createOAuthFlow runs.
 * fetchAccessToken separately obtains a fresh access token without any dialog.
 */
package com.fenlerel.gdrive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.auth.oauth2.GoogleRefreshTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.oauth2.Oauth2;
import com.fenlerel.AdSettings;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.exceptions.CanceledException;
import com.fenlerel.office.exceptions.NetworkException;
import com.fenlerel.office.onlineDocs.AccountStore;
import com.fenlerel.office.onlineDocs.accounts.GoogleAccount;
import com.fenlerel.office.onlineDocs.auth.AuthListener;
import com.fenlerel.office.onlineDocs.auth.ProgressAuthListener;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class GoogleAuthenticator {

    /**
     * Selects the scope list in createOAuthFlow and the token names written to the account.
     */
    public enum GoogleServiceType {
        GDRIVE,
        CLOUD_PRINT
    }

    /**
     * Both scope lists include the email scope so fetchUserInfo can read the address used to
     * identify the account.
     */
    private static final List<String> driveScopes = Arrays.asList("https://www.googleapis.com/auth/drive",
            "https://www.googleapis.com/auth/userinfo.email");

    private static final List<String> cloudPrintScopes = Arrays.asList("https://www.googleapis.com/auth/cloudprint",
            "https://www.googleapis.com/auth/userinfo.email");

    /**
     * Chosen once per instance from AdSettings; fetchAccessToken repeats the same choice, so
     * tokens are refreshed with the same client id that obtained them.
     */
    private final String clientId = AdSettings.useAlternateClientId() ? "YOUR_ALTERNATE_CLIENT_ID.apps.googleusercontent.com" :
                                                        "YOUR_CLIENT_ID.apps.googleusercontent.com";

    private final Activity activity;
    private final AuthListener listener;
    /**
     * Null until authorize runs; switching on a null enum in createOAuthFlow would throw
     * NullPointerException.
     */
    private GoogleServiceType serviceType;
    /**
     * Both dialogs are kept in fields so later callbacks, on other code paths, can check and
     * dismiss them.
     */
    private WebAuthDialog authDialog;
    private ProgressDialog progressDialog;


    /**
     * The Google sign-in endpoints (auth, token); the setting com.fenlerel.gdrive.oauthUrl points
     * them at another server.
     */
    static String getOAuthUrl() {
        return System.getProperty("com.fenlerel.gdrive.oauthUrl", "https://accounts.google.com/o/oauth2/");
    }

    /**
     * The root of the Google APIs (Drive, user info); the setting com.fenlerel.gdrive.apiUrl points
     * it at another server.
     */
    static String getApiUrl() {
        return System.getProperty("com.fenlerel.gdrive.apiUrl", "https://www.googleapis.com/");
    }

    public GoogleAuthenticator(AuthListener listener, Activity act) {
        this.listener = listener;
        activity = act;
    }

    /**
     * A new flow is built on every call, once in authorize and again in exchangeCode, so both must
     * see the same serviceType to request the same scopes.
     */
    private GoogleAuthorizationCodeFlow createOAuthFlow() {
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        GsonFactory jsonFactory = new GsonFactory();
        String clientSecret = "";
        GoogleClientSecrets clientSecrets = new GoogleClientSecrets();
        GoogleClientSecrets.Details details = new GoogleClientSecrets.Details();
        details.setClientId(clientId);
        details.setClientSecret(clientSecret);
        details.setAuthUri("https://accounts.google.com/o/oauth2/auth");
        //tokenUri
        details.setTokenUri("https://accounts.google.com/o/oauth2/token");
        clientSecrets.setInstalled(details);

        List<String> scopes = null;
        // There is no default branch; with only two enum values every case assigns scopes.
        switch (serviceType) {
            case GDRIVE:
                scopes = driveScopes;
                break;
            case CLOUD_PRINT:
                scopes = cloudPrintScopes;
                break;
        }

        // Offline access asks the server for a refresh token and the forced approval prompt shows
        // the consent page each time; the endpoints used are the getOAuthUrl ones, so with no
        // property set they become .../o/oauth2/auth and .../o/oauth2/token, and any property
        // value needs a trailing slash.
        return new GoogleAuthorizationCodeFlow.Builder(transport, jsonFactory, clientSecrets, scopes).setAccessType("offline").setApprovalPrompt("force")
                .setAuthorizationServerEncodedUrl(getOAuthUrl() + "auth").setTokenServerUrl(new GenericUrl(getOAuthUrl() + "token")).build();
    }

    private Credential exchangeCode(String authCode) throws IOException {
        GoogleAuthorizationCodeFlow flow = createOAuthFlow();
        // The redirect URI must match the one used to build the authorization URL in authorize, or
        // the token server rejects the exchange.
        return flow.createAndStoreCredential(flow.newTokenRequest(authCode).setRedirectUri("urn:ietf:wg:oauth:2.0:oob").execute(), null);
    }

    private com.google.api.services.oauth2.model.Userinfo fetchUserInfo(Credential ro) throws IOException {
        Oauth2 builder = new Oauth2.Builder(
                AndroidHttp.newCompatibleTransport(),
                new GsonFactory(),
                ro).setRootUrl(getApiUrl()).build();

        // This is a blocking network call, which is why it only runs on the worker thread.
        return builder.userinfo().get().execute();
    }

    /**
     * Must be called on the UI thread, since it creates and shows a dialog.
     */
    public void authorize(GoogleServiceType serviceType) {
        this.serviceType = serviceType;
        String url = createOAuthFlow().newAuthorizationUrl().setRedirectUri("urn:ietf:wg:oauth:2.0:oob").build();
        authDialog = new WebAuthDialog(activity, Uri.parse(url));
        authDialog.show();
    }

    private void onAuthCodeReceived(String authCode) {
        // The dialog may already be closed, so it is dismissed only if still showing.
        if (this.authDialog != null && this.authDialog.isShowing()) {
            this.authDialog.dismiss();
        }
        exchangeAndStoreAccount(authCode);
    }

    private void exchangeAndStoreAccount(final String authCode) {
        // The progress dialog is shown only for listeners of this subtype; otherwise
        // progressDialog stays null and the finally block skips it.
        if (listener instanceof ProgressAuthListener) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(activity.getString(AppResources.StringIds.common_accountprogress_message));
            progressDialog.show();
        }

        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Credential response = exchangeCode(authCode);

                    com.google.api.services.oauth2.model.Userinfo userInfo = fetchUserInfo(response);
                    GoogleAccount account = new GoogleAccount(userInfo.getEmail());

                    final String accessToken = response.getAccessToken();
                    final String refreshToken = response.getRefreshToken();

                    AccountStore accountStore = new AccountStore(activity, ".accountSettings");
                    GoogleAccount gaccount = null;
                    // The lookup relies on GoogleAccount equality to find an existing entry for
                    // the same email; if one is found, the stored instance gets the new tokens
                    // instead of a fresh object.
                    int accountIndex = accountStore.getAccounts().indexOf(account);
                    if (accountIndex == -1) {
                        gaccount = new GoogleAccount(userInfo.getEmail());
                    } else {
                        gaccount = (GoogleAccount)accountStore.getAccounts().get(accountIndex);
                    }

                    // Each service writes its own pair of token names, so signing in for one
                    // service leaves the other service's tokens on a reused account untouched.
                    switch (serviceType) {
                        case GDRIVE:
                            gaccount.setToken("gdriveToken", accessToken);
                            gaccount.setToken("gdriveRefreshToken", refreshToken);
                            break;
                        case CLOUD_PRINT:
                            gaccount.setToken("cloudPrint", accessToken);
                            gaccount.setToken("cloudPrintRefreshToken", refreshToken);
                            break;
                    }
                    
                    // Either way the account ends up last in the store's list.
                    if (accountStore.hasAccount(gaccount))
                        accountStore.moveAccountToEnd(gaccount);
                    else
                        accountStore.addAccount(gaccount);

                    accountStore.save();

                    final GoogleAccount finalAccount = gaccount;
                    // The success callback is posted before the finally block posts the dismissal,
                    // so the listener runs while the progress dialog is still up.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            listener.onAccountAuthorized(finalAccount);
                        }
                    });

                } catch (final IOException e) {
                    // Only IOException is reported, and this callback is posted to the UI thread,
                    // like the success callback.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            listener.onAuthError(e);
                        }
                    });
                } finally {
                    // Runs after both success and IOException, so the progress dialog is closed in
                    // either case.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    });
                }
            }
        })).start();
    }

    /**
     * redirectUri holds the URL the dialog loads first, which authorize passes in as the consent
     * page.
     */
    private class WebAuthDialog extends Dialog implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
        private WebView webView;
        private final Uri redirectUri;

        public WebAuthDialog(Context context, Uri redirect) {
            super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            redirectUri = redirect;
        }

        @Override
        @SuppressLint("SetJavaScriptEnabled")
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setOnCancelListener(this);
            setOnDismissListener(this);

            // The WebView is built in onCreate, so it exists only after show has been called.
            webView = new WebView(this.getContext());
            WebViewClient webClient = new AuthWebViewClient();
            webView.setWebViewClient(webClient);
            webView.loadUrl(redirectUri.toString());

            webView.setVisibility(View.VISIBLE);
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            setContentView(webView, params);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Fires when the user cancels the dialog, for example with the back key; a
            // programmatic dismiss does not trigger it, so a successful sign-in is not reported as
            // cancelled.
            listener.onAuthError(new CanceledException());
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Clearing session cookies on close means the next sign-in does not reuse the previous
            // browser session; CookieSyncManager.createInstance is needed before CookieManager on
            // older Android versions.
            if (dialog.equals(this)){
                CookieSyncManager.createInstance(this.getContext());
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeSessionCookie();
            }
        }
    }

    private class AuthWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, final String url) {

            Uri uri = Uri.parse(url);
            // For a URL ending in /approval, the last path segment is "approval"; every other page
            // is ignored.
            String path = uri.getLastPathSegment();
            if (path != null && path.equalsIgnoreCase("approval")) {
                String approval = view.getTitle();
                // Everything after the first "code=" in the title is taken, so a title "Success
                // code=XYZ" yields "XYZ".
                String prefix = "code=";
                int i = approval.indexOf(prefix);
                String code = null;
                if (i >= 0) {
                    code = approval.substring(i + prefix.length());
                }

                // A title without "code=" is ignored and the dialog stays open.
                if (code != null) {
                    GoogleAuthenticator.this.onAuthCodeReceived(code);
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Dismissing here does not fire onCancel, so the listener receives only this
            // NetworkException.
            if (authDialog != null && authDialog.isShowing()) {
                authDialog.dismiss();
            }

            Throwable cause = new IOException(description);
            listener.onAuthError(new NetworkException(cause));
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The SSL failure is not bypassed: the load is cancelled and reported through the same
            // path as a network error.
            view.clearSslPreferences();
            handler.cancel();
            onReceivedError(view, error.getPrimaryError(), error.toString(), error.getUrl());
        }
    }

    /**
     * Sends authCode to the token endpoint as a refresh token and returns the new access token; it
     * is static and needs no dialog or serviceType.
     */
    public static String fetchAccessToken(String authCode) throws IOException {
        GoogleRefreshTokenRequest request = new GoogleRefreshTokenRequest(
                AndroidHttp.newCompatibleTransport(),
                new GsonFactory(),
                authCode,
                AdSettings.useAlternateClientId() ? "YOUR_ALTERNATE_CLIENT_ID.apps.googleusercontent.com" : "YOUR_CLIENT_ID.apps.googleusercontent.com",
                "");
        // Uses the same getOAuthUrl-based token endpoint as the sign-in flow.
        request.setTokenServerUrl(new GenericUrl(getOAuthUrl() + "token"));
        GoogleTokenResponse response = request.execute();
        return response.getAccessToken();
    }
}
