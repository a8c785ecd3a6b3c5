package com.fenlerel.office;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.AbsListView;

import com.fenlerel.ActivityClasses;
import com.fenlerel.office.onlineDocs.AccountStore;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Google Drive from the file browser's Remote files, on a local stand-in of Google's sign-in and
 * Drive v2 (the settings com.fenlerel.gdrive.oauthUrl and .apiUrl point the code at it): the cloud
 * entry adds an account through the code's own sign-in page (A1), the account's rows open My Drive
 * (A3), a tap on a PDF opens it in the PDF viewer (A4), a file is deleted from its long-press menu,
 * and an expired token is renewed while a revoked one sends the user back to the sign-in page (A6).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GoogleDriveAccountTest.PageLoadingWebView.class)
public class GoogleDriveAccountTest {
    private HttpServer server;
    private String base;
    private byte[] pdf;
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    private volatile boolean approve = true;
    private volatile boolean refreshRevoked;
    private final List<String> expired = new CopyOnWriteArrayList<String>();

    /**
     * The web engine's part under Robolectric: a page load fetches the page (following redirects),
     * keeps its title and reports the finished page to the WebView's client.
     */
    @Implements(WebView.class)
    public static class PageLoadingWebView extends ShadowWebView {
        @RealObject WebView view;
        private volatile String title;

        @Implementation
        protected void loadUrl(final String url) {
            super.loadUrl(url);
            new Thread() {
                public void run() {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        String page = read(connection.getInputStream());
                        final String finalUrl = connection.getURL().toString();
                        Matcher m = Pattern.compile("<title>(.*)</title>").matcher(page);
                        title = m.find() ? m.group(1) : "";
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                getWebViewClient().onPageFinished(view, finalUrl);
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }

        @Implementation
        protected String getTitle() {
            return title;
        }
    }

    @Before
    public void setUp() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(bytes);
        }
        pdf = bytes.toByteArray();
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        System.setProperty("com.fenlerel.gdrive.oauthUrl", base + "/o/oauth2/");
        System.setProperty("com.fenlerel.gdrive.apiUrl", base + "/");
    }

    @After
    public void tearDown() {
        System.clearProperty("com.fenlerel.gdrive.oauthUrl");
        System.clearProperty("com.fenlerel.gdrive.apiUrl");
        server.stop(0);
    }

