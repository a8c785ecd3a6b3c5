/*
 * Signs a user into a Google account with OAuth 2.0 for either Drive or Cloud Print and stores the
 * resulting tokens. authorize records the service type and shows a full-screen WebView dialog on
 * the authorization page. AuthWebViewClient reads the authorization code from the title of the
 * approval page, which closes the dialog and starts a background thread. That thread exchanges the
 * code for tokens, fetches the user's profile, finds or creates the matching GoogleAccount in the
 * AccountStore, saves the tokens under keys for the service and reports back on the UI thread.
 * Cancelling the dialog or a page load error reaches onAuthError instead.
 */
package com.fenlerel.gdrive;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.auth.oauth2.GoogleRefreshTokenRequest;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.oauth2.Oauth2;
import com.google.api.services.oauth2.model.Userinfo;
import com.fenlerel.office.R;
import com.fenlerel.office.exceptions.CanceledException;
import com.fenlerel.office.exceptions.NetworkException;
import com.fenlerel.office.onlineDocs.AccountStore;
import com.fenlerel.office.onlineDocs.accounts.GoogleAccount;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Connects to the user's Google account.
 */
public class GoogleAuthenticator {

  /**
   * Selects both the scopes requested and the keys under which the account stores the tokens.
   */
  public static enum GoogleServiceType {
    GDRIVE,
    CLOUD_PRINT;
  }

  public static interface AuthCallback {
    public void onAuthenticated(GoogleAccount account);
    public void onAuthError(Throwable t);
  }

  /**
   * Marker subtype: only a DriveAuthCallback gets a progress dialog during the token exchange.
   */
  public interface DriveAuthCallback extends AuthCallback {
  }

  public interface CloudPrintAuthCallback extends AuthCallback {
  }

  /**
   * Each service's scopes include the email scope, which permits the user info request made after
   * the exchange.
   */
  private final static List<String> DRIVE_SCOPES = Arrays.asList(
      "https://www.googleapis.com/auth/drive",
      "https://www.googleapis.com/auth/userinfo.email");

  private final static List<String> CLOUD_PRINT_SCOPES = Arrays.asList(
      "https://www.googleapis.com/auth/cloudprint",
      "https://www.googleapis.com/auth/userinfo.email");

  private final String clientId =
      "YOUR_CLIENT_ID.apps.googleusercontent.com";

  private ProgressDialog progressDialog;
  private AuthWebDialog authDialog;

  private final Activity activity;
  /**
   * Set by authorize and read later by buildAuthFlow and by the exchange thread, so authorize must
   * run before any other step of a sign-in.
   */
  private GoogleServiceType serviceType;
  private final AuthCallback callback;

  //----------------------------------------------------------------------

  public GoogleAuthenticator(final AuthCallback callback, final Activity activity) {
    this.callback = callback;
    this.activity = activity;
  }

  //----------------------------------------------------------------------

  public void authorize(final GoogleServiceType type) {
    serviceType = type;
    final GoogleAuthorizationCodeFlow flow = buildAuthFlow();
    // The out-of-band redirect makes Google show the code on an approval page instead of sending
    // it to a server; the token request later passes the same redirect, as OAuth requires.
    final String authUrl = flow.newAuthorizationUrl().setRedirectUri("urn:ietf:wg:oauth:2.0:oob").build();

    authDialog = new AuthWebDialog(activity, Uri.parse(authUrl));
    authDialog.show();
  }

