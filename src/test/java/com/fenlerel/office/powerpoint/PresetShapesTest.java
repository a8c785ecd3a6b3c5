/*
 * Robolectric tests that open presentations in the viewer, drive the Insert shape gallery and
 * compare drawn slides pixel by pixel. Each fixture starts from the template's blank slide saved
 * as .pptx by blankPptx, and withShapes can splice extra shape XML into that slide. open goes
 * through the launcher activity and waits for the viewer's _slideShow; idle advances the main
 * looper, so steps that post work are followed by it. Drawings become boolean masks indexed
 * [x][y]: bounds finds a shape's box in them, and share measures how full a part of that box is.
 * Shape checks are therefore proportions of the box rather than exact pixels.
 */
package com.fenlerel.office.powerpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.powerpoint.save.SlideExporter;
import com.fenlerel.office.powerpoint.save.pptx.PptxSlideSaver;
import com.fenlerel.office.powerpoint.shapes.AutoShapePicker;
import com.fenlerel.office.ui.InsertShapePreview;
import com.fenlerel.tempFiles.TempFileFactory;
import com.fenlerel.tempFiles.TempFileManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hslf.b.w;
import org.apache.poi.hslf.c.d;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Preset shapes in the presentation: the Insert shape gallery draws every cell in its outline, a
 * star chosen there is put on the slide and comes back as a star from .pptx and .ppt, a right
 * arrow as a right arrow from .pptx, which keeps a shape's adjust values; a .pptx slide's right
 * arrow and callout are drawn in their outlines.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class PresetShapesTest {

    /**
     * Each test gets its own folder, and the files made in it are deleted after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void idle() throws InterruptedException {
        // Five rounds of 200 ms of main looper time each, so one call moves the looper on by a
        // second.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // The real sleep between rounds gives threads other than the main one time to run,
            // since idleFor only runs the main looper.
            Thread.sleep(20);
        }
    }

    private static PowerPointViewer open(File file) throws Exception {
        // The MIME type follows the extension alone: a name ending in .pptx gets the OpenXML type,
        // and any other name, .ppt included, gets the older PowerPoint type.
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), file.getName().endsWith(".pptx")
                ? "application/vnd.openxmlformats-officedocument.presentationml.presentation"
                : "application/vnd.ms-powerpoint");
        intent.setClass(RuntimeEnvironment.getApplication(), PowerPointEditorLauncher.class);
        PowerPointEditorLauncher launcher = Robolectric.buildActivity(PowerPointEditorLauncher.class, intent)
                .setup().get();
        // The launcher does not show the file itself; the test takes the intent it started and
        // builds the viewer from that.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        PowerPointViewer viewer = Robolectric.buildActivity(PowerPointViewer.class, started).setup().get();
        // Polls up to 100 idle calls, about 100 seconds of looper time, until the presentation is
        // loaded; the assertion below fails if it never is.
        for (int i = 0; i < 100 && viewer._slideShow == null; i++)
            idle();
        assertNotNull("the presentation loads", viewer._slideShow);
        // One more idle after loading lets the first slide settle before callers draw the view.
        idle();
        return viewer;
    }

    /** The template's blank slide alone, written as .pptx. */
    private File blankPptx(String name) throws Exception {
        // PptResources must be initialised before getInstance is called two lines below.
        PptResources.init(RuntimeEnvironment.getApplication());
        TempFileManager tempFiles = TempFileFactory.createTempFileManager(RuntimeEnvironment.getApplication(),
                "/sdcard/" + name, false);
        d show = new d(PptResources.getInstance(), "templates/Blank.ppt", tempFiles, true);
        File file = tmp.newFile(name);
        // A one-element array, because the anonymous listener can only write to an effectively
        // final variable; onError2 stores the failure here.
        final Throwable[] error = new Throwable[1];
        new PptxSlideSaver(new SlideExporter.SaveListener() {
            public void onStart2() {}
            public void onProgress(int progress) {}
            public void onComplete() {}
            public void onError2(Throwable e) { error[0] = e; }
        }, show, null, false, tempFiles).save(file);
        // A save that reported an error fails the fixture instead of handing back a broken file.
        assertNull(error[0]);
        return file;
    }

    /** A copy of a .pptx with shapes added to its first slide. */
    private File withShapes(File pptx, String shapes, String name) throws Exception {
        File file = tmp.newFile(name);
        ZipFile in = new ZipFile(pptx);
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        // Every entry is copied under its own name, and only the first slide's XML is changed.
        for (Enumeration<? extends ZipEntry> entries = in.entries(); entries.hasMoreElements();) {
            ZipEntry entry = entries.nextElement();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            InputStream stream = in.getInputStream(entry);
            byte[] buffer = new byte[4096];
            // Reads until read returns -1 at the end of the entry.
            for (int n; (n = stream.read(buffer)) > 0;)
                data.write(buffer, 0, n);
            byte[] bytes = data.toByteArray();
            if (entry.getName().equals("ppt/slides/slide1.xml"))
                bytes = new String(bytes, "UTF-8").replace("</p:spTree>", shapes + "</p:spTree>").getBytes("UTF-8");
            out.putNextEntry(new ZipEntry(entry.getName()));
            out.write(bytes);
            out.closeEntry();
        }
        // Closing the output writes the zip's central directory; without it the copy could not be
        // opened as a zip.
        out.close();
        in.close();
        return file;
    }

    private static Bitmap draw(View view) {
        // Draws at the view's laid-out size, so the view must already have been laid out; a width
        // or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Pixels that differ from the blank slide, as a mask. */
    private static boolean[][] changed(Bitmap blank, Bitmap drawn) {
        // The blank bitmap must be at least as large as the drawn one, or getPixel throws; in
        // these tests both are slide views drawn by draw.
        boolean[][] mask = new boolean[drawn.getWidth()][drawn.getHeight()];
        for (int x = 0; x < drawn.getWidth(); x++)
            for (int y = 0; y < drawn.getHeight(); y++)
                mask[x][y] = blank.getPixel(x, y) != drawn.getPixel(x, y);
        return mask;
    }

    private static Rect bounds(boolean[][] mask, int fromX, int toX) {
        Rect r = null;
        // Scans columns from fromX up to toX, excluded, over every row; the last test splits the
        // slide into left and right parts this way.
        for (int x = fromX; x < toX; x++)
            for (int y = 0; y < mask[0].length; y++)
                if (mask[x][y]) {
                    // Rect's right and bottom are exclusive, so a single pixel at (x, y) is the
                    // rect x..x+1, y..y+1, and union then grows it to cover each later pixel.
                    if (r == null) r = new Rect(x, y, x + 1, y + 1);
                    else r.union(x, y);
                }
        // Null when no pixel in the columns is set; callers assert or check for non-null before
        // using the result.
        return r;
    }

    /** Share of the rectangle's pixels that are set. */
    private static float share(boolean[][] mask, int left, int top, int right, int bottom) {
        int set = 0;
        for (int x = left; x < right; x++)
            for (int y = top; y < bottom; y++)
                if (mask[x][y]) set++;
        // Example: a 10 by 4 rectangle with 12 set pixels gives 12 / 40 = 0.3. An empty rectangle
        // gives 0 / 0, which is NaN, and every comparison with NaN is false, so the assertion that
        // uses it fails.
        return set / (float) ((right - left) * (bottom - top));
    }

    /**
     * A five-pointed star: its top tip stands alone in the middle of its top edge, its top corners
     * and the gap between its legs stay empty, and it covers well under its bounding box.
     */
    private static void assertStar(boolean[][] mask, Rect r) {
        // Checked first, so the later checks never run on a null box.
        assertTrue("a shape is drawn: " + r, r != null && r.width() > 20 && r.height() > 20);
        int w = r.width(), h = r.height();
        // With integer division, a box 200 by 200 gives a tip band from centerX - 10 to centerX +
        // 11, which is 21 columns, over the top 20 rows; over 30% of it must be set.
        assertTrue("the tip, in the middle of the top", share(mask, r.centerX() - w / 20, r.top, r.centerX() + w / 20 + 1,
                r.top + h / 10) > 0.3f);
        assertTrue("no top left corner", share(mask, r.left, r.top, r.left + w / 5, r.top + h / 5) < 0.05f);
        assertTrue("no top right corner", share(mask, r.right - w / 5, r.top, r.right, r.top + h / 5) < 0.05f);
        // The band at the bottom middle, h / 12 rows high, lies between the two lower points, so
        // it must stay almost empty.
        assertTrue("a gap between the legs", share(mask, r.centerX() - w / 20, r.bottom - h / 12, r.centerX() + w / 20 + 1,
                r.bottom) < 0.1f);
        // A fifth of the box in each direction around the centre must be almost fully covered,
        // because the reopened star is drawn filled.
        assertTrue("the middle is filled", share(mask, r.centerX() - w / 10, r.centerY() - h / 10, r.centerX() + w / 10,
                r.centerY() + h / 10) > 0.9f);
    }

    private static void collect(View view, List<InsertShapePreview> cells) {
        // Depth first, in child order; a cell's own children are not searched.
        if (view instanceof InsertShapePreview)
            cells.add((InsertShapePreview) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), cells);
    }

    /** Pixels of the cell's outline colour (the grey of the stroke over the cell's background). */
    private static boolean[][] outline(InsertShapePreview cell) {
        // A new ARGB_8888 bitmap starts fully transparent, so any pixel the cell leaves untouched
        // stays at alpha 0.
        Bitmap bitmap = Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888);
        cell.draw(new Canvas(bitmap));
        boolean[][] mask = new boolean[bitmap.getWidth()][bitmap.getHeight()];
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                mask[x][y] = Color.alpha(bitmap.getPixel(x, y)) > 200;
        return mask;
    }

    /** Taps the gallery's cell. */
    private static void choose(InsertShapePreview cell) throws InterruptedException {
        GridView grid = (GridView) cell.getParent();
        // The grid's children cover only its visible rows, so the child index is offset by the
        // first visible position to get the adapter position.
        int position = grid.indexOfChild(cell) + grid.getFirstVisiblePosition();
        // performItemClick returns true only when an item click listener handled the click.
        assertTrue(grid.performItemClick(cell, position, grid.getItemIdAtPosition(position)));
        // The choice is handled through the looper, so the test idles before checking the slide.
        idle();
    }

    @Test
    public void galleryCellsAreOutlinedAndAStarIsInsertedSavedAndReopened() throws Exception {
        PowerPointViewer viewer = open(blankPptx("blank.pptx"));
        // The slide drawn before any insertion; later masks count only the pixels that differ from
        // it.
        Bitmap blank = draw(viewer.getCurrentSlideView());

        PresentationTestSupport.tap(viewer, AppResources.id.menu_insert_shape);
        Dialog gallery = ShadowDialog.getLatestDialog();
        assertTrue("the gallery shows: " + gallery, gallery instanceof AutoShapePicker && gallery.isShowing());

        List<InsertShapePreview> cells = new ArrayList<>();
        collect(gallery.getWindow().getDecorView(), cells);
        // collect finds only cells that exist as views, so this counts the cells the dialog has
        // laid out.
        assertEquals(114, cells.size());
        InsertShapePreview star = null;
        for (InsertShapePreview cell : cells) {
            boolean[][] mask = outline(cell);
            Rect r = bounds(mask, 0, mask.length);
            // Each cell's opaque pixels must span more than 30 in width plus height, so an empty
            // or dot-sized preview fails.
            assertTrue("shape " + cell.getShapeData() + " has an outline", r != null && r.width() + r.height() > 30);
            // Shape data 12 marks the star cell, and the same number is looked for on the slide
            // after insertion and after reopening.
            if (Integer.valueOf(12).equals(cell.getShapeData())) {
                star = cell;
                // the outline alone: the tips are drawn, the middle is not
                assertTrue(share(mask, r.centerX() - 3, r.top, r.centerX() + 3, r.top + 4) > 0.2f);
                assertTrue(share(mask, r.left, r.top, r.left + r.width() / 5, r.top + r.height() / 5) < 0.05f);
                // Exactly zero set pixels in the 10 by 10 centre, because the preview draws the
                // outline only; the reopened star is checked as filled instead.
                assertTrue(share(mask, r.centerX() - 5, r.centerY() - 5, r.centerX() + 5, r.centerY() + 5) == 0);
            }
        }
        assertNotNull(star);

        choose(star);
        assertFalse(gallery.isShowing());
        int stars = 0;
        // Counts the first slide's shapes whose aJl() is 12; exactly one must be there, so the
        // choice added one star and no duplicate.
        for (w shape : viewer._slideShow.SF()[0].aJE())
            if (shape.aJl() == 12) stars++;
        assertEquals("the star is on the slide", 1, stars);

        // saveAs gets index 0 for the .pptx file and 1 for the .ppt file.
        File pptx = PresentationTestSupport.saveAs(viewer, 0, new File(tmp.getRoot(), "star.pptx"));
        File ppt = PresentationTestSupport.saveAs(viewer, 1, new File(tmp.getRoot(), "star.ppt"));
        // a copy: the launcher hands the file that a viewer holds back to that viewer
        File copy = new File(tmp.getRoot(), "copy.ppt");
        java.nio.file.Files.copy(ppt.toPath(), copy.toPath());
        // Both files are reopened by the local open, which waits for loading, and the .ppt is read
        // through its copy.
        for (File saved : new File[] {pptx, copy}) {
            PowerPointViewer reopened = open(saved);
            boolean found = false;
            for (w shape : reopened._slideShow.SF()[0].aJE())
                found |= shape.aJl() == 12;
            assertTrue(saved.getName() + " holds the star", found);
            // Compared with the blank slide drawn at the start, so the mask holds only the star.
            boolean[][] mask = changed(blank, draw(reopened.getCurrentSlideView()));
            assertStar(mask, bounds(mask, 0, mask.length));
        }
    }

    /** A star that the gallery puts on the slide, away from its corner, has its text box in its middle. */
    @Test
    public void aGalleryStarsTextBoxIsInItsMiddle() throws Exception {
        PowerPointViewer viewer = open(blankPptx("blank.pptx"));
        PresentationTestSupport.tap(viewer, AppResources.id.menu_insert_shape);
        List<InsertShapePreview> cells = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), cells);
        // Each cell with shape data 12 is chosen; if none is found, star stays null and the last
        // line ends in a NullPointerException.
        for (InsertShapePreview cell : cells)
            if (Integer.valueOf(12).equals(cell.getShapeData()))
                choose(cell);
        w star = null;
        for (w shape : viewer._slideShow.SF()[0].aJE())
            if (shape.aJl() == 12) star = shape;
        // The two rectangles' centres must agree within 1 unit along x.
        assertEquals(star.TK().centerX(), ((org.apache.poi.hslf.b.at) star).aLt().centerX(), 1f);
    }

    @Test
    public void aGalleryArrowAndAnArrowsAdjustValuesAreSavedToPptx() throws Exception {
        // an arrow with a narrow shaft (adj1) and a long head (adj2)
        File file = withShapes(blankPptx("plain.pptx"), shape(20, "rightArrow", 914400, 1828800, 2743200, 1371600)
                .replace("<a:avLst/>", "<a:avLst><a:gd name=\"adj1\" fmla=\"val 30000\"/>"
                        + "<a:gd name=\"adj2\" fmla=\"val 70000\"/></a:avLst>"), "adjusted.pptx");
        PowerPointViewer viewer = PresentationTestSupport.open(file);

        PresentationTestSupport.tap(viewer, AppResources.id.menu_insert_shape);
        Dialog gallery = ShadowDialog.getLatestDialog();
        List<InsertShapePreview> cells = new ArrayList<>();
        collect(gallery.getWindow().getDecorView(), cells);
        for (InsertShapePreview cell : cells)
            if (Integer.valueOf(13).equals(cell.getShapeData()))
                choose(cell);

        File saved = PresentationTestSupport.saveAs(viewer, 0, new File(tmp.getRoot(), "arrows.pptx"));
        // closed: nothing is left unsaved, so the viewer ends and lets the file go
        PresentationTestSupport.tap(viewer, AppResources.id.menu_close);
        assertTrue(viewer.isFinishing());
        PresentationTestSupport.close();

        List<String> arrows = new ArrayList<>();
        // The saved file is reopened with the local open; shapes whose aJl() is 1 are left out, so
        // only the two arrows remain in the list.
        for (w shape : open(saved)._slideShow.SF()[0].aJE())
            if (shape.aJl() != 1)
                arrows.add(shape.aJl() + ": " + shape.bd(0, -1) + ", " + shape.bd(1, -1));
        // rightArrow comes back as 212; 30000 and 70000 hundred-thousandths of 21600
        assertTrue("the file's arrow keeps its adjust values: " + arrows, arrows.remove("212: 6480, 15120"));
        // With the file's arrow removed, the list must hold exactly the gallery's arrow, so an
        // extra or a missing shape fails.
        assertEquals("the gallery's arrow, with the preset's own adjust values", List.of("212: -1, -1"), arrows);
    }

    private static String shape(int id, String preset, int x, int y, int cx, int cy) {
        // One p:sp element with the given id and preset, an empty adjust list, red fill and a
        // black line of 12700 EMU; x, y, cx and cy are in EMU, 914400 to the inch.
        return "<p:sp><p:nvSpPr><p:cNvPr id=\"" + id + "\" name=\"" + preset + "\"/><p:cNvSpPr/><p:nvPr/></p:nvSpPr>"
                + "<p:spPr><a:xfrm><a:off x=\"" + x + "\" y=\"" + y + "\"/><a:ext cx=\"" + cx + "\" cy=\"" + cy + "\"/></a:xfrm>"
                + "<a:prstGeom prst=\"" + preset + "\"><a:avLst/></a:prstGeom>"
                + "<a:solidFill><a:srgbClr val=\"C00000\"/></a:solidFill>"
                + "<a:ln w=\"12700\"><a:solidFill><a:srgbClr val=\"000000\"/></a:solidFill></a:ln></p:spPr></p:sp>";
    }

    @Test
    public void pptxRightArrowAndCalloutAreDrawnInTheirOutlines() throws Exception {
        File blankFile = blankPptx("plain.pptx");
        // a right arrow on the slide's left half, a rectangular callout on its right half
        File file = withShapes(blankFile, shape(20, "rightArrow", 914400, 1828800, 2743200, 1371600)
                + shape(21, "wedgeRectCallout", 5486400, 1828800, 2743200, 1371600), "shapes.pptx");
        // The reference is the blank file drawn in its own viewer, with nothing spliced in.
        Bitmap blank = draw(open(blankFile).getCurrentSlideView());
        PowerPointViewer viewer = open(file);
        int[] types = new int[2];
        for (w shape : viewer._slideShow.SF()[0].aJE())
            if (shape.aJl() != 1) types[types[0] == 0 ? 0 : 1] = shape.aJl();
        assertTrue("a right arrow and a callout: " + types[0] + ", " + types[1], types[0] != 0 && types[1] == 61);
        boolean[][] mask = changed(blank, draw(viewer.getCurrentSlideView()));
        // the arrow stands left of the middle of both shapes, the callout right of it
        Rect both = bounds(mask, 0, mask.length);
        // The arrow spans 1 to 4 inches across and the callout 6 to 9 inches, so the centre of
        // their joint box, near 5 inches, falls in the gap between them.
        int half = both.centerX();

        Rect arrow = bounds(mask, 0, half);
        assertNotNull(arrow);
        int w = arrow.width(), h = arrow.height();
        // A band w / 20 wide at the right edge and h / 10 high around the middle must be over half
        // set: the arrow's point.
        assertTrue("the tip", share(mask, arrow.right - w / 20, arrow.centerY() - h / 20, arrow.right, arrow.centerY() + h / 20) > 0.5f);
        // The top right corner beside the tip must stay nearly empty, where a plain rectangle
        // would be filled.
        assertTrue("no corner beside the tip", share(mask, arrow.right - w / 10, arrow.top, arrow.right, arrow.top + h / 10) < 0.05f);
        // The top left fifth by sixth stays nearly empty because the shaft is lower than the head,
        // leaving room above it.
        assertTrue("the shaft's narrower than the head", share(mask, arrow.left, arrow.top, arrow.left + w / 5, arrow.top + h / 6) < 0.05f);

        Rect callout = bounds(mask, half, mask.length);
        assertNotNull(callout);
        w = callout.width();
        h = callout.height();
        // The upper half of the callout's box, the rectangle itself, must be over 90% covered.
        assertTrue("the box is filled", share(mask, callout.left, callout.top, callout.right, callout.top + h / 2) > 0.9f);
        // the pointer below the box is narrow
        assertTrue("a pointer under the box", share(mask, callout.left, callout.bottom - h / 12, callout.right, callout.bottom) < 0.3f);
        // The same bottom strip must still have more than 1% set, so the pointer is present and
        // not cut off.
        assertTrue("a pointer under the box", share(mask, callout.left, callout.bottom - h / 12, callout.right, callout.bottom) > 0.01f);
    }
}
