package com.fenlerel.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.fenlerel.office.filesList.FileListEntry;
import com.fenlerel.office.filesList.FileListHelper;
import com.fenlerel.office.onlineDocs.AccountStore;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;
import com.fenlerel.office.onlineDocs.accounts.SugarSyncAccount;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The online accounts on SugarSync, from the file browser: its cloud entry adds an account signed
 * in on a local stand-in of the service (A1), the Remote files list shows it and deletes it (A2),
 * a folder of the account is listed and shown (A3) and a document in it opened (A4), and a folder
 * is created, a local file pasted and a document saved back into it (A5).
 */
@RunWith(RobolectricTestRunner.class)
public class SugarSyncAccountTest {
    private ServerSocket server;
    private String base;
    private final List<String> requests = new CopyOnWriteArrayList<String>();

    /**
     * The stand-in of the service answers on a plain socket: the code reads the sign-in reply's
     * Content-Type under that exact spelling, which an HTTP server library would rewrite.
     */
    @Before
    public void setUp() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        base = "http://localhost:" + server.getLocalPort();
        Thread thread = new Thread() {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        Socket socket = server.accept();
                        answer(socket.getInputStream(), socket.getOutputStream());
                        socket.close();
                    } catch (IOException e) {
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
        System.setProperty("com.fenlerel.sugarsync.apiUrl", base);
        System.setProperty("com.fenlerel.sugarsync.provisioningUrl", base);
    }

    @After
    public void tearDown() throws IOException {
        System.clearProperty("com.fenlerel.sugarsync.apiUrl");
        System.clearProperty("com.fenlerel.sugarsync.provisioningUrl");
        server.close();
    }

