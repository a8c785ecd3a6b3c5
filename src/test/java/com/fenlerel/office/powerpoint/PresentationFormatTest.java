package com.fenlerel.office.powerpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.exceptions.ErrorActivity;
import com.fenlerel.olewriter.OleFileWriter;
import com.fenlerel.olewriter.OleOutputStream;

import org.apache.poi.hslf.exceptions.CorruptPowerPointFileException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * P1: the viewer routes a file by its content, whatever its name: a zip package named .ppt opens
 * as the .pptx it is, a compound file (the program's own OLE writer makes it) whose Current User
 * record carries the encryption token goes to the password prompt, anything else is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class PresentationFormatTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File ppt(String name, int token) throws Exception {
        File file = folder.newFile(name);
        OleFileWriter writer = new OleFileWriter(file);
        OleOutputStream document = writer.createStream("PowerPoint Document");
        document.write(new byte[64]);
        document.close();
        // the Current User record: header, size 20, token, offset of the last edit, user name
        byte[] user = new byte[8 + 20];
        user[2] = (byte) 0xF6;
        user[3] = (byte) 0x0F;
        user[4] = 20;
        user[8] = 20;
        for (int i = 0; i < 4; i++) {
            user[12 + i] = (byte) (token >> (8 * i));
        }
        OleOutputStream current = writer.createStream("Current User");
        current.write(user);
        current.close();
        writer.close();
        return file;
    }

    /** The viewer that the launcher starts for the file, as the browser hands it over (not waiting for the load). */
    private static PowerPointViewer start(File file) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/vnd.ms-powerpoint");
        intent.setClass(RuntimeEnvironment.getApplication(), PowerPointEditorLauncher.class);
        PowerPointEditorLauncher launcher = Robolectric.buildActivity(PowerPointEditorLauncher.class, intent).setup().get();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(PowerPointViewer.class.getName(), started.getComponent().getClassName());
        PowerPointViewer viewer = Robolectric.buildActivity(PowerPointViewer.class, started).setup().get();
        for (int i = 0; i < 3; i++)
            PresentationTestSupport.idle();
        return viewer;
    }

    @Test
    public void filesAreRoutedByTheirContent() throws Exception {
        // a .pptx package named .ppt opens with its slides
        File pptx = PresentationTestSupport.makePresentation(folder.newFile("deck.pptx"), new String[] {"Packaged"}, null);
        File named = new File(folder.getRoot(), "deck.ppt");
        assertTrue(pptx.renameTo(named));
        PowerPointViewer viewer = start(named);
        for (int i = 0; i < 50 && viewer._slideShow == null; i++)
            PresentationTestSupport.idle();
        assertNotNull("the package opens", viewer._slideShow);
        assertTrue(viewer._slideShow.SF()[0].aKu().getText().startsWith("Packaged"));

        // a compound file whose Current User record carries the encryption token asks for the password
        start(ppt("locked.ppt", 0xF3D1C4DF));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue("the password prompt", prompt != null && prompt.isShowing()
                && prompt.findViewById(AppResources.AppViewIds.password) != null);
        prompt.dismiss();

        // anything else is refused: the error screen says the file is damaged
        File text = folder.newFile("notes.ppt");
        FileOutputStream out = new FileOutputStream(text);
        out.write("not a presentation".getBytes("UTF-8"));
        out.close();
        viewer = start(text);
        Intent error = shadowOf(viewer).getNextStartedActivity();
        assertNotNull("the error screen", error);
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        assertTrue(String.valueOf(error.getSerializableExtra("com.fenlerel.office.exceptions.extra.throwable")),
                error.getSerializableExtra("com.fenlerel.office.exceptions.extra.throwable") instanceof CorruptPowerPointFileException);
    }
}
