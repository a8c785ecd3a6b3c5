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
import android.view.inputmethod.EditorInfo;

import com.fenlerel.office.onlineDocs.AccountStore;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;
import com.fenlerel.office.recentFiles.RecentFilesClient;
import com.fenlerel.office.recentFiles.RecentFilesService;
import com.fenlerel.office.word.WordEditor;
import com.fenlerel.office.word.WordEditorLauncher;
import com.fenlerel.office.word.WordEditorScreen;
import com.fenlerel.office.word.WordEditorView;
import com.dropbox.client2.android.AuthActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import servers.BoxServer;
import servers.DropboxServer;
import servers.OneDriveServer;
import servers.StandInServer;

/**
 * The online accounts on Box, Dropbox and OneDrive, from the file browser's Remote files, on the
 * stand-in server of each service (stubs/servers) over a folder: the cloud entry adds an account
 * (A1), its row opens the account's root folder, which lists the folder's files (A3), a file opens
 * (A4) and the browser's Copy and Paste put a local file into the folder (A5); a Dropbox file is
 * checked, copied out to a local folder and deleted from its long-press menu, and the account is
 * removed from Remote files through the same menu.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountsTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private File files;
    private StandInServer server;

    @Before
    public void setUp() throws IOException {
        files = temp.getRoot();
        new File(files, "Docs").mkdir();
        Files.write(new File(files, "a.txt").toPath(), "hello".getBytes("UTF-8"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void serve(StandInServer service) throws IOException {
        server = service.start();
    }

    private static ArrayList<BaseAccount> accounts(FileBrowser browser) {
        return new AccountStore(browser, ".accountSettings").getAccounts();
    }

    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 3000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Opens Remote files from the side menu, taps its cloud entry and the service's button; the
     * Dropbox sign-in screen gets the token and closes, and the browser comes back to the front.
     * Gives the browser showing Remote files with the new account's row.
     */
    private FileBrowser signIn(int button, String account) throws Exception {
        ActivityController<FileBrowser> controller = Robolectric.buildActivity(FileBrowser.class, new Intent(Intent.ACTION_MAIN)).setup();
        final FileBrowser browser = controller.get();
        BrowserTestSupport.settle(browser);
        while (shadowOf(browser).getNextStartedActivity() != null) {
        }
        BrowserTestSupport.sideMenu(browser, "Remote files");
        assertEquals("[Cloud storage]", names(browser).toString());
        click(browser, "Cloud storage");
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        Intent started = shadowOf(browser).getNextStartedActivity();
        if (started != null) {
            AuthActivity signIn = Robolectric.buildActivity(AuthActivity.class, started).setup().get();
            idleUntil(signIn::isFinishing);
            controller.pause().resume();
        }
        idleUntil(() -> names(browser).contains(account));
        assertEquals(1, accounts(browser).size());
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
        for (int i = 0; i < 1500 && browser.ignoreReload; i++) {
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

    /** A tap on a.txt downloads it and starts its viewer on the downloaded copy. */
    private static void opensTheTextFile(FileBrowser folder) throws Exception {
        click(folder, "a.txt");
        Intent view = null;
        for (int i = 0; i < 3000 && (view = shadowOf(folder).getNextStartedActivity()) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("hello", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), "UTF-8"));
        assertEquals(view.getComponent().getClassName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(view.getData(), "text/plain"), 0).activityInfo.name);
    }

    /** The pasted file is in the service's folder. */
    private void assertPasted() throws IOException {
        assertTrue(server.requests.toString(), new File(files, "note.txt").exists());
        assertEquals("content of note.txt", new String(Files.readAllBytes(new File(files, "note.txt").toPath()), "UTF-8"));
    }

    @Test
    public void aBoxAccountIsAddedListedOpenedAndPastedInto() throws Exception {
        serve(new BoxServer(files));
        copyNote();
        FileBrowser folder = openAccount(signIn(R.id.third_action_button, BoxServer.USER), BoxServer.USER, "[Docs, a.txt]");
        opensTheTextFile(folder);
        paste(folder);
        assertPasted();
    }

    @Test
    public void aDropboxAccountIsAddedListedAndPastedInto() throws Exception {
        serve(new DropboxServer(files));
        copyNote();
        paste(openAccount(signIn(R.id.second_action_button, DropboxServer.USER), DropboxServer.USER, "[docs, a.txt]"));
        assertPasted();
    }

    @Test
    public void aOneDriveAccountIsAddedListedOpenedAndPastedInto() throws Exception {
        serve(new OneDriveServer(files));
        copyNote();
        FileBrowser folder = openAccount(signIn(R.id.fifth_action_button, OneDriveServer.USER), OneDriveServer.USER,
                "[Docs, " + org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.skydrive_shared_with_me_folder_name) + ", a.txt]");
        opensTheTextFile(folder);
        paste(folder);
        assertPasted();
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
        serve(new DropboxServer(files));
        FileBrowser folder = openAccount(signIn(R.id.second_action_button, DropboxServer.USER), DropboxServer.USER, "[docs, a.txt]");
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
        serve(new DropboxServer(files));
        FileBrowser folder = openAccount(signIn(R.id.second_action_button, DropboxServer.USER), DropboxServer.USER, "[docs, a.txt]");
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
        idleUntil(() -> !names(folder).contains("a.txt"));
        assertTrue(!new File(files, "a.txt").exists());

        BrowserTestSupport.sideMenu(folder, "Remote files");
        longPress(folder, DropboxServer.USER, "Delete");
        confirm();
        BrowserTestSupport.settle(folder);
        assertEquals(0, accounts(folder).size());
        assertEquals("[Cloud storage]", names(folder).toString());
    }

    /** Waits, confirming as offered the RTF encoding that the editor asks at open and save. */
    static void confirmingUntil(Callable<Boolean> condition) throws Exception {
        idleUntil(() -> {
            if (ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing())
                ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            return condition.call();
        });
    }

    /** A tap on the row of an .rtf downloads it and opens it in the word editor. */
    static WordEditor edit(FileBrowser folder, String name) throws Exception {
        click(folder, name);
        Intent view = null;
        for (int i = 0; i < 3000 && (view = shadowOf(folder).getNextStartedActivity()) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        android.app.Activity launcher = Robolectric.buildActivity(WordEditorLauncher.class, view).setup().get();
        WordEditor editor = Robolectric.buildActivity(WordEditor.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        confirmingUntil(() -> WordEditorScreen.document(editor) != null && !WordEditorScreen.document(editor).isStateLoading());
        WordEditorScreen.idle();
        return editor;
    }

    /**
     * A document at the top of a Box account, opened from its row, typed in and saved with the
     * editor's Save: the server's file takes the text and the save ends with its notice, no error.
     */
    @Test
    public void aBoxDocumentAtTheTopIsSavedBackByTheEditor() throws Exception {
        Files.write(new File(files, "letter.rtf").toPath(),
                "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Arial;}}\\f0\\fs28 Remote text.\\par}".getBytes("UTF-8"));
        serve(new BoxServer(files));
        FileBrowser folder = openAccount(signIn(R.id.third_action_button, BoxServer.USER), BoxServer.USER, "[Docs, a.txt, letter.rtf]");
        WordEditor editor = edit(folder, "letter.rtf");
        WordEditorScreen.type((WordEditorView) editor.findViewById(R.id.word_editor_view), "Edited ");

        assertTrue(WordEditorScreen.menu(editor, R.id.menu_save));
        String saved = editor.getString(R.string.file_saved);
        File letter = new File(files, "letter.rtf");
        confirmingUntil(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(saved, ShadowToast.getTextOfLatestToast());
        String upload = new String(Files.readAllBytes(letter.toPath()), "UTF-8");
        assertTrue(upload, upload.contains("Edited Remote text."));
    }

    /**
     * A Box document saved with Save as under a new name into a folder of the account, then typed
     * in and saved again with Save, which saves a new version of the new file.
     */
    @Test
    public void aBoxDocumentIsSavedAsIntoAFolderAndSavedAgain() throws Exception {
        Files.write(new File(files, "letter.rtf").toPath(), "{\\rtf1\\ansi Remote text.\\par}".getBytes("UTF-8"));
        serve(new BoxServer(files));
        FileBrowser folder = openAccount(signIn(R.id.third_action_button, BoxServer.USER), BoxServer.USER, "[Docs, a.txt, letter.rtf]");
        String docs = folder.itemArray[0].file.getUri().toString();
        WordEditor editor = edit(folder, "letter.rtf");

        assertTrue(WordEditorScreen.menu(editor, R.id.menu_save_as));
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        Intent location = shadowOf(editor).getNextStartedActivityForResult().intent;
        shadowOf(editor).receiveResult(location, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse(docs + "/copy.rtf")));
        String saved = editor.getString(R.string.file_saved);
        confirmingUntil(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[copy.rtf]", java.util.Arrays.toString(new File(files, "Docs").list()));

        ShadowToast.reset();
        WordEditorScreen.type((WordEditorView) editor.findViewById(R.id.word_editor_view), "Edited ");
        assertTrue(WordEditorScreen.menu(editor, R.id.menu_save));
        confirmingUntil(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
        String upload = new String(Files.readAllBytes(new File(files, "Docs/copy.rtf").toPath()), "UTF-8");
        assertTrue(upload, upload.contains("Edited Remote text."));
    }
}
