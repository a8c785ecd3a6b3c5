package com.fenlerel.office.powerpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.text.SpannableStringBuilder;

import com.fenlerel.office.exceptions.PasswordInvalidException;
import com.fenlerel.office.powerpoint.commands.InsertSlideCommand;
import com.fenlerel.office.powerpoint.commands.UpdateTextCommand;
import com.fenlerel.office.powerpoint.formats.Recognizer;
import com.fenlerel.office.powerpoint.save.SlideExporter;
import com.fenlerel.office.powerpoint.save.binary.BinarySlideSaver;
import com.fenlerel.tempFiles.TempFileFactory;
import com.fenlerel.tempFiles.TempFileManager;

import java.io.File;
import java.io.RandomAccessFile;

import org.apache.poi.hslf.b.at;
import org.apache.poi.hslf.c.d;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The .ppt layer the presentation jobs rest on, in the viewer's own steps: a presentation from the
 * template asset (openPresentation), a slide inserted from the master's layouts (insertSlide), a
 * title typed through the slide text builder and UpdateTextCommand, undo and redo, then saved as
 * .ppt (saveAs) and opened again from the file (SlideLoader).
 */
@RunWith(RobolectricTestRunner.class)
public class PptRoundTripTest {
    @Test
    public void editUndoRedoSaveAndReopen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PptResources.init(app);
        TempFileManager tempFiles = TempFileFactory.createTempFileManager(app, "/sdcard/new.ppt", false);
        d show = new d(PptResources.getInstance(), "templates/Blank.ppt", tempFiles, true);
        assertEquals(1, show.aRi());

        InsertSlideCommand insert = new InsertSlideCommand();
        insert.insertSlide(show, show.aRm()[0], 0, 1);
        show.c(insert);
        assertEquals(2, show.aRi());
        at title = show.SF()[1].aKu();

        SpannableStringBuilder text = new SpannableStringBuilder(new TextShapeStringBuilder(title,
                TextShapeStringBuilder.ViewType.SLIDE_EDIT, 2, PptResources.getInstance()).build());
        text.replace(0, text.length(), "Quarterly figures");
        UpdateTextCommand update = new UpdateTextCommand();
        update.setText2(title, text);
        show.c(update);
        assertTrue(title.getText().startsWith("Quarterly figures"));
        show.wA();
        assertTrue(!title.getText().contains("Quarterly"));
        show.wB();
        assertTrue(title.getText().startsWith("Quarterly figures"));

        File saved = save(show, new File(tempFiles.getTempDir(), "saved.ppt"));
        assertEquals(Recognizer.Format.PPT, Recognizer.detect(saved));
        d reopened = open(saved, null);
        assertEquals(2, reopened.aRi());
        assertTrue(reopened.SF()[1].aKu().getText().startsWith("Quarterly figures"));
    }

    /**
     * A password set on the presentation encrypts the saved file: it is recognized as protected,
     * refused without the password and with a wrong one, and opens with the right one.
     */
    @Test
    public void passwordProtectedSave() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PptResources.init(app);
        TempFileManager tempFiles = TempFileFactory.createTempFileManager(app, "/sdcard/locked.ppt", false);
        d show = new d(PptResources.getInstance(), "templates/Blank.ppt", tempFiles, true);
        show.kv("open sesame");
        File saved = save(show, new File(tempFiles.getTempDir(), "locked.ppt"));

        assertEquals(Recognizer.Format.PASSWORD_PROTECTED_PPT, Recognizer.detect(saved));
        for (String wrong : new String[] {null, "open sesame!"}) {
            try {
                open(saved, wrong);
                fail("opened with password " + wrong);
            } catch (PasswordInvalidException expected) {
            }
        }
        assertEquals(1, open(saved, "open sesame").aRi());
    }

    private static File save(d show, File file) {
        final Throwable[] error = new Throwable[1];
        new BinarySlideSaver(new SlideExporter.SaveListener() {
            public void onStart2() {}
            public void onProgress(int progress) {}
            public void onComplete() {}
            public void onError2(Throwable e) { error[0] = e; }
        }, show, null).save(file);
        assertNull(error[0]);
        return file;
    }

    private static d open(File file, String password) throws Exception {
        return new d(new RandomAccessFile(file, "rw"), password, TempFileFactory.createTempFileManager(
                RuntimeEnvironment.getApplication(), file.getPath(), false), true);
    }
}
