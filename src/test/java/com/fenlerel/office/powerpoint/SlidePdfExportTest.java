package com.fenlerel.office.powerpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.fenlerel.office.pdfExport.PdfExportListener;
import com.fenlerel.office.powerpoint.commands.InsertSlideCommand;
import com.fenlerel.tempFiles.TempFileFactory;
import com.fenlerel.tempFiles.TempFileManager;

import java.io.File;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.poi.hslf.c.d;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * S19 for the presentation: the slide show's PDF export (the call the viewer's startPdfExport
 * makes, which runs SlidePdfExporter on its own thread) writes one page per slide, of the slide
 * size with the slide drawn on it, reports its progress and finishes on the UI thread, and the
 * file opens as a PDF. (Text needs the fonts of /system/fonts, which the test machine lacks.)
 */
@RunWith(RobolectricTestRunner.class)
public class SlidePdfExportTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The viewer is both the export's context and its listener. */
    static class Listener extends ContextWrapper implements PdfExportListener {
        volatile Boolean failed;
        int lastProgress = -1;

        Listener(Context base) {
            super(base);
        }

        public void onProgress2(int i) {
            lastProgress = i;
        }

        public void onFinished(boolean failed) {
            this.failed = failed;
        }

        public void runOnUiThread(Runnable r) {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    @Test
    public void eachSlideBecomesAPageOfTheSlideSize() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PptResources.init(app);
        TempFileManager tempFiles = TempFileFactory.createTempFileManager(app, "/sdcard/slides.ppt", false);
        d show = new d(PptResources.getInstance(), "templates/Blank.ppt", tempFiles, true);
        InsertSlideCommand insert = new InsertSlideCommand();
        insert.insertSlide(show, show.aRm()[0], 0, 1);
        show.c(insert);
        assertEquals(2, show.aRi());

        File pdf = new File(tmp.getRoot(), "slides.pdf");
        Listener listener = new Listener(app);
        show.a(listener, Uri.fromFile(pdf), listener, PptResources.getInstance(),
                app.getResources().getDisplayMetrics(), tempFiles);
        long end = System.currentTimeMillis() + 20000;
        while (listener.failed == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(Boolean.FALSE, listener.failed);
        assertEquals(50, listener.lastProgress);
        Point size = show.aRp();
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            assertEquals(2, doc.getNumberOfPages());
            for (PDPage page : doc.getPages()) {
                assertEquals(size.x, page.getMediaBox().getWidth(), 0.5f);
                assertEquals(size.y, page.getMediaBox().getHeight(), 0.5f);
                // the slide is drawn: its background fills the whole page
                String ops = new String(page.getContents().readAllBytes(), "ISO-8859-1");
                assertTrue(ops, ops.contains("0 0 " + size.x + " " + size.y + " re\n1 1 1 rg\nf"));
            }
        }
    }

    /** An export that cannot write its file reports a failure to the viewer. */
    @Test
    public void anUnwritableDestinationFails() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PptResources.init(app);
        TempFileManager tempFiles = TempFileFactory.createTempFileManager(app, "/sdcard/slides2.ppt", false);
        d show = new d(PptResources.getInstance(), "templates/Blank.ppt", tempFiles, true);
        File dest = new File(tmp.newFile("not-a-folder"), "slides.pdf");
        Listener listener = new Listener(app);
        show.a(listener, Uri.fromFile(dest), listener, PptResources.getInstance(),
                app.getResources().getDisplayMetrics(), tempFiles);
        long end = System.currentTimeMillis() + 20000;
        while (listener.failed == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Boolean.TRUE, listener.failed);
        assertFalse(dest.exists());
    }
}
