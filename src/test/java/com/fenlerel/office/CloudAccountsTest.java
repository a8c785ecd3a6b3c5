package com.fenlerel.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.fenlerel.office.filesList.FileListEntry;
import com.fenlerel.office.filesList.FileListHelper;
import com.fenlerel.office.onlineDocs.AccountStore;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;
import com.fenlerel.office.onlineDocs.accounts.BoxNetAccountV2;
import com.fenlerel.office.onlineDocs.accounts.DropBoxAcc;
import com.fenlerel.office.onlineDocs.accounts.SkyDriveAccount;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
 * The online accounts on Box, Dropbox and OneDrive, from the file browser: its cloud entry adds an
 * account signed in on a local stand-in of the service (A1), the account's root folder is listed
 * (A3) and a file is pasted into it (A5); on Box a file is copied and moved and a folder moved.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountsTest {
    private static final String FOLDER_AND_FILE = "Docs a.txt 5";
    private HttpServer server;
    private String base;
    private final Map<String, String> replies = new HashMap<String, String>();
    private final List<String> requests = new CopyOnWriteArrayList<String>();

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String body = read(exchange.getRequestBody());
                requests.add(exchange.getRequestMethod() + " " + path + " " + exchange.getRequestHeaders().getFirst("Authorization")
                        + (body.contains("note.txt") ? " note.txt" : "") + (body.contains("hello") ? " hello" : "")
                        + (body.startsWith("{") && body.contains("\"parent\"") ? " " + body.replaceAll("\\s", "") : ""));
                if (path.equals("/api/oauth2/authorize")) {
                    exchange.getResponseHeaders().add("Location", base + "/done?code=CODE1");
                    exchange.sendResponseHeaders(302, -1);
                    exchange.close();
                    return;
                }
                String reply = replies.get(path);
                byte[] bytes = (reply != null ? reply : "{\"error\":{\"message\":\"not found\"}}").getBytes("UTF-8");
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders(reply != null ? (path.endsWith("/files/content") || path.endsWith("/copy") ? 201 : 200) : 404, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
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
                + "{\"type\":\"folder\",\"id\":\"21\",\"name\":\"Docs\"},{\"type\":\"file\",\"id\":\"22\",\"name\":\"a.txt\",\"size\":5}]}");
        replies.put("/2.0/files/22/copy", "{\"type\":\"file\",\"id\":\"24\",\"name\":\"a.txt\",\"size\":5}");
        replies.put("/2.0/files/22", "{\"type\":\"file\",\"id\":\"22\",\"name\":\"a.txt\",\"size\":5}");
        replies.put("/2.0/folders/21", "{\"type\":\"folder\",\"id\":\"21\",\"name\":\"Docs\"}");
        replies.put("/api/2.0/files/content", "{\"total_count\":1,\"entries\":[{\"type\":\"file\",\"id\":\"23\",\"name\":\"note.txt\",\"size\":5}]}");
        // Dropbox
        replies.put("/1/oauth/access_token", "oauth_token=KEY1&oauth_token_secret=SECRET1");
        replies.put("/1/account/info", "{\"display_name\":\"Drop User\",\"uid\":5}");
        String modified = "\"modified\":\"Tue, 01 Dec 2026 10:00:00 +0000\"";
        replies.put("/1/metadata/dropbox/", "{\"path\":\"/\",\"is_dir\":true,\"contents\":[{\"path\":\"/Docs\",\"is_dir\":true,\"bytes\":0," + modified
                + "},{\"path\":\"/a.txt\",\"is_dir\":false,\"bytes\":5,\"rev\":\"1\",\"mime_type\":\"text/plain\",\"thumb_exists\":false," + modified + "}]}");
        replies.put("/1/files_put/dropbox/note.txt", "{\"path\":\"/note.txt\",\"is_dir\":false,\"bytes\":5,\"rev\":\"2\"," + modified + "}");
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

    private static void idle(int rounds, Thread worker, FileBrowser browser) throws InterruptedException {
        for (int i = 0; i < rounds && (worker != null ? worker.isAlive() : accounts(browser).isEmpty()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Picks a service in the cloud entry's choice and waits for the account to be stored; the
     * Dropbox sign-in ends when the browser comes back to the front.
     */
    private FileBrowser signIn(int button, boolean endsOnResume) throws Exception {
        ActivityController<FileBrowser> controller = Robolectric.buildActivity(FileBrowser.class).setup();
        FileBrowser browser = controller.get();
        FileListEntry[] roots = FileListHelper.getCloudRootEntries(browser);
        new BrowserController(browser).openEntry(roots[roots.length - 1]);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        if (endsOnResume) {
            for (int i = 0; i < 500 && requests.isEmpty(); i++)
                Thread.sleep(10);
            Thread.sleep(100);
            controller.pause().resume();
        }
        idle(500, null, browser);
        assertEquals(requests.toString(), 1, accounts(browser).size());
        return browser;
    }

    /**
     * Lists the account's root and pastes note.txt into it on a worker thread, as the browser's
     * listing and copy tasks do; gives the listed names and sizes and the pasted entry's name.
     */
    private String listAndPaste(final FileBrowser browser) throws Exception {
        final BaseAccount account = accounts(browser).get(0);
        final Uri root = Uri.parse(account.toString());
        final StringBuilder result = new StringBuilder();
        Thread worker = new Thread() {
            public void run() {
                try {
                    FileListEntry[] entries = browser.accountManager().listFiles(root, new AccountFileHelper.TaskCallback() {
                        public void onFailure(Throwable t) {
                            result.append("error ").append(t).append(' ');
                        }

                        public boolean isCancelled() {
                            return false;
                        }
                    }, false);
                    for (FileListEntry entry : entries)
                        result.append(entry.isDirectory() ? entry.getEntryName() : entry.getEntryName() + " " + entry.getFileSize()).append(' ');
                    result.append(browser.accountManager().uploadToAccount(account, root,
                            new ByteArrayInputStream("hello".getBytes("UTF-8")), "note.txt", "text/plain", 1700000000000L, 5, false).getEntryName());
                } catch (Throwable t) {
                    result.append(t);
                }
            }
        };
        worker.start();
        idle(1000, worker, browser);
        return result.toString();
    }

    @Test
    public void aBoxAccountIsAddedListedAndPastedInto() throws Exception {
        FileBrowser browser = signIn(R.id.third_action_button, false);
        assertTrue(accounts(browser).get(0) instanceof BoxNetAccountV2);
        assertEquals("account://net.box/box%40example.com/", accounts(browser).get(0).toString());
        assertEquals(FOLDER_AND_FILE + " note.txt", listAndPaste(browser));
        assertTrue(requests.toString(), requests.contains("GET /2.0/folders/0/items Bearer ACCESS1"));
        assertEquals("POST /api/2.0/files/content Bearer ACCESS1 note.txt hello", requests.get(requests.size() - 1));
    }

    @Test
    public void aBoxFileIsCopiedAndMovedAndAFolderMoved() throws Exception {
        final FileBrowser browser = signIn(R.id.third_action_button, false);
        final BaseAccount account = accounts(browser).get(0);
        final Uri root = Uri.parse(account.toString());
        final StringBuilder result = new StringBuilder();
        Thread worker = new Thread() {
            public void run() {
                try {
                    FileListEntry[] entries = browser.accountManager().listFiles(root, new AccountFileHelper.TaskCallback() {
                        public void onFailure(Throwable t) {
                            result.append("error ").append(t).append(' ');
                        }

                        public boolean isCancelled() {
                            return false;
                        }
                    }, false);
                    Uri docs = entries[0].getUri(), file = entries[1].getUri();
                    AccountMethods methods = browser.accountManager().methods;
                    result.append(methods.copyFile(account, file, docs)).append(' ')
                            .append(methods.moveFile(account, file, docs)).append(' ')
                            .append(methods.moveFolder(account, docs, root));
                } catch (Throwable t) {
                    result.append(t);
                }
            }
        };
        worker.start();
        idle(1000, worker, browser);
        assertEquals("true true true", result.toString());
        int n = requests.size();
        assertEquals("POST /2.0/files/22/copy Bearer ACCESS1 {\"parent\":{\"id\":\"21\"}}", requests.get(n - 3));
        assertEquals("PUT /2.0/files/22 Bearer ACCESS1 {\"parent\":{\"id\":\"21\"}}", requests.get(n - 2));
        assertEquals("PUT /2.0/folders/21 Bearer ACCESS1 {\"parent\":{\"id\":\"0\"}}", requests.get(n - 1));
    }

    @Test
    public void aDropboxAccountIsAddedListedAndPastedInto() throws Exception {
        FileBrowser browser = signIn(R.id.second_action_button, true);
        assertTrue(accounts(browser).get(0) instanceof DropBoxAcc);
        assertEquals(FOLDER_AND_FILE + " note.txt", listAndPaste(browser));
        assertTrue(requests.toString(), requests.get(requests.size() - 1).startsWith("PUT /1/files_put/dropbox/note.txt "));
        assertTrue(requests.toString(), requests.get(requests.size() - 1).endsWith(" hello"));
    }

    @Test
    public void aOneDriveAccountIsAddedListedAndPastedInto() throws Exception {
        FileBrowser browser = signIn(R.id.fifth_action_button, false);
        assertTrue(accounts(browser).get(0) instanceof SkyDriveAccount);
        assertEquals("account://com.skydrive/sky%40example.com/", accounts(browser).get(0).toString());
        assertEquals(FOLDER_AND_FILE + " note.txt", listAndPaste(browser));
        assertTrue(requests.toString(), requests.contains("GET /v5.0/u1/skydrive/files Bearer LIVE1"));
        assertTrue(requests.toString(), requests.contains("PUT /v5.0/u1/skydrive/files/note.txt Bearer LIVE1 hello"));
    }
}
