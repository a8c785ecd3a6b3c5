package com.fenlerel.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import servers.SugarSyncServer;

/**
 * The online accounts on SugarSync, from the file browser's Remote files, on the stand-in server of
 * the service (stubs/servers/SugarSyncServer) over a folder: the cloud entry adds an account signed
 * in (or signed up) in its dialog (A1), the account's row opens the folder (A3), a document in it
 * opens in its editor, whose Save sends it back (A4, A5), the toolbar makes a folder and pastes a
 * local file into a folder (A5), and a file is deleted from its long-press menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SugarSyncAccountTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private SugarSyncServer server;
    private List<String> requests;

    @Before
    public void setUp() throws IOException {
        new File(temp.getRoot(), "Docs").mkdir();
        Files.write(new File(temp.getRoot(), "letter.rtf").toPath(),
                "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Arial;}}\\f0\\fs28 Remote text.\\par}".getBytes("UTF-8"));
        server = new SugarSyncServer(temp.getRoot());
        server.start();
        requests = server.requests;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 3000 && !condition.call(); i++) {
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
        assertFalse("the sign-in form has no confirm field", credentials.findViewById(R.id.confirm_password).isShown());
        if (signUp) {
            credentials.findViewById(R.id.signup_btn).performClick();
            assertTrue("Sign up shows the confirm field", credentials.findViewById(R.id.confirm_password).isShown());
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
        server.addUser("user@example.com", "secret");
        FileBrowser browser = signIn("secret", false);
        BrowserTestSupport.click(browser, "user@example.com");
        assertEquals("[Docs, letter.rtf]", names(browser).toString());
        return browser;
    }

    private static List<String> names(FileBrowser browser) {
        return BrowserTestSupport.names(browser);
    }

    @Test
    public void theCloudEntryAddsASugarSyncAccountAndAWrongPasswordIsRefused() throws Exception {
        server.addUser("user@example.com", "secret");
        FileBrowser refused = signIn("wrong", false);
        assertTrue(requests.get(0), requests.get(0).startsWith("POST /authorization "));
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
        assertTrue(requests.get(0), requests.get(0).startsWith("POST /users "));
        assertTrue(requests.get(1), requests.get(1).startsWith("POST /authorization "));
        assertEquals(1, accounts(browser).size());
    }

    /** An address whose top-level domain has more than four letters enables Sign in and signs in. */
    @Test
    public void anAddressWithALongTopLevelDomainSignsIn() throws Exception {
        server.addUser("user@example.online", "secret");
        final FileBrowser browser = BrowserTestSupport.start(new Intent(Intent.ACTION_MAIN));
        BrowserTestSupport.sideMenu(browser, "Remote files");
        BrowserTestSupport.click(browser, "Cloud storage");
        ShadowDialog.getLatestDialog().findViewById(R.id.fourth_action_button).performClick();
        AlertDialog credentials = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) credentials.findViewById(R.id.sugarsync_email)).setText("user@example.online");
        ((EditText) credentials.findViewById(R.id.sugarsync_pass)).setText("secret");
        assertTrue("OK is enabled", credentials.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        credentials.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> names(browser).contains("user@example.online"));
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
        File folder = new File(temp.getRoot(), "Docs/New");
        idleUntil(folder::isDirectory);
        assertTrue(folder.isDirectory());

        BrowserTestSupport.settle(browser);
        BrowserTestSupport.toolbar(browser, R.id.menu_edit, "Paste");
        for (int i = 0; i < 1500 && browser.ignoreReload; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("content of a.docx", new String(Files.readAllBytes(new File(temp.getRoot(), "Docs/a.docx").toPath()), "UTF-8"));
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
        for (int i = 0; i < 3000 && (view = shadowOf(browser).getNextStartedActivity()) == null; i++) {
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
        Menu menu = OptionsPanel.open(editor);
        MenuItem save = menu.findItem(R.id.menu_save);
        assertTrue(save.isVisible() && save.isEnabled());
        File letter = new File(temp.getRoot(), "letter.rtf");
        menu.performIdentifierAction(R.id.menu_save, 0);
        for (int i = 0; i < 100 && !new String(Files.readAllBytes(letter.toPath()), "UTF-8").contains("Edited"); i++) {
            idle(200);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing())
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        String upload = new String(Files.readAllBytes(letter.toPath()), "UTF-8");
        assertTrue(upload, upload.startsWith("{\\rtf1") && upload.contains("Edited Remote text."));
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
        File letter = new File(temp.getRoot(), "letter.rtf");
        idleUntil(() -> !names(browser).contains("letter.rtf"));
        assertTrue(!letter.exists());
    }
}
