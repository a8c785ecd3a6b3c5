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
import com.fenlerel.office.onlineDocs.accounts.BoxNetAccountV2;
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
import org.robolectric.shadows.ShadowDialog;

/**
 * The online accounts on Box, from the file browser: its cloud entry adds a Box account signed in
 * on a local stand-in of the Box API (A1), a folder of it is listed (A3) and a file is pasted into
 * it (A5).
 */
@RunWith(RobolectricTestRunner.class)
public class BoxAccountTest {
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
                requests.add(exchange.getRequestMethod() + " " + path + " " + exchange.getRequestHeaders().getFirst("Authorization")
                        + (body.contains("note.txt") ? " note.txt " + body.contains("hello") : ""));
                String json = null;
                int status = 200;
                if (path.endsWith("/oauth2/authorize")) {
                    exchange.getResponseHeaders().add("Location", base + "/done?code=CODE1");
                    exchange.sendResponseHeaders(302, -1);
                    exchange.close();
                    return;
                } else if (path.endsWith("/oauth2/token")) {
                    json = "{\"access_token\":\"ACCESS1\",\"refresh_token\":\"REFRESH1\",\"expires_in\":3600,\"token_type\":\"bearer\"}";
                } else if (path.endsWith("/users/me")) {
                    json = "{\"type\":\"user\",\"id\":\"11\",\"login\":\"box@example.com\",\"name\":\"Box User\"}";
                } else if (path.endsWith("/folders/0/items")) {
                    json = "{\"total_count\":2,\"offset\":0,\"limit\":100,\"entries\":["
                            + "{\"type\":\"folder\",\"id\":\"21\",\"name\":\"Docs\"},"
                            + "{\"type\":\"file\",\"id\":\"22\",\"name\":\"a.txt\",\"size\":5}]}";
                } else if (path.endsWith("/files/content")) {
                    status = 201;
                    json = "{\"total_count\":1,\"entries\":[{\"type\":\"file\",\"id\":\"23\",\"name\":\"note.txt\",\"size\":5}]}";
                } else {
                    status = 404;
                    json = "{\"type\":\"error\",\"status\":404}";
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
        System.setProperty("com.fenlerel.boxnet.apiUrl", base);
    }

    @After
    public void tearDown() {
        System.clearProperty("com.fenlerel.boxnet.apiUrl");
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

    /** Picks Box in the cloud entry's service choice and waits for the account to be stored. */
    private FileBrowser signIn() throws Exception {
        FileBrowser browser = Robolectric.buildActivity(FileBrowser.class).setup().get();
        FileListEntry[] roots = FileListHelper.getCloudRootEntries(browser);
        new BrowserController(browser).openEntry(roots[roots.length - 1]);
        Dialog choice = ShadowDialog.getLatestDialog();
        choice.findViewById(R.id.third_action_button).performClick();
        for (int i = 0; i < 500 && accounts(browser).isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return browser;
    }

    @Test
    public void theCloudEntryAddsABoxAccountWhoseFoldersAreListedAndPastedInto() throws Exception {
        FileBrowser browser = signIn();
        ArrayList<BaseAccount> stored = accounts(browser);
        assertEquals(requests.toString(), 1, stored.size());
        assertTrue(stored.get(0) instanceof BoxNetAccountV2);
        assertEquals("account://net.box/box%40example.com/", stored.get(0).toString());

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
        assertEquals(new ArrayList<Throwable>(), errors);
        assertEquals(2, entries.length);
        assertEquals("Docs", entries[0].getFileName());
        assertTrue(entries[0].isDirectory());
        assertEquals("a.txt", entries[1].getFileName());
        assertEquals(5, entries[1].getFileSize());
        assertTrue(requests.toString(), requests.contains("GET /2.0/folders/0/items Bearer ACCESS1"));

        FileListEntry pasted = browser.accountManager().uploadToAccount(stored.get(0), root,
                new ByteArrayInputStream("hello".getBytes("UTF-8")), "note.txt", "text/plain", 1700000000000L, 5, false);
        assertEquals("note.txt", pasted.getFileName());
        assertEquals("POST /api/2.0/files/content Bearer ACCESS1 note.txt true", requests.get(requests.size() - 1));
    }
}