  private GoogleAuthorizationCodeFlow buildAuthFlow() {
    final HttpTransport transport = com.google.api.client.a.a.a.bR();
    final GsonFactory jsonFactory = new GsonFactory();

    final GoogleClientSecrets.Details clientBuilder = new GoogleClientSecrets.Details();
    clientBuilder.setClientId(clientId);
    clientBuilder.setClientSecret("");
    clientBuilder.setAuthUri("https://accounts.google.com/o/oauth2/auth");
    clientBuilder.setTokenUri("https://accounts.google.com/o/oauth2/token");

    final GoogleClientSecrets secrets = new GoogleClientSecrets();
    secrets.a(clientBuilder);

    final List<String> scopes;
    // Picks the scope list for the service chosen in authorize, so serviceType must already be set
    // when this runs.
    switch (serviceType) {
      case GDRIVE:
        scopes = DRIVE_SCOPES;
        break;
      case CLOUD_PRINT:
        scopes = CLOUD_PRINT_SCOPES;
        break;
      default:
        scopes = null;
    }
    final GoogleAuthorizationCodeFlow.Builder authFlowBuilder =
        new GoogleAuthorizationCodeFlow.Builder(transport, jsonFactory, secrets, scopes);
    // Offline access asks for a refresh token, and forcing the approval prompt makes Google issue
    // one again even for a user who has already consented.
    authFlowBuilder.setAccessType("offline");
    authFlowBuilder.setApprovalPrompt("force");
    return authFlowBuilder.build();
  }

  private void startTokenExchange(final String authCode)  {
    // Only a Drive sign-in creates a progress dialog here; the final dismissal checks for null, so
    // Cloud Print sign-ins work without one.
    if (callback instanceof GoogleAuthenticator.DriveAuthCallback) {
      progressDialog = new ProgressDialog(this.activity);
      progressDialog.setIndeterminate(true);
      progressDialog.setMessage(this.activity.getString(R.string.progress_message));
      progressDialog.show();
    }

    // The network calls run off the UI thread, and every callback and dialog change is posted back
    // with runOnUiThread.
    Thread exchangeThread = new Thread(new Runnable() {
      public void run() {
        try {
          final Credential tokenResponse = exchangeAuthCode(authCode);
          final Userinfo credential = fetchCredential(tokenResponse);

          final GoogleAccount newAccount = new GoogleAccount(credential.er());

          final String accesToken = tokenResponse.getAccessToken();
          final String refreshToken = tokenResponse.getRefreshToken();

          final AccountStore accountStore = new AccountStore(activity, ".accountSettings");
          // indexOf relies on GoogleAccount equality to find an account already stored for this
          // user; when one is found, that stored instance receives the new tokens.
          final int ind = accountStore.getAccounts().indexOf(newAccount);
          final GoogleAccount account;
          if (ind == -1) {
            //add new account
            account = new GoogleAccount(credential.er());
          } else {
            //update old account
            account = (GoogleAccount) accountStore.getAccounts().get(ind);
          }
          // Each service keeps its own pair of access and refresh tokens, so a sign-in writes only
          // the keys of the chosen service.
          switch (serviceType) {
            case GDRIVE:
              account.putToken("gdriveToken", accesToken);
              account.putToken("gdriveRefreshToken", refreshToken);
              break;
            case CLOUD_PRINT:
              account.putToken("cloudPrint", accesToken);
              account.putToken("cloudPrintRefreshToken", refreshToken);
              break;
          }

          // An account already in the store is refreshed rather than added a second time, and the
          // store is saved once after either branch.
          if (accountStore.hasAccount(account)) {
            accountStore.refreshAccount(account);
          } else {
            accountStore.addAccount(account);
          }
          accountStore.save();

          activity.runOnUiThread(new Runnable() {
            public void run() {
              callback.onAuthenticated(account);
            }
          });
        } catch (final IOException exc) {
          // Delivered on the UI thread. Only IOException is reported here.
          activity.runOnUiThread(new Runnable() {
            public void run() {
              callback.onAuthError(exc);
            }
          });
        } finally {
          // Posted after the success or error callback, so the progress dialog closes after that
          // callback has been queued, whichever way the exchange ended.
          activity.runOnUiThread(new Runnable() {
            public void run() {
              if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
              }
            }
          });
        }
      }
    });