    /** The stand-in of Google's sign-in, user info and Drive v2. */
    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = URLDecoder.decode(read(exchange.getRequestBody()), "UTF-8");
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        requests.add(exchange.getRequestMethod() + " " + path + " " + auth + " "
                + (query != null ? URLDecoder.decode(query, "UTF-8") : "") + body);
        int status = 200;
        String reply;
        if (path.equals("/o/oauth2/auth")) {
            // the user approves at once: the page redirects to the approval page carrying the code
            exchange.getResponseHeaders().add("Location", base + "/o/oauth2/approval");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        } else if (path.equals("/o/oauth2/approval")) {
            reply = "<html><head><title>" + (approve ? "Success code=CODE1" : "Denied error=access_denied")
                    + "</title></head></html>";
        } else if (path.equals("/o/oauth2/token") && body.contains("grant_type=authorization_code") && body.contains("code=CODE1")) {
            reply = "{\"access_token\":\"ACCESS1\",\"refresh_token\":\"REFRESH1\",\"expires_in\":3600,\"token_type\":\"Bearer\"}";
        } else if (path.equals("/o/oauth2/token") && body.contains("refresh_token=REFRESH1") && !refreshRevoked) {
            reply = "{\"access_token\":\"ACCESS2\",\"expires_in\":3600,\"token_type\":\"Bearer\"}";
        } else if (path.equals("/o/oauth2/token")) {
            status = 400;
            reply = "{\"error\":\"invalid_grant\"}";
        } else if (auth == null || expired.contains(auth.substring(auth.indexOf(' ') + 1))) {
            status = 401;
            reply = "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}";
        } else if (path.equals("/oauth2/v2/userinfo")) {
            reply = "{\"id\":\"7\",\"email\":\"drive@example.com\"}";
        } else if (path.equals("/drive/v2/files") && URLDecoder.decode(query, "UTF-8").contains("'root' in parents")) {
            reply = "{\"items\":[{\"id\":\"F1\",\"title\":\"Docs\",\"mimeType\":\"application/vnd.google-apps.folder\",\"editable\":true,"
                    + "\"modifiedDate\":\"2026-12-01T10:00:00.000Z\"},{\"id\":\"F2\",\"title\":\"slides.pdf\",\"mimeType\":\"application/pdf\","
                    + "\"fileSize\":\"" + pdf.length + "\",\"downloadUrl\":\"" + base + "/download/F2\",\"editable\":true,"
                    + "\"modifiedDate\":\"2026-12-01T10:00:00.000Z\"}]}";
        } else if (path.equals("/drive/v2/files/F2") && exchange.getRequestMethod().equals("DELETE")) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        } else if (path.equals("/download/F2")) {
            exchange.sendResponseHeaders(200, pdf.length);
            exchange.getResponseBody().write(pdf);
            exchange.close();
            return;
        } else {
            status = 404;
            reply = "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}";
        }
        byte[] bytes = reply.getBytes("UTF-8");
        exchange.getResponseHeaders().add("Content-Type", path.equals("/o/oauth2/approval") ? "text/html" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static ArrayList<BaseAccount> accounts(FileBrowser browser) {
        return new AccountStore(browser, ".accountSettings").getAccounts();
    }

    /**
     * Opens Remote files from the side menu, taps its cloud entry and picks Google Drive; the
     * sign-in page approves. Gives the browser showing Remote files with the account's row.
     */
    private FileBrowser signIn() throws Exception {
        final FileBrowser browser = BrowserTestSupport.start(new Intent(Intent.ACTION_MAIN));
        BrowserTestSupport.sideMenu(browser, "Remote files");
        BrowserTestSupport.click(browser, "Cloud storage");
        ShadowDialog.getLatestDialog().findViewById(R.id.first_action_button).performClick();
        idleUntil(() -> names(browser).contains("drive@example.com"));
        return browser;
    }

    private static List<String> names(FileBrowser browser) {
        return BrowserTestSupport.names(browser);
    }

    /** Taps the account's row, then My Drive: the browser lists the Drive's root folder. */
    private FileBrowser myDrive() throws Exception {
        FileBrowser browser = signIn();
        BrowserTestSupport.click(browser, "drive@example.com");
        assertEquals("[My Drive, Shared with me]", names(browser).toString());
        BrowserTestSupport.click(browser, "My Drive");
        return browser;
    }

    @Test
    public void aDriveAccountIsAddedAndAFolderListed() throws Exception {
        FileBrowser browser = myDrive();
        assertEquals("account://com.google/drive%40example.com/", accounts(browser).get(0).toString());
        assertTrue(requests.toString(), requests.get(0).startsWith("GET /o/oauth2/auth null "));
        assertTrue(requests.toString(), requests.get(0).contains("redirect_uri=urn:ietf:wg:oauth:2.0:oob"));
        assertTrue(requests.toString(), requests.get(2).startsWith("POST /o/oauth2/token null"));
        assertTrue(requests.toString(), requests.get(3).startsWith("GET /oauth2/v2/userinfo Bearer ACCESS1"));

        assertEquals("[Docs, slides.pdf]", names(browser).toString());
        assertEquals(pdf.length, browser.itemArray[1].file.getFileSize());
        String listing = requests.get(requests.size() - 1);
        assertTrue(listing, listing.startsWith("GET /drive/v2/files Bearer ACCESS1 "));
        assertTrue(listing, listing.contains("q='root' in parents and trashed=false"));
    }

    /** A tap on the PDF's row downloads it and starts the viewer, which shows its page. */
    @Test
    public void aRemotePdfIsOpenedInThePdfViewer() throws Exception {
        FileBrowser browser = myDrive();
        BrowserTestSupport.click(browser, "slides.pdf");
        Intent view = null;
        for (int i = 0; i < 500 && (view = shadowOf(browser).getNextStartedActivity()) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        File cached = new File(view.getData().getPath());
        assertArrayEquals(pdf, java.nio.file.Files.readAllBytes(cached.toPath()));
        assertEquals(ActivityClasses.getActivityClass(3).getName(), view.getComponent().getClassName());

        // the viewer the program starts for it opens the downloaded document and shows its pages
        Robolectric.buildActivity(ActivityClasses.getActivityClass(3).asSubclass(android.app.Activity.class), view).setup();
        Intent next = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.fenlerel.office.pdf.PdfViewerV2", next.getComponent().getClassName());
        assertEquals(Uri.fromFile(cached), next.getData());
        android.app.Activity viewer = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(viewer.findViewById(R.id.pdf_view_small).isShown());
        assertTrue(!viewer.isFinishing());
    }

    /** A file is deleted from its row's long-press menu. */
    @Test
    public void aFileIsDeletedFromItsLongPressMenu() throws Exception {
        FileBrowser browser = myDrive();
        BrowserTestSupport.longPress(browser, "slides.pdf", "Delete");
        BrowserTestSupport.confirm();
        idleUntil(() -> requests.toString().contains("DELETE /drive/v2/files/F2"));
        assertTrue(requests.toString(), requests.get(requests.size() - 1).startsWith("DELETE /drive/v2/files/F2 Bearer ACCESS1"));
    }

    /**
     * The access token has expired when the user opens My Drive again: it is renewed with the
     * refresh token and the listing sent again; when the refresh token is refused too, the sign-in
     * page comes back, and the user leaving it leaves the browser's listing.
     */
    @Test
    public void anExpiredTokenIsRenewedAndARevokedOneSendsTheUserBackToSignIn() throws Exception {
        final FileBrowser browser = myDrive();
        BrowserTestSupport.sideMenu(browser, "Remote files");
        BrowserTestSupport.click(browser, "drive@example.com");

        expired.add("ACCESS1");
        requests.clear();
        BrowserTestSupport.click(browser, "My Drive");
        assertEquals("[Docs, slides.pdf]", names(browser).toString());
        assertTrue(requests.toString(), requests.get(0).startsWith("GET /drive/v2/files Bearer ACCESS1"));
        assertTrue(requests.toString(), requests.get(1).startsWith("POST /o/oauth2/token null"));
        assertTrue(requests.toString(), requests.get(1).contains("grant_type=refresh_token"));
        assertTrue(requests.toString(), requests.get(2).startsWith("GET /drive/v2/files Bearer ACCESS2"));

        BrowserTestSupport.sideMenu(browser, "Remote files");
        BrowserTestSupport.click(browser, "drive@example.com");
        expired.add("ACCESS2");
        refreshRevoked = true;
        approve = false;
        requests.clear();
        AbsListView list = browser.currentListView();
        int position = names(browser).indexOf("My Drive");
        browser.onItemClick(list, BrowserTestSupport.row(browser, "My Drive"), position, position);
        idleUntil(() -> requests.size() >= 4);
        Dialog signInPage = ShadowDialog.getLatestDialog();
        assertTrue(requests.toString(), requests.get(2).startsWith("GET /o/oauth2/auth null"));
        signInPage.cancel();
        BrowserTestSupport.settle(browser);
        // the browser stays at the account with nothing left waiting
        assertEquals(Uri.parse(accounts(browser).get(0).toString()), browser.currentUri);
        assertEquals("[My Drive, Shared with me]", names(browser).toString());
        assertTrue(!signInPage.isShowing());
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertTrue(dialog.toString(), !(dialog instanceof android.app.ProgressDialog) || !dialog.isShowing());
    }
}
