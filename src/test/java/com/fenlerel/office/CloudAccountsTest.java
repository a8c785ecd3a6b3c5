package com.fenlerel.office;

import static com.fenlerel.office.BrowserTestSupport.checkRow;
import static com.fenlerel.office.BrowserTestSupport.click;
import static com.fenlerel.office.BrowserTestSupport.confirm;
import static com.fenlerel.office.BrowserTestSupport.folder;
import static com.fenlerel.office.BrowserTestSupport.follow;
import static com.fenlerel.office.BrowserTestSupport.longPress;
import static com.fenlerel.office.BrowserTestSupport.names;
import static com.fenlerel.office.BrowserTestSupport.toolbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.fenlerel.office.onlineDocs.AccountStore;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;
import com.fenlerel.office.recentFiles.RecentFilesClient;
import com.fenlerel.office.recentFiles.RecentFilesService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The online accounts on Box, Dropbox and OneDrive, from the file browser's Remote files, on a
 * local stand-in of each service: the cloud entry adds an account (A1), its row opens the account's
 * root folder (A3) and the browser's Copy and Paste put a local file into it (A5); a Dropbox file is
 * checked, copied out to a local folder and deleted from its long-press menu, and the account is
 * removed from Remote files through the same menu.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountsTest {
    private HttpServer server;
    private String base;
    private final Map<String, String> replies = new HashMap<String, String>();
    private final List<String> requests = new CopyOnWriteArrayList<String>();

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        System.setProperty("com.fenlerel.boxnet.apiUrl", base);
        System.setProperty("com.dropbox.client2.apiUrl", base + "/1");
        System.setProperty("com.dropbox.client2.contentUrl", base + "/1");
        System.setProperty("com.microsoft.live.apiUrl", base + "/v5.0");
        System.setProperty("com.microsoft.live.authUrl", base);

        // Box
        replies.put("/api/oauth2/token", "{\"access_token\":\"ACCESS1\",\"refresh_token\":\"REFRESH1\",\"expires_in\":3600,\"token_type\":\"bearer\"}");
        replies.put("/2.0/users/me", "{\"type\":\"user\",\"id\":\"11\",\"login\":\"box@example.com\"}");
        replies.put("/2.0/folders/0/items", "{\"total_count\":2,\"offset\":0,\"limit\":100,\"entries\":["
                + "{\"type\":\"folder\",\"id\":\"21\",\"name\":\"Docs\",\"modified_at\":\"2026-12-01T10:00:00-08:00\"},{\"type\":\"file\",\"id\":\"22\",\"name\":\"a.txt\",\"size\":5,\"modified_at\":\"2026-12-01T10:00:00-08:00\"}]}");
        replies.put("/api/2.0/files/content", "{\"total_count\":1,\"entries\":[{\"type\":\"file\",\"id\":\"23\",\"name\":\"note.txt\",\"size\":5,\"modified_at\":\"2026-12-01T11:00:00-08:00\"}]}");
        // Dropbox
        replies.put("/1/oauth/access_token", "oauth_token=KEY1&oauth_token_secret=SECRET1");
        replies.put("/1/account/info", "{\"display_name\":\"Drop User\",\"uid\":5}");
        String modified = "\"modified\":\"Tue, 01 Dec 2026 10:00:00 +0000\"";
        replies.put("/1/metadata/dropbox/", "{\"path\":\"/\",\"is_dir\":true,\"contents\":[{\"path\":\"/Docs\",\"is_dir\":true,\"bytes\":0," + modified
                + "},{\"path\":\"/a.txt\",\"is_dir\":false,\"bytes\":5,\"rev\":\"1\",\"mime_type\":\"text/plain\",\"thumb_exists\":false," + modified + "}]}");
        replies.put("/1/files_put/dropbox/note.txt", "{\"path\":\"/note.txt\",\"is_dir\":false,\"bytes\":5,\"rev\":\"2\"," + modified + "}");
        replies.put("/1/files/dropbox/a.txt", "hello");
        replies.put("/1/fileops/delete", "{\"path\":\"/a.txt\",\"is_dir\":false,\"is_deleted\":true," + modified + "}");
        // OneDrive
        String updated = "\"updated_time\":\"2026-12-01T10:00:00+0000\"";
        replies.put("/oauth20_token.srf", "{\"access_token\":\"LIVE1\",\"refresh_token\":\"REFRESH1\",\"token_type\":\"bearer\"}");
        replies.put("/v5.0/me", "{\"id\":\"u1\",\"name\":\"Sky User\",\"emails\":{\"account\":\"sky@example.com\"}}");
        replies.put("/v5.0/u1/skydrive/files", "{\"data\":[{\"name\":\"Docs\",\"id\":\"folder.u1.1\",\"type\":\"folder\"," + updated
                + "},{\"name\":\"a.txt\",\"id\":\"file.u1.2\",\"type\":\"file\",\"size\":5," + updated + "}]}");
        replies.put("/v5.0/u1/skydrive/files/note.txt", "{\"id\":\"file.u1.3\",\"name\":\"note.txt\"}");
        replies.put("/v5.0/file.u1.3", "{\"name\":\"note.txt\",\"id\":\"file.u1.3\",\"type\":\"file\",\"size\":5," + updated + "}");
    }

    @After
    public void tearDown() {
        for (String setting : new String[] { "com.fenlerel.boxnet.apiUrl", "com.dropbox.client2.apiUrl", "com.dropbox.client2.contentUrl",
                "com.microsoft.live.apiUrl", "com.microsoft.live.authUrl" })
            System.clearProperty(setting);
        server.stop(0);
    }

    /** The stand-in of the three services: a reply per path; the Box sign-in page approves at once. */
    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        String query = exchange.getRequestURI().getQuery();
        requests.add(exchange.getRequestMethod() + " " + path + " " + exchange.getRequestHeaders().getFirst("Authorization")
                + (query != null && query.contains("path=") ? " " + query.substring(query.indexOf("path=")) : "")
                + (body.contains("note.txt") ? " note.txt" : "") + (body.contains("content of note.txt") ? " content" : ""));
        if (path.equals("/api/oauth2/authorize")) {
            exchange.getResponseHeaders().add("Location", base + "/done?code=CODE1");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        String reply = replies.get(path);
        byte[] bytes = (reply != null ? reply : "{\"error\":{\"message\":\"not found\"}}").getBytes("UTF-8");
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply != null ? (path.endsWith("/files/content") ? 201 : 200) : 404, bytes.length);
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

    private static ArrayList<BaseAccount> accounts(FileBrowser browser) {
        return new AccountStore(browser, ".accountSettings").getAccounts();
    }

    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Opens Remote files from the side menu, taps its cloud entry and the service's button; the
     * Dropbox sign-in ends when the browser comes back to the front. Gives the browser showing
     * Remote files with the new account's row.
     */
    private FileBrowser signIn(int button, boolean endsOnResume, String account) throws Exception {
        ActivityController<FileBrowser> controller = Robolectric.buildActivity(FileBrowser.class, new Intent(Intent.ACTION_MAIN)).setup();
        final FileBrowser browser = controller.get();
        BrowserTestSupport.settle(browser);
        while (shadowOf(browser).getNextStartedActivity() != null) {
        }
        BrowserTestSupport.sideMenu(browser, "Remote files");
        assertEquals("[Cloud storage]", names(browser).toString());
        click(browser, "Cloud storage");
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        if (endsOnResume) {
            idleUntil(() -> !requests.isEmpty());
            Thread.sleep(100);
            controller.pause().resume();
        }
        idleUntil(() -> names(browser).contains(account));
        assertEquals(requests.toString(), 1, accounts(browser).size());
        assertTrue(names(browser).toString(), names(browser).contains(account));
        return browser;
    }

    /** Taps the account's row in Remote files: the browser opens the account's root folder. */
    private static FileBrowser openAccount(FileBrowser remoteFiles, String account, String listed) {
        click(remoteFiles, account);
        assertEquals(listed, names(remoteFiles).toString());
        return remoteFiles;
    }

    /** Waits until the browser's paste has reported back (it holds its reloads until then). */
    private static void awaitPaste(FileBrowser browser) throws InterruptedException {
        for (int i = 0; i < 250 && browser.ignoreReload; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        BrowserTestSupport.settle(browser);
    }

    /** Checks note.txt in a local folder and copies it with the toolbar's Copy. */
    private static void copyNote() throws Exception {
        FileBrowser local = BrowserTestSupport.browse(folder("From", "note.txt"));
        checkRow(local, "note.txt");
        assertTrue(toolbar(local, R.id.menu_copy));
    }

    /** The toolbar's Edit > Paste in the account's folder. */
    private static void paste(FileBrowser folder) throws Exception {
        toolbar(folder, R.id.menu_edit, "Paste");
        awaitPaste(folder);
    }

    @Test
    public void aBoxAccountIsAddedListedAndPastedInto() throws Exception {
        copyNote();
        FileBrowser folder = openAccount(signIn(R.id.third_action_button, false, "box@example.com"), "box@example.com", "[Docs, a.txt]");
        assertTrue(requests.toString(), requests.contains("GET /2.0/folders/0/items Bearer ACCESS1"));
        paste(folder);
        assertTrue(requests.toString(), requests.contains("POST /api/2.0/files/content Bearer ACCESS1 note.txt content"));
    }

    @Test
    public void aDropboxAccountIsAddedListedAndPastedInto() throws Exception {
        copyNote();
        paste(openAccount(signIn(R.id.second_action_button, true, "Drop User"), "Drop User", "[docs, a.txt]"));
        String upload = requests.get(requests.size() - 1);
        assertTrue(requests.toString(), upload.startsWith("PUT /1/files_put/dropbox/note.txt OAuth ") && upload.endsWith(" content"));
    }

    @Test
    public void aOneDriveAccountIsAddedListedAndPastedInto() throws Exception {
        copyNote();
        FileBrowser folder = openAccount(signIn(R.id.fifth_action_button, false, "sky@example.com"), "sky@example.com",
                "[Docs, " + org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.skydrive_shared_with_me_folder_name) + ", a.txt]");
        assertTrue(requests.toString(), requests.contains("GET /v5.0/u1/skydrive/files Bearer LIVE1"));
        paste(folder);
        assertTrue(requests.toString(), requests.contains("PUT /v5.0/u1/skydrive/files/note.txt Bearer LIVE1 note.txt content"));
    }

    /**
     * A Dropbox document in Recent files that has since gone from the account: its row opens the
     * account's folder, which tells by name that the file is not found.
     */
    @Test
    public void aRecentDropboxFileThatIsGoneIsReportedByName() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<RecentFilesService> service = Robolectric.buildService(RecentFilesService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecentFilesService.class), service.get().onBind(null));
        FileBrowser folder = openAccount(signIn(R.id.second_action_button, true, "Drop User"), "Drop User", "[docs, a.txt]");
        RecentFilesClient.sendAddRecent(app, "gone.docx", folder.itemArray[1].file.getUriString().replace("a.txt", "gone.docx"));
        shadowOf(Looper.getMainLooper()).idle();

        BrowserTestSupport.sideMenu(folder, "Recent files");
        click(folder, "gone.docx");
        follow(folder);
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("The file gone.docx was not found.", ShadowToast.getTextOfLatestToast());
        service.destroy();
    }

    /**
     * A Dropbox file is checked by tapping its row, copied with the toolbar's Copy and pasted into
     * a local folder; a Dropbox file is deleted from its long-press menu; the account is removed
     * from Remote files through the same menu.
     */
    @Test
    public void aDropboxFileIsCopiedOutAndDeletedAndTheAccountRemoved() throws Exception {
        FileBrowser folder = openAccount(signIn(R.id.second_action_button, true, "Drop User"), "Drop User", "[docs, a.txt]");
        checkRow(folder, "a.txt");
        assertTrue(toolbar(folder, R.id.menu_copy));

        File to = folder("To");
        FileBrowser local = BrowserTestSupport.browse(to);
        toolbar(local, R.id.menu_edit, "Paste");
        awaitPaste(local);
        assertEquals("hello", new String(Files.readAllBytes(new File(to, "a.txt").toPath()), "UTF-8"));
        assertTrue(names(local).contains("a.txt"));

        longPress(folder, "a.txt", "Delete");
        confirm();
        idleUntil(() -> requests.toString().contains("/1/fileops/delete"));
        String delete = requests.get(requests.size() - 1);
        assertTrue(requests.toString(), delete.startsWith("POST /1/fileops/delete OAuth ") && delete.endsWith(" path=a.txt"));

        BrowserTestSupport.sideMenu(folder, "Remote files");
        longPress(folder, "Drop User", "Delete");
        confirm();
        BrowserTestSupport.settle(folder);
        assertEquals(0, accounts(folder).size());
        assertEquals("[Cloud storage]", names(folder).toString());
    }
}
