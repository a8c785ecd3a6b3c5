package com.fenlerel.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;

import com.fenlerel.office.filesList.FileListEntry;
import com.fenlerel.office.filesList.FileListHelper;
import com.fenlerel.office.onlineDocs.AccountStore;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;
import com.fenlerel.office.onlineDocs.accounts.DropBoxAcc;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The online accounts on Dropbox, from the file browser: its cloud entry adds a Dropbox account
 * signed in on a local stand-in of the Dropbox API, finished when the browser resumes (A1), a
 * folder of it is listed (A3) and a file is pasted into it (A5).
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxAccountTest {
    private HttpServer server;
    private String base;
    private final List<String> requests = new CopyOnWriteArrayList<String>();

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String body = read(exchange.getRequestBody());
                requests.add(exchange.getRequestMethod() + " " + path + (body.length() > 0 ? " " + body : ""));
                String json;
                int status = 200;
                if (path.equals("/1/oauth/access_token")) {
                    json = "oauth_token=KEY1&oauth_token_secret=SECRET1";
                } else if (path.equals("/1/account/info")) {
                    json = "{\"display_name\":\"Drop User\",\"uid\":5,\"email\":\"drop@example.com\"}";
                } else if (path.equals("/1/metadata/dropbox/")) {
                    json = "{\"path\":\"/\",\"is_dir\":true,\"contents\":["
                            + "{\"path\":\"/Docs\",\"is_dir\":true,\"bytes\":0,\"modified\":\"Tue, 01 Dec 2026 10:00:00 +0000\"},"
                            + "{\"path\":\"/a.txt\",\"is_dir\":false,\"bytes\":5,\"rev\":\"1\",\"mime_type\":\"text/plain\","
                            + "\"thumb_exists\":false,\"modified\":\"Tue, 01 Dec 2026 10:00:00 +0000\"}]}";
                } else if (path.startsWith("/1/files_put/dropbox/")) {
                    json = "{\"path\":\"/note.txt\",\"is_dir\":false,\"bytes\":5,\"rev\":\"2\",\"modified\":\"Tue, 01 Dec 2026 10:00:00 +0000\"}";
                } else {
                    status = 404;
                    json = "{\"error\":\"not found\"}";
                }
                byte[] bytes = json.getBytes("UTF-8");
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders(status, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        System.setProperty("com.dropbox.client2.apiUrl", base + "/1");
        System.setProperty("com.dropbox.client2.contentUrl", base + "/1");
    }

    @After
    public void tearDown() {
        System.clearProperty("com.dropbox.client2.apiUrl");
        System.clearProperty("com.dropbox.client2.contentUrl");
        server.stop(0);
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

    /** Picks Dropbox in the cloud entry's service choice; the sign-in ends when the browser resumes. */
    private FileBrowser signIn() throws Exception {
        ActivityController<FileBrowser> controller = Robolectric.buildActivity(FileBrowser.class).setup();
        FileBrowser browser = controller.get();
        FileListEntry[] roots = FileListHelper.getCloudRootEntries(browser);
        new BrowserController(browser).openEntry(roots[roots.length - 1]);
        Dialog choice = ShadowDialog.getLatestDialog();
        choice.findViewById(R.id.second_action_button).performClick();
        for (int i = 0; i < 500 && requests.isEmpty(); i++)
            Thread.sleep(10);
        Thread.sleep(100);
        controller.pause().resume();
        for (int i = 0; i < 500 && accounts(browser).isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return browser;
    }

    @Test
    public void theCloudEntryAddsADropboxAccountWhoseFoldersAreListedAndPastedInto() throws Exception {
        FileBrowser browser = signIn();
        ArrayList<BaseAccount> stored = accounts(browser);
        assertEquals(requests.toString(), 1, stored.size());
        assertTrue(stored.get(0) instanceof DropBoxAcc);

        Uri root = Uri.parse(stored.get(0).toString());
        final List<Throwable> errors = new ArrayList<Throwable>();
        FileListEntry[] entries = browser.accountManager().listFiles(root, new AccountFileHelper.TaskCallback() {
            public void onFailure(Throwable t) {
                errors.add(t);
            }

            public boolean isCancelled() {
                return false;
            }
        }, false);
        assertEquals(requests.toString(), new ArrayList<Throwable>(), errors);
        assertEquals(requests.toString(), 2, entries.length);
        assertEquals("Docs", entries[0].getFileName());
        assertTrue(entries[0].isDirectory());
        assertEquals("a.txt", entries[1].getFileName());
        assertEquals(5, entries[1].getFileSize());

        FileListEntry pasted = browser.accountManager().uploadToAccount(stored.get(0), root,
                new ByteArrayInputStream("hello".getBytes("UTF-8")), "note.txt", "text/plain", 1700000000000L, 5, false);
        assertEquals("note.txt", pasted.getFileName());
        assertTrue(requests.toString(), requests.get(requests.size() - 1).startsWith("PUT /1/files_put/dropbox/note.txt hello"));
    }
}
