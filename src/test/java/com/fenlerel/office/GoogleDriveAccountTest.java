package com.fenlerel.office;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.fenlerel.ActivityClasses;
import com.fenlerel.office.onlineDocs.AccountStore;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;
import com.fenlerel.office.word.WordEditor;
import com.fenlerel.office.word.WordEditorScreen;
import com.fenlerel.office.word.WordEditorView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import servers.GoogleServer;

/**
 * Google Drive from the file browser's Remote files, on the stand-in server of Google's sign-in and
 * Drive v2 (stubs/servers/GoogleServer) over a folder: the cloud entry adds an account through the
 * code's own sign-in page (A1), the account's rows open My Drive, which lists the folder's files
 * (A3), Copy and Paste put a local file into it (A5), a tap on a PDF opens it in the PDF viewer
 * (A4), a file is deleted from its long-press menu, and an expired token is renewed while a revoked
 * one sends the user back to the sign-in page (A6).
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveAccountTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private GoogleServer server;
    private List<String> requests;
    private byte[] pdf;

    @Before
    public void setUp() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(bytes);
        }
        pdf = bytes.toByteArray();
        new File(temp.getRoot(), "Docs").mkdir();
        Files.write(new File(temp.getRoot(), "slides.pdf").toPath(), pdf);
        server = new GoogleServer(temp.getRoot());
        server.start();
        requests = server.requests;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The access token a request carried. */
    private static String token(String request) {
        return request.substring(request.lastIndexOf(' ') + 1);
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
     * Opens Remote files from the side menu, taps its cloud entry and picks Google Drive; the
     * sign-in page approves. Gives the browser showing Remote files with the account's row.
     */
    private FileBrowser signIn() throws Exception {
        final FileBrowser browser = BrowserTestSupport.start(new Intent(Intent.ACTION_MAIN));
        BrowserTestSupport.sideMenu(browser, "Remote files");
        BrowserTestSupport.click(browser, "Cloud storage");
        ShadowDialog.getLatestDialog().findViewById(R.id.first_action_button).performClick();
        idleUntil(() -> names(browser).contains(GoogleServer.USER));
        return browser;
    }

    private static List<String> names(FileBrowser browser) {
        return BrowserTestSupport.names(browser);
    }

    /** Taps the account's row, then My Drive: the browser lists the Drive's root folder. */
    private FileBrowser myDrive() throws Exception {
        FileBrowser browser = signIn();
        BrowserTestSupport.click(browser, GoogleServer.USER);
        assertEquals("[My Drive, Shared with me]", names(browser).toString());
        BrowserTestSupport.click(browser, "My Drive");
        return browser;
    }

    /** The shown "Convert note.txt to a Google document?", or null. */
    private static AlertDialog question() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View message = dialog.findViewById(R.id.message);
            if (dialog.isShowing() && message instanceof TextView && ((TextView) message).getText().toString().contains("note.txt"))
                return (AlertDialog) dialog;
        }
        return null;
    }

    @Test
    public void aDriveAccountIsAddedListedAndPastedInto() throws Exception {
        FileBrowser source = BrowserTestSupport.browse(BrowserTestSupport.folder("From", "note.txt"));
        BrowserTestSupport.checkRow(source, "note.txt");
        assertTrue(BrowserTestSupport.toolbar(source, R.id.menu_copy));

        FileBrowser browser = myDrive();
        assertEquals("account://com.google/google%40example.com/", accounts(browser).get(0).toString());
        String signIn = URLDecoder.decode(requests.get(0), "UTF-8");
        assertTrue(signIn, signIn.startsWith("GET /o/oauth2/auth?") && signIn.contains("redirect_uri=urn:ietf:wg:oauth:2.0:oob"));
        assertEquals("[Docs, slides.pdf]", names(browser).toString());
        assertEquals(pdf.length, browser.itemArray[1].file.getFileSize());

        // Paste, and No to "Convert note.txt to a Google document?"
        BrowserTestSupport.toolbar(browser, R.id.menu_edit, "Paste");
        // the question itself, not another dialog that the browser shows meanwhile
        idleUntil(() -> question() != null);
        question().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        File pasted = new File(temp.getRoot(), "note.txt");
        // until the paste has reported back: a copy still running would wait for the next test
        idleUntil(() -> !browser.ignoreReload);
        assertTrue(requests.toString(), pasted.exists());
        assertEquals("content of note.txt", new String(Files.readAllBytes(pasted.toPath()), "UTF-8"));
    }

    /** A tap on the PDF's row downloads it and starts the viewer, which shows its page. */
    @Test
    public void aRemotePdfIsOpenedInThePdfViewer() throws Exception {
        FileBrowser browser = myDrive();
        BrowserTestSupport.click(browser, "slides.pdf");
        Intent view = null;
        for (int i = 0; i < 3000 && (view = shadowOf(browser).getNextStartedActivity()) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        File cached = new File(view.getData().getPath());
        assertArrayEquals(pdf, Files.readAllBytes(cached.toPath()));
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

    /** A document in My Drive opened in the word editor, typed in and saved back with Save. */
    @Test
    public void aDocumentIsSavedBackByTheEditor() throws Exception {
        Files.write(new File(temp.getRoot(), "letter.rtf").toPath(), "{\\rtf1\\ansi Remote text.\\par}".getBytes("UTF-8"));
        WordEditor editor = CloudAccountsTest.edit(myDrive(), "letter.rtf");
        WordEditorScreen.type((WordEditorView) editor.findViewById(R.id.word_editor_view), "Edited ");
        assertTrue(WordEditorScreen.menu(editor, R.id.menu_save));
        String saved = editor.getString(R.string.file_saved);
        CloudAccountsTest.confirmingUntil(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
        String upload = new String(Files.readAllBytes(new File(temp.getRoot(), "letter.rtf").toPath()), "UTF-8");
        assertTrue(upload, upload.contains("Edited Remote text."));
    }

    /** A folder whose name holds a question mark opens on a tap and lists its files. */
    @Test
    public void aFolderWhoseNameHasAQuestionMarkListsItsFiles() throws Exception {
        File plans = new File(temp.getRoot(), "Plans?");
        plans.mkdir();
        Files.write(new File(plans, "week.txt").toPath(), "Monday".getBytes("UTF-8"));
        final FileBrowser browser = myDrive();
        BrowserTestSupport.click(browser, "Plans?");
        idleUntil(() -> names(browser).contains("week.txt"));
        assertEquals("[week.txt]", names(browser).toString());
    }

    /** A file is deleted from its row's long-press menu. */
    @Test
    public void aFileIsDeletedFromItsLongPressMenu() throws Exception {
        FileBrowser browser = myDrive();
        BrowserTestSupport.longPress(browser, "slides.pdf", "Delete");
        BrowserTestSupport.confirm();
        File deleted = new File(temp.getRoot(), "slides.pdf");
        idleUntil(() -> !names(browser).contains("slides.pdf"));
        assertTrue(!deleted.exists());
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
        BrowserTestSupport.click(browser, GoogleServer.USER);

        server.expireAccessTokens();
        requests.clear();
        BrowserTestSupport.click(browser, "My Drive");
        assertEquals("[Docs, slides.pdf]", names(browser).toString());
        assertTrue(requests.toString(), requests.get(0).startsWith("GET /drive/v2/files?"));
        assertTrue(requests.toString(), requests.get(1).startsWith("POST /o/oauth2/token null"));
        assertTrue(requests.toString(), requests.get(2).startsWith("GET /drive/v2/files?"));
        assertTrue(requests.toString(), !token(requests.get(0)).equals(token(requests.get(2))));

        BrowserTestSupport.sideMenu(browser, "Remote files");
        BrowserTestSupport.click(browser, GoogleServer.USER);
        server.revoke();
        server.setApproving(false);
        requests.clear();
        AbsListView list = browser.currentListView();
        int position = names(browser).indexOf("My Drive");
        browser.onItemClick(list, BrowserTestSupport.row(browser, "My Drive"), position, position);
        idleUntil(() -> requests.size() >= 4);
        Dialog signInPage = ShadowDialog.getLatestDialog();
        assertTrue(requests.toString(), requests.get(2).startsWith("GET /o/oauth2/auth?"));
        signInPage.cancel();
        BrowserTestSupport.settle(browser);
        // the browser stays at the account with nothing left waiting
        assertEquals(Uri.parse(accounts(browser).get(0).toString()), browser.currentUri);
        assertEquals("[My Drive, Shared with me]", names(browser).toString());
        assertTrue(!signInPage.isShowing());
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertTrue(dialog.toString(), !(dialog instanceof ProgressDialog) || !dialog.isShowing());
    }
}
