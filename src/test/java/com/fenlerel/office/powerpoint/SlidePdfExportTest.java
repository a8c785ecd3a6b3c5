package com.fenlerel.office.powerpoint;

import static com.fenlerel.office.powerpoint.PresentationTestSupport.close;
import static com.fenlerel.office.powerpoint.PresentationTestSupport.idle;
import static com.fenlerel.office.powerpoint.PresentationTestSupport.makePresentation;
import static com.fenlerel.office.powerpoint.PresentationTestSupport.open;
import static com.fenlerel.office.powerpoint.PresentationTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.Uri;
import android.widget.ListView;

import com.fenlerel.office.AppResources;
import com.fenlerel.util.FileUtils;

import java.io.File;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * S19 for the presentation, from the viewer's menu: File > Print writes one page a slide,
 * of the slide size with the slide drawn on it, into the export folder, then offers the print
 * targets; the chosen print app gets the PDF. An export that cannot write its file says so and
 * offers no printing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlidePdfExportTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void closeViewer() throws Exception {
        close();
    }

    private static Dialog waitForDialog(PowerPointViewer viewer) throws InterruptedException {
        for (int i = 0; i < 50 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog)
                && ShadowToast.getLatestToast() == null; i++)
            idle();
        return ShadowDialog.getLatestDialog();
    }

    private static ListView listIn(android.view.View view) {
        if (view instanceof ListView)
            return (ListView) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = listIn(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void exportedFromTheMenuAndPrinted() throws Exception {
        ComponentName printApp = new ComponentName("com.dynamixsoftware.printhand", "com.dynamixsoftware.printhand.Print");
        IntentFilter filter = new IntentFilter("org.androidprinting.intent.action.PRINT");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        // the first slide, shown as the viewer opens, has an empty title: the screen shows its hint
        PowerPointViewer viewer = open(makePresentation(new File(tmp.getRoot(), "slides.ppt"),
                new String[] {"", "Beta"}, null));
        shadowOf(viewer.getPackageManager()).addActivityIfNotPresent(printApp);
        shadowOf(viewer.getPackageManager()).addIntentFilterForActivity(printApp, filter);

        tap(viewer, AppResources.id.menu_export_pdf);
        Dialog chooser = waitForDialog(viewer);
        assertTrue("the print targets are offered", chooser instanceof AlertDialog && chooser.isShowing());

        File[] exported = FileUtils.getExportDir(viewer, false).listFiles();
        assertEquals(1, exported.length);
        File pdf = exported[0];
        Point size = viewer._slideShow.getPageSize();
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            assertEquals(3, doc.getNumberOfPages());
            for (PDPage page : doc.getPages()) {
                assertEquals(size.x, page.getMediaBox().getWidth(), 0.5f);
                assertEquals(size.y, page.getMediaBox().getHeight(), 0.5f);
                // the slide is drawn: its background fills the whole page
                String ops = new String(page.getContents().readAllBytes(), "ISO-8859-1");
                assertTrue(ops, ops.contains("0 0 " + size.x + " " + size.y + " re\n1 1 1 rg\nf"));
            }
            // a slide's title is written as text, once, without a font pack; an empty title
            // writes no hint
            PDFTextStripper text = new PDFTextStripper();
            text.setSuppressDuplicateOverlappingText(false);
            String[] titles = {"", "Beta", ""};
            for (int i = 0; i < titles.length; i++) {
                text.setStartPage(i + 1);
                text.setEndPage(i + 1);
                assertEquals(titles[i], text.getText(doc).trim());
            }
        }

        // the print app from the chooser's list (the built-in printer first, then the print apps)
        ListView targets = listIn(chooser.getWindow().getDecorView());
        int row = -1;
        for (int i = 0; i < targets.getCount() - 1; i++) {
            Object target = targets.getItemAtPosition(i);
            if (target instanceof android.content.pm.ResolveInfo
                    && "com.dynamixsoftware.printhand".equals(((android.content.pm.ResolveInfo) target).activityInfo.packageName))
                row = i;
        }
        assertTrue("the print app is offered", row >= 0);
        targets.performItemClick(targets.getChildAt(row), row, targets.getItemIdAtPosition(row));
        idle();
        Intent print = shadowOf(viewer).getNextStartedActivity();
        assertEquals("com.dynamixsoftware.printhand", print.getPackage());
        assertEquals(Uri.fromFile(pdf), print.getData());
        assertEquals("application/pdf", print.getType());
    }

    /** With the export folder unwritable, the export reports that it did not finish. */
    @Test
    public void anUnwritableDestinationFails() throws Exception {
        PowerPointViewer viewer = open(makePresentation(new File(tmp.getRoot(), "slides2.ppt"),
                new String[] {"Alpha"}, null));
        File dir = FileUtils.getExportDir(viewer, false);
        FileUtils.deleteRecursive(dir);
        assertTrue(dir.createNewFile()); // a file where the folder should be
        tap(viewer, AppResources.id.menu_export_pdf);
        waitForDialog(viewer);
        assertEquals(viewer.getString(AppResources.string.pdf_export_cancelled), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(dir.isFile());
    }
}
