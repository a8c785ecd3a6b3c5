package com.fenlerel.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.fenlerel.office.onlineDocs.AccountStore;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;
import com.fenlerel.office.onlineDocs.accounts.SugarSyncAccount;
import com.fenlerel.office.word.WordEditor;
import com.fenlerel.office.word.WordEditorLauncher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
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
 * The online accounts on SugarSync, from the file browser's Remote files, on a local stand-in of
 * the service: the cloud entry adds an account signed in (or signed up) in its dialog (A1), the
 * account's row opens its folder (A3), a document in it opens in its editor, whose Save sends it
 * back (A4, A5), the toolbar makes a folder and pastes a local file into a folder (A5), and a file is
 * deleted from its long-press menu.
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
                    + "<file><displayName>letter.rtf</displayName><ref>" + base + "/file/:sc:7:2</ref><size>5</size>"
                    + "<lastModified>2026-12-01T10:00:00.000-08:00</lastModified><presentOnServer>true</presentOnServer></file>"
                    + "</collectionContents>";
        } else if (request.startsWith("GET /folder/:sc:7:1/contents?start=0 ")) {
            xml = "<collectionContents start=\"0\" hasMore=\"false\" end=\"0\"></collectionContents>";
        } else if (request.startsWith("POST /folder/:sc:7:1 ")) {
            // a new folder or file in the folder Docs
            status = "201 Created";
            headers = "Location: " + base + (text.contains("<folder>") ? "/folder/:sc:7:9" : "/file/:sc:7:10") + "\r\n";
        } else if (request.startsWith("PUT /file/:sc:7:10/data ") || request.startsWith("PUT /file/:sc:7:2/data ")) {
            status = "204 No Content";
        } else if (request.startsWith("DELETE /file/:sc:7:2 ")) {
            status = "204 No Content";
        } else if (request.startsWith("GET /file/:sc:7:2/data ")) {
            xml = "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Arial;}}\\f0\\fs28 Remote text.\\par}";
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

    private static ArrayList<BaseAccount> accounts(FileBrowser browser) {
        return new AccountStore(browser, ".accountSettings").getAccounts();
    }

    /**
     * Opens Remote files from the side menu, taps its cloud entry, picks SugarSync and signs in
     * with the given password, or with signUp first makes the SugarSync user in the same dialog.
     */
    private FileBrowser signIn(final String password, boolean signUp) throws Exception {
        final FileBrowser browser = BrowserTestSupport.start(new Intent(Intent.ACTION_MAIN));
        BrowserTestSupport.sideMenu(browser, "Remote files");
        BrowserTestSupport.click(browser, "Cloud storage");
        ShadowDialog.getLatestDialog().findViewById(R.id.fourth_action_button).performClick();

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
                return names(browser).contains("user@example.com")
                        || (shown != credentials && shown instanceof AlertDialog && !(shown instanceof ProgressDialog));
            }
        });
        return browser;
    }

    /** Signs in and taps the account's row: the browser shows the account's root folder. */
    private FileBrowser openAccount() throws Exception {
        FileBrowser browser = signIn("secret", false);
        BrowserTestSupport.click(browser, "user@example.com");
        assertEquals("[Docs, letter.rtf]", names(browser).toString());
        assertTrue(requests.toString(), requests.contains("GET /user/7/folders/contents?start=0 " + base + "/authorization/TOKEN1"));
        return browser;
    }

    private static List<String> names(FileBrowser browser) {
        return BrowserTestSupport.names(browser);
    }

    @Test
    public void theCloudEntryAddsASugarSyncAccountAndAWrongPasswordIsRefused() throws Exception {
        FileBrowser refused = signIn("wrong", false);
        assertTrue(requests.get(0), requests.get(0).startsWith("POST /authorization "));
        assertTrue(requests.get(0), requests.get(0).contains("<username>user@example.com</username>"));
        assertEquals(0, accounts(refused).size());
        assertEquals("[Cloud storage]", names(refused).toString());

        requests.clear();
        FileBrowser browser = signIn("secret", false);
        ArrayList<BaseAccount> stored = accounts(browser);
        assertEquals(1, stored.size());
        assertTrue(stored.get(0) instanceof SugarSyncAccount);
        assertEquals("account://com.sugarsync/user%40example.com/", stored.get(0).toString());
        assertEquals("[user@example.com, Cloud storage]", names(browser).toString());
    }

    @Test
    public void signingUpMakesTheUserAndAddsTheAccount() throws Exception {
        FileBrowser browser = signIn("secret", true);
        assertTrue(requests.get(0), requests.get(0).startsWith("POST /users <?xml"));
        assertTrue(requests.get(0), requests.get(0).contains("<email>user@example.com</email><password>secret</password>"));
        assertTrue(requests.get(1), requests.get(1).startsWith("POST /authorization "));
        assertEquals(1, accounts(browser).size());
    }

    /** The toolbar's New folder names a folder in the account; Copy and Paste put a local file in. */
    @Test
    public void aFolderIsMadeAndALocalFilePastedInTheAccount() throws Exception {
        FileBrowser source = BrowserTestSupport.browse(BrowserTestSupport.folder("From", "a.docx"));
        BrowserTestSupport.checkRow(source, "a.docx");
        assertTrue(BrowserTestSupport.toolbar(source, R.id.menu_copy));

        FileBrowser browser = openAccount();
        BrowserTestSupport.click(browser, "Docs");
        assertEquals("[]", names(browser).toString());
        assertTrue(BrowserTestSupport.toolbar(browser, R.id.menu_new_folder));
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.text_input_field)).setText("New");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final String folder = "POST /folder/:sc:7:1 " + base + "/authorization/TOKEN1 "
                + "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><folder><displayName>New</displayName></folder>";
        idleUntil(() -> requests.contains(folder));
        assertTrue(requests.toString(), requests.contains(folder));

        BrowserTestSupport.settle(browser);
        BrowserTestSupport.toolbar(browser, R.id.menu_edit, "Paste");
        for (int i = 0; i < 250 && browser.ignoreReload; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(requests.toString(), requests.contains("POST /folder/:sc:7:1 " + base + "/authorization/TOKEN1 <?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
                + "<file><displayName>a.docx</displayName><mediaType>application/vnd.openxmlformats-officedocument.wordprocessingml.document</mediaType></file>"));
        assertTrue(requests.toString(), requests.contains("PUT /file/:sc:7:10/data " + base + "/authorization/TOKEN1 content of a.docx"));
    }

    /**
     * A tap on the document's row downloads it and starts its editor; text typed there is sent
     * back to its place in the account by the editor's Save.
     */
    @Test
    public void aRemoteDocumentOpensInItsEditorAndIsSavedBack() throws Exception {
        FileBrowser browser = openAccount();
        BrowserTestSupport.click(browser, "letter.rtf");
        Intent view = null;
        for (int i = 0; i < 500 && (view = shadowOf(browser).getNextStartedActivity()) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(WordEditorLauncher.class.getName(), view.getComponent().getClassName());
        File cached = new File(view.getData().getPath());
        assertEquals("letter.rtf", cached.getName());
        assertTrue(new String(Files.readAllBytes(cached.toPath()), "UTF-8").contains("Remote text."));

        Activity launcher = Robolectric.buildActivity(WordEditorLauncher.class, view).setup().get();
        WordEditor editor = Robolectric.buildActivity(WordEditor.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        View page = editor.findViewById(R.id.word_editor_view);
        InputConnection input = null;
        for (int i = 0; i < 100 && (input = page.onCreateInputConnection(new EditorInfo())) == null; i++)
            idle(200);
        idle(1000);
        input.setSelection(0, 0);
        input.commitText("Edited ", 1);
        idle(200);

        // the editor's Save, from its options menu as the action bar builds it
        Class<?> builder = Class.forName("com.android.internal.view.menu.MenuBuilder");
        Menu menu = (Menu) builder.getConstructor(Context.class).newInstance(editor);
        editor.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        editor.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem save = menu.findItem(R.id.menu_save);
        assertTrue(save.isVisible() && save.isEnabled());
        requests.clear();
        editor.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, save);
        String upload = null;
        for (int i = 0; i < 100 && upload == null; i++) {
            idle(200);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing())
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            for (String request : requests)
                if (request.startsWith("PUT "))
                    upload = request;
        }
        assertTrue(requests.toString(), upload.startsWith("PUT /file/:sc:7:2/data " + base + "/authorization/TOKEN1 {\\rtf1"));
        assertTrue(upload, upload.contains("Edited Remote text."));
        // the save ends with its notice; the test ends after it, so no part of the save runs into the next test
        String saved = editor.getString(R.string.file_saved);
        for (int i = 0; i < 100 && !saved.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()); i++)
            idle(200);
        assertEquals(saved, org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    private static void idle(int millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        Thread.sleep(20);
    }

    @Test
    public void aRemoteFileIsDeletedFromItsLongPressMenu() throws Exception {
        FileBrowser browser = openAccount();
        BrowserTestSupport.longPress(browser, "letter.rtf", "Delete");
        BrowserTestSupport.confirm();
        final String delete = "DELETE /file/:sc:7:2 " + base + "/authorization/TOKEN1";
        idleUntil(() -> requests.contains(delete));
        assertTrue(requests.toString(), requests.contains(delete));
    }
}
