/*
 * Sends the receiver the two kinds of OneCloud request and checks the activity each one starts. An
 * edit request should open the editor for the file's type on a OneCloud uri that carries the
 * folder, name and token, and should pass the request data along. A create request should carry
 * the new-document action and a uri with only the token. The create intent is then followed
 * through the launcher into the editor, until the editor shows an untitled document.
 */
package com.fenlerel.boxonecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.box.onecloud.android.BoxOneCloudReceiver;
import com.box.onecloud.android.OneCloudData;
import com.fenlerel.office.FileOpenIntents;
import com.fenlerel.office.R;
import com.fenlerel.office.word.WordEditor;
import com.fenlerel.office.word.WordEditorLauncher;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Box app's OneCloud requests, sent to the receiver that the manifest registers: an edit
 * request opens the file's editor on the file's OneCloud uri, a create request starts the editor of
 * the file's type on a new document.
 */
@RunWith(RobolectricTestRunner.class)
public class MSBoxOneCloudReceiverTest {

    /**
     * Addresses the receiver by explicit component, delivers the broadcast, and returns the first
     * activity it started, failing if there was none.
     */
    private static Intent send(String action, OneCloudData data) {
        Application app = RuntimeEnvironment.getApplication();
        Intent request = new Intent(action).setComponent(new ComponentName(app, MSBoxOneCloudReceiver.class))
                .putExtra(BoxOneCloudReceiver.EXTRA_ONE_CLOUD, data);
        app.sendBroadcast(request);
        // Robolectric delivers broadcasts on the main looper, so no started activity is recorded
        // until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("the request starts an activity", started);
        return started;
    }

    @Test
    public void editAndCreateRequestsStartTheDocumentsEditor() throws Exception {
        // The expected class comes from the same resolution the app uses for docx, so the test
        // does not hard-code an editor class.
        Class<?> editor = FileOpenIntents.resolveActivityClass("docx", RuntimeEnvironment.getApplication(), null);
        Intent edit = send(BoxOneCloudReceiver.ACTION_EDIT_FILE, new OneCloudData("report.docx", null, "Docs", 42));
        assertEquals(editor.getName(), edit.getComponent().getClassName());
        // Folder Docs, name report.docx and token 42 become the path /Docs/report.docx with query
        // token=42.
        Uri uri = Uri.parse("boxonecloud://com.fenlerel.boxonecloud.receiver/Docs/report.docx?token=42");
        assertEquals(uri, edit.getData());
        assertEquals(uri.toString(), edit.getStringExtra(RuntimeEnvironment.getApplication().getPackageName() + ".files.originalUri"));
        assertEquals("report.docx", ((OneCloudData) edit.getParcelableExtra(BoxOneCloudReceiver.EXTRA_ONE_CLOUD)).getFileName());

        // A create request names no file, only a mime type and the folder "/", and its expected
        // uri has no path at all.
        Intent create = send(BoxOneCloudReceiver.ACTION_CREATE_FILE,
                new OneCloudData(null, "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "/", 7));
        assertEquals("com.fenlerel.office.Intent.NEW_DOCUMENT", create.getAction());
        assertEquals(editor.getName(), create.getComponent().getClassName());
        assertEquals(Uri.parse("boxonecloud://com.fenlerel.boxonecloud.receiver?token=7"), create.getData());

        // the launcher starts the editor on a new, untitled document, marked as the browser marks its own
        WordEditorLauncher launcher = Robolectric.buildActivity(WordEditorLauncher.class, create).setup().get();
        // The launcher starts the editor for a result, so it is read from the for-result queue.
        Intent opened = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals("com.fenlerel.office.Intent.NEW_DOCUMENT", opened.getAction());
        assertTrue(opened.getBooleanExtra("com.fenlerel.office.registration.shown", false));
        WordEditor word = Robolectric.buildActivity(WordEditor.class, opened).setup().get();
        // the editor builds the document on its worker thread
        for (int i = 0; i < 200 && !String.valueOf(word.getTitle()).startsWith(word.getString(R.string.untitled_document)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // The loop above runs at most 200 rounds. Each round advances main-looper time by 100 ms
        // and sleeps 50 ms of real time, about 10 seconds in all, so the worker thread can set the
        // title.
        assertTrue(String.valueOf(word.getTitle()), String.valueOf(word.getTitle()).startsWith(word.getString(R.string.untitled_document)));
    }
}