    private void answer(InputStream in, OutputStream out) throws IOException {
        String[] line0 = readLine(in).split(" ");
        String request = line0[0] + " " + line0[1];
        boolean chunked = false;
        int length = 0;
        for (String line; (line = readLine(in)).length() > 0; ) {
            String lower = line.toLowerCase();
            if (lower.startsWith("transfer-encoding:") && lower.contains("chunked"))
                chunked = true;
            else if (lower.startsWith("content-length:"))
                length = Integer.parseInt(line.substring(15).trim());
            else if (lower.startsWith("authorization:"))
                request += " " + line.substring(14).trim();
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (chunked) {
            for (int size; (size = Integer.parseInt(readLine(in).trim(), 16)) > 0; readLine(in))
                readFully(in, body, size);
            readLine(in);
        } else {
            readFully(in, body, length);
        }
        String text = body.toString("UTF-8");
        requests.add(text.length() > 0 ? request + " " + text : request);

        String status = "200 OK", headers = "", xml = "";
        if (request.startsWith("POST /users")) {
            status = "201 Created";
        } else if (request.startsWith("POST /authorization")) {
            if (text.contains("<password>secret</password>")) {
                status = "201 Created";
                headers = "Location: " + base + "/authorization/TOKEN1\r\n";
                xml = "<authorization><user>" + base + "/user/7</user></authorization>";
            } else {
                status = "401 Unauthorized";
            }
        } else if (request.startsWith("GET /user/7/folders/contents?start=0 ")) {
            xml = "<collectionContents start=\"0\" hasMore=\"false\" end=\"1\">"
                    + "<collection type=\"folder\"><displayName>Docs</displayName><ref>" + base + "/folder/:sc:7:1</ref></collection>"
                    + "<file><displayName>report.docx</displayName><ref>" + base + "/file/:sc:7:2</ref><size>5</size>"
                    + "<lastModified>2026-12-01T10:00:00.000-08:00</lastModified><presentOnServer>true</presentOnServer></file>"
                    + "</collectionContents>";
        } else if (request.startsWith("POST /user/7/folders ")) {
            // a new folder or file in the account's root
            status = "201 Created";
            headers = "Location: " + base + (text.contains("<folder>") ? "/folder/:sc:7:9" : "/file/:sc:7:10") + "\r\n";
        } else if (request.startsWith("PUT /file/:sc:7:10/data ") || request.startsWith("PUT /file/:sc:7:2/data ")) {
            status = "204 No Content";
        } else if (request.startsWith("DELETE /file/:sc:7:2 ")) {
            status = "204 No Content";
        } else if (request.startsWith("GET /file/:sc:7:2/data ")) {
            xml = "hello";
        } else {
            status = "404 Not Found";
        }
        if (xml.length() > 0)
            headers += "Content-Type: application/xml; charset=UTF-8\r\n";
        byte[] bytes = xml.getBytes("UTF-8");
        out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        out.write(bytes);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) >= 0 && c != '\n'; )
            if (c != '\r')
                line.append((char) c);
        return line.toString();
    }

    private static void readFully(InputStream in, ByteArrayOutputStream out, int size) throws IOException {
        for (int c; size-- > 0 && (c = in.read()) >= 0; )
            out.write(c);
    }

    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Picks SugarSync in the cloud entry's service choice and signs in with the given password. */
    private FileBrowser signIn(final String password) throws Exception {
        return signIn(password, false);
    }

    /** Signs in, or with signUp first makes the SugarSync user in the same dialog. */
    private FileBrowser signIn(final String password, boolean signUp) throws Exception {
        final FileBrowser browser = Robolectric.buildActivity(FileBrowser.class).setup().get();
        FileListEntry[] roots = FileListHelper.getCloudRootEntries(browser);
        new BrowserController(browser).openEntry(roots[roots.length - 1]);
        Dialog choice = ShadowDialog.getLatestDialog();
        choice.findViewById(R.id.fourth_action_button).performClick();

        final AlertDialog credentials = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) credentials.findViewById(R.id.sugarsync_email)).setText("user@example.com");
        ((EditText) credentials.findViewById(R.id.sugarsync_pass)).setText(password);
        if (signUp) {
            credentials.findViewById(R.id.signup_btn).performClick();
            ((EditText) credentials.findViewById(R.id.confirm_password)).setText(password);
        }
        credentials.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                Dialog shown = ShadowDialog.getLatestDialog();
                return accounts(browser).size() > 0
                        || (shown != credentials && shown instanceof AlertDialog && !(shown instanceof ProgressDialog));
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return browser;
    }

    /** Lists the root of the stored account as the file browser's listing task does. */
    private static FileListEntry[] list(FileBrowser browser, final List<Throwable> errors) {
        Uri root = Uri.parse(accounts(browser).get(0).toString());
        return browser.accountManager().listFiles(root, new AccountFileHelper.TaskCallback() {
            public void onFailure(Throwable t) {
                errors.add(t);
            }

            public boolean isCancelled() {
                return false;
            }
        }, false);
    }

    private static ArrayList<BaseAccount> accounts(FileBrowser browser) {
        return new AccountStore(browser, ".accountSettings").getAccounts();
    }

    @Test
    public void theCloudEntryAddsASugarSyncAccountAndAWrongPasswordIsRefused() throws Exception {
        FileBrowser refused = signIn("wrong");
        assertTrue(requests.get(0), requests.get(0).startsWith("POST /authorization "));
        assertTrue(requests.get(0), requests.get(0).contains("<username>user@example.com</username>"));
        assertEquals(0, accounts(refused).size());

        requests.clear();
        FileBrowser browser = signIn("secret");
        ArrayList<BaseAccount> stored = accounts(browser);
        assertEquals(1, stored.size());
        assertTrue(stored.get(0) instanceof SugarSyncAccount);
        assertEquals("account://com.sugarsync/user%40example.com/", stored.get(0).toString());
    }

    @Test
    public void signingUpMakesTheUserAndAddsTheAccount() throws Exception {
        FileBrowser browser = signIn("secret", true);
        assertTrue(requests.get(0), requests.get(0).startsWith("POST /users <?xml"));
        assertTrue(requests.get(0), requests.get(0).contains("<email>user@example.com</email><password>secret</password>"));
        assertTrue(requests.get(1), requests.get(1).startsWith("POST /authorization "));
        assertEquals(1, accounts(browser).size());
    }

    @Test
    public void theAccountIsListedAmongTheRemoteFilesAndRemoved() throws Exception {
        final FileBrowser browser = signIn("secret");
        FileListEntry[] roots = FileListHelper.getCloudRootEntries(browser);
        assertEquals(2, roots.length);
        assertEquals(accounts(browser).get(0).toString(), roots[0].getUri().toString() + (roots[0].getUri().toString().endsWith("/") ? "" : "/"));

        final List<String> outcome = new ArrayList<String>();
        new DeleteTask(browser, new DeleteTask.Listener() {
            public void onDeleteFailed(Throwable e, Set<FileListEntry> deleted) {
                outcome.add("failed " + e);
            }

            public void onDeleteFinished(Set<FileListEntry> deleted) {
                outcome.add("deleted " + deleted.size());
            }

            public void onDeleteCancelled(Set<FileListEntry> deleted) {
                outcome.add("cancelled");
            }
        }).execute(roots[0]);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !outcome.isEmpty();
            }
        });
        assertEquals("[deleted 1]", outcome.toString());
        assertEquals(0, accounts(browser).size());
        assertEquals(1, FileListHelper.getCloudRootEntries(browser).length);
    }

    @Test
    public void aFolderIsCreatedAndADocumentSavedBackInTheAccount() throws Exception {
        FileBrowser browser = signIn("secret");
        BaseAccount account = accounts(browser).get(0);
        Uri root = Uri.parse(account.toString());
        final List<String> outcome = new ArrayList<String>();
        browser.accountManager().getFileAsync(root, "New", new AccountFileHelper.LoadListener() {
            public void onError(Throwable error) {
                outcome.add("error " + error);
            }

            public void onFinished() {
                outcome.add("created");
            }
        });
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !outcome.isEmpty();
            }
        });
        assertEquals("[created]", outcome.toString());
        assertTrue(requests.toString(), requests.contains("POST /user/7/folders " + base + "/authorization/TOKEN1 "
                + "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><folder><displayName>New</displayName></folder>"));

        // an editor saves the listed report back to its place in the account
        File edited = new File(browser.getCacheDir(), "report.docx");
        java.nio.file.Files.write(edited.toPath(), "edited".getBytes("UTF-8"));
        final Uri report = list(browser, new ArrayList<Throwable>())[1].getUri();
        final List<String> saved = new CopyOnWriteArrayList<String>();
        AccountFileHelper.uploadFile(browser, report, new ExportCallback() {
            public void onExported(String outputPath) {
                saved.add(outputPath);
            }

            public void onError(Throwable e) {
                saved.add("error " + e);
            }

            public void onCancelled() {
                saved.add("cancelled");
            }
        }, edited, false);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !saved.isEmpty();
            }
        });
        assertEquals("[" + report + "]", saved.toString());
        assertEquals("PUT /file/:sc:7:2/data " + base + "/authorization/TOKEN1 edited", requests.get(requests.size() - 1));
    }

    @Test
    public void aRemoteDocumentIsDownloadedAndOpenedInItsViewer() throws Exception {
        FileBrowser browser = signIn("secret");
        FileListEntry[] entries = list(browser, new ArrayList<Throwable>());
        final List<Object> outcome = new ArrayList<Object>();
        entries[1].open(browser, new FileListEntry.OpenListener() {
            public void onOpened(Intent intent, File cached) {
                outcome.add(intent);
                outcome.add(cached);
            }

            public void onError(Throwable e) {
                outcome.add(e);
            }

            public void onCancelled() {
                outcome.add("cancelled");
            }
        });
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !outcome.isEmpty();
            }
        });
        assertEquals(outcome.toString(), 2, outcome.size());
        Intent view = (Intent) outcome.get(0);
        File cached = (File) outcome.get(1);
        assertEquals("report.docx", cached.getName());
        assertEquals("hello", new String(java.nio.file.Files.readAllBytes(cached.toPath()), "UTF-8"));
        // the viewer the program picks for .docx, or the fallback when that module is not built
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(cached), view.getData());
    }

    @Test
    public void theBrowserShowsTheAccountFolderAndPastesALocalFileIntoIt() throws Exception {
        BaseAccount account = accounts(signIn("secret")).get(0);
        FileBrowser source = BrowserTestSupport.browse(BrowserTestSupport.folder("From", "a.docx"));
        source.itemArray[BrowserTestSupport.names(source).indexOf("a.docx")].setChecked(true);
        source.handleMenuAction(R.id.menu_copy, "test");

        FileBrowser target = BrowserTestSupport.start(new Intent(Intent.ACTION_MAIN, Uri.parse(account.toString())));
        assertEquals("[Docs, report.docx]", BrowserTestSupport.names(target).toString());
        assertTrue(requests.toString(), requests.contains("GET /user/7/folders/contents?start=0 " + base + "/authorization/TOKEN1"));
        target.handleMenuAction(R.id.menu_paste, "test");
        for (int i = 0; i < 250 && target.ignoreReload; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(requests.toString(), requests.contains("POST /user/7/folders " + base + "/authorization/TOKEN1 <?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
                + "<file><displayName>a.docx</displayName><mediaType>application/vnd.openxmlformats-officedocument.wordprocessingml.document</mediaType></file>"));
        assertEquals("PUT /file/:sc:7:10/data " + base + "/authorization/TOKEN1 content of a.docx", requests.get(requests.size() - 1));
    }

    @Test
    public void aRemoteFileIsDeleted() throws Exception {
        FileBrowser browser = signIn("secret");
        FileListEntry[] entries = list(browser, new ArrayList<Throwable>());
        final String delete = "DELETE /file/:sc:7:2 " + base + "/authorization/TOKEN1";
        new DeleteTask(browser, new DeleteTask.Listener() {
            public void onDeleteFailed(Throwable e, Set<FileListEntry> deleted) {
            }

            public void onDeleteFinished(Set<FileListEntry> deleted) {
            }

            public void onDeleteCancelled(Set<FileListEntry> deleted) {
            }
        }).execute(entries[1]);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return requests.contains(delete);
            }
        });
        assertTrue(requests.toString(), requests.contains(delete));
    }
}