    exchangeThread.start();
  }

  private Credential exchangeAuthCode(String authCode) throws IOException {
    GoogleAuthorizationCodeFlow flow = buildAuthFlow();
    GoogleAuthorizationCodeTokenRequest tokenRequest = flow.newTokenRequest(authCode);
    tokenRequest.setRedirectUri("urn:ietf:wg:oauth:2.0:oob");
    // Executes the token request and wraps the response in a Credential that carries the access
    // and refresh tokens.
    return flow.createAndStoreCredential(tokenRequest.execute(), null);
  }

  private Userinfo fetchCredential(Credential tokenResponse)
      throws IOException {
    // The Credential authorizes this user info request, which identifies whose account receives
    // the tokens.
    Oauth2 joauthCredential = new Oauth2(com.google.api.client.a.a.a.bR(),
        new GsonFactory(), tokenResponse);
    Userinfo credential = joauthCredential.userinfo().get().execute();
    return credential;
  }

  private void onAuthCodeReceived(String authCode) {
    if (authDialog != null && authDialog.isShowing()) {
      authDialog.dismiss();
    }
    startTokenExchange(authCode);
  }

  //------------------------------------------------------------

  public static String refreshAccessToken(String refreshToken) throws IOException {
    // Exchanges a stored refresh token for a new access token without any user interaction; a
    // failed request throws IOException.
    GoogleRefreshTokenRequest flow = new GoogleRefreshTokenRequest(com.google.api.client.a.a.a
        .bR(), new GsonFactory(),
        refreshToken, "YOUR_CLIENT_ID.apps.googleusercontent.com", "");
    return flow.execute().getAccessToken();
  }

  //------------------------------------------------------------

  private class AuthWebViewClient extends WebViewClient {

    @Override
    public void onPageFinished(WebView view, String url) {
      // Only a page whose last path segment is "approval" is inspected; other pages, such as the
      // sign-in form, are ignored.
      String path = Uri.parse(url).getLastPathSegment();
      if (path != null &&
          path.equalsIgnoreCase("approval")) {
        String title = view.getTitle();
        String authCode = null;
        // The code is everything after "code=" in the page title, so a title "Success code=XYZ"
        // yields "XYZ"; a title without "code=" leaves the dialog open.
        int index = title.indexOf("code=");
        if (index >= 0) {
          authCode = title.substring(index + "code=".length());
        }
        if (authCode != null) {
          onAuthCodeReceived(authCode);
        }
      }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      // A load error closes the dialog and is reported as a NetworkException wrapping an
      // IOException that carries the WebView's description.
      if (authDialog != null && authDialog.isShowing()) {
        authDialog.dismiss();
      }
      IOException ioe = new IOException(description);
      NetworkException nw = new NetworkException(ioe);
      callback.onAuthError(nw);
    }
  }

  //------------------------------------------------------------

  private class AuthWebDialog extends Dialog
      implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {

    private WebView webView;
    private final Uri authUri;

    public AuthWebDialog(Context context, Uri authUri) {
      // The full-screen theme gives the whole screen to the sign-in page.
      super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
      this.authUri = authUri;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setOnCancelListener(this);
      setOnDismissListener(this);

      webView = new WebView(this.getContext());
      webView.setWebViewClient(new AuthWebViewClient());
      webView.loadUrl(authUri.toString());
      webView.setVisibility(View.VISIBLE);
      webView.getSettings().setJavaScriptEnabled(true);
      setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
          ViewGroup.LayoutParams.FILL_PARENT));
    }

    /**
     * A back press or other cancel reports a CanceledException; the dismiss that follows a
     * received code does not call this.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
      //noinspection ThrowableInstanceNeverThrown
      callback.onAuthError(new CanceledException());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
      if (dialog.equals(this)) {
        // clear the session cookies of the login page
        CookieSyncManager.createInstance(this.getContext());
        CookieManager cookieManager = CookieManager.getInstance();

        cookieManager.removeSessionCookie();
      }
    }
  }

}
