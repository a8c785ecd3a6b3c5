/*
 * Robolectric tests that drive the presentation viewer through its menu items, buttons, dialogs
 * and touches, then check the result in the slide model, in drawn bitmaps and in the window
 * layout. Each test builds a presentation in a temporary folder with the support class's
 * makePresentation and opens it with open. The @After method closes the viewer. The helpers draw a
 * view into a bitmap, count the pixels that changed, send a tap as a down/up pair and send Back;
 * the touch and Back helpers end with idle so that queued main-thread work runs before the
 * assertions. Two tests rewrite slide1.xml inside the saved zip to add a text box before the file
 * is opened.
 */
package com.fenlerel.office.powerpoint;

import static com.fenlerel.office.powerpoint.PresentationTestSupport.close;
import static com.fenlerel.office.powerpoint.PresentationTestSupport.idle;
import static com.fenlerel.office.powerpoint.PresentationTestSupport.makePresentation;
import static com.fenlerel.office.powerpoint.PresentationTestSupport.open;
import static com.fenlerel.office.powerpoint.PresentationTestSupport.startShow;
import static com.fenlerel.office.powerpoint.PresentationTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.R;
import com.fenlerel.office.ui.InsertShapePreview;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The presentation's jobs that went wrong from the start, each from its menu item, button or
 * touch: a text box edited in place, its lines' indent raised and undone, the pen over a show,
 * the shape gallery's groups, Duplicate slide, the show's buttons and timed advance from its
 * options dialog, and Full screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PowerPointFaultsTest {

    /**
     * Each test gets a fresh root that is deleted afterwards, so the fixed names deck.pptx and
     * base.pptx never collide across tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void closeViewer() throws Exception {
        // This runs even when an assertion fails, so a viewer opened by one test is closed before
        // the next test opens its own.
        close();
    }

    /** A picture that can't be read is told, and OK on the message leaves the presentation's file where it was. */
    @Test
    public void aPictureThatCantBeReadLeavesThePresentationsFile() throws Exception {
        File file = makePresentation(new File(tmp.getRoot(), "deck.pptx"), new String[] {"Alpha"}, null);
        PowerPointViewer viewer = open(file);
        tap(viewer, AppResources.id.menu_insert_picture);
        // The activity that Insert picture started gets RESULT_OK with a Uri to gone.png, which is
        // never created, so the viewer is handed a picture it cannot read.
        shadowOf(viewer).receiveResult(shadowOf(viewer).getNextStartedActivity(), android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(new File(tmp.getRoot(), "gone.png"))));
        idle();
        // getLatestDialog is null when no dialog was made, and the null check turns that case into
        // a failed assertion instead of a NullPointerException.
        AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("the error is shown", message != null && message.isShowing());
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue("deck.pptx is still there", file.exists());
    }

    /**
     * Every test that uses this helper starts from the same two-slide deck, titled Alpha and Beta,
     * so the page indexes 0 and 1 both exist.
     */
    private PowerPointViewer deck() throws Exception {
        return open(makePresentation(new File(tmp.getRoot(), "deck.pptx"), new String[] {"Alpha", "Beta"}, null));
    }

    private static Bitmap draw(View view) {
        // The bitmap takes the view's current size, so the view must already be laid out: a width
        // or height of 0 makes createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Pixels that differ between two drawings of the same view. */
    private static int changed(Bitmap before, Bitmap after) {
        // The loops run over the second bitmap's size, so the first must be at least as large or
        // getPixel throws. For example, two 100x50 drawings that differ only in a 4x3 patch return
        // 12.
        int count = 0;
        for (int y = 0; y < after.getHeight(); y++)
            for (int x = 0; x < after.getWidth(); x++)
                if (before.getPixel(x, y) != after.getPixel(x, y))
                    count++;
        return count;
    }

    private static void touch(View view, float x, float y) throws InterruptedException {
        long time = SystemClock.uptimeMillis();
        // Both events share one down time, and the up comes 50 ms later, well inside the
        // long-press timeout, so the view reads the pair as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static void back(PowerPointViewer viewer) throws InterruptedException {
        // Both the down and the up are sent because the activity acts on Back only when the up
        // follows a down it tracked; an up alone would not count as a press.
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /**
     * A tap on the title, the popup's Edit and a tap in the box: typed text shows in the box at the
     * slide's size over the frame; after Back the slide and its thumbnail show it.
     */
    @Test
    @Config(qualifiers = "land")
    public void editedTitleShowsOnTheSlideAndItsThumbnail() throws Exception {
        PowerPointViewer viewer = deck();
        SlideViewV2 slideView = viewer.getCurrentSlideView();
        ListView list = (ListView) viewer.findViewById(AppResources.id.slide_list);
        // Both images are taken before any edit, so the later drawings can be compared with them;
        // the list's child 0 is the row of the first slide.
        Bitmap slideBefore = draw(slideView), thumbnailBefore = draw(list.getChildAt(0));
        // The title's rectangle is in slide coordinates, and the mapper turns its centre into
        // slide-view pixels, so the touch lands on the title at whatever scale the landscape
        // layout gives.
        RectF title = viewer._slideShow.SF()[0].aKu().TK();
        CoordinateMapper mapper = slideView.getCoordinateMapper();
        float x = mapper.toScreenX(title.centerX()), y = mapper.toScreenY(title.centerY());
        touch(slideView, x, y);
        // The first touch selects the title and shows a popup window, and its edit_shape button
        // puts the title into editing.
        shadowOf(viewer.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(AppResources.AppViewIds.edit_shape).performClick();
        idle();
        // A second touch at the same point, on the edit overlay, places the cursor inside the box.
        touch(viewer.findViewById(AppResources.AppViewIds.edit_view_group), x, y);
        EditText box = (EditText) viewer.findViewById(R.id.slide_edit_text);
        // The typed text lives in whichever of the two EditTexts is shown; slide_edit_text is
        // tried first.
        if (!box.isShown())
            box = (EditText) viewer.findViewById(R.id.edit_text);
        box.setSelection(box.length());
        // Text committed through an input connection arrives as it would from a keyboard, appended
        // at the cursor that the line above moved to the end.
        box.onCreateInputConnection(new EditorInfo()).commitText(" Bay", 1);
        idle();
        // Zero-width spaces are stripped before the comparison, so markers of that kind in the
        // editor's text do not break it.
        assertEquals("Alpha Bay", box.getText().toString().replace("\u200b", ""));
        assertTrue("the text fits its box", box.getLayout().getHeight() <= box.getHeight());
        int[] at = new int[2];
        box.getLocationInWindow(at);
        // The whole window is drawn, and the pixels inside the box's window bounds are counted as
        // dark when their red channel is below 80. More than 50 dark pixels means the text is
        // painted on top of the frame rather than under it.
        Bitmap screen = draw(viewer.getWindow().getDecorView());
        int dark = 0;
        for (int i = at[0]; i < at[0] + box.getWidth(); i++)
            for (int j = at[1]; j < at[1] + box.getHeight(); j++)
                if (Color.red(screen.getPixel(i, j)) < 80)
                    dark++;
        assertTrue("the typed text shows over the frame", dark > 50);

        // Back leaves editing, and the typed text must then be found in the shape itself.
        back(viewer);
        assertEquals("Alpha Bay", viewer._slideShow.SF()[0].aKu().getText().trim());
        assertTrue("the slide shows the new text", changed(slideBefore, draw(slideView)) > 20);
        // One more idle lets posted work run before the thumbnail row is drawn again; it needs
        // only 5 changed pixels because it is smaller than the slide.
        idle();
        assertTrue("the thumbnail shows the new text", changed(thumbnailBefore, draw(list.getChildAt(0))) > 5);
    }

    /**
     * A text box of three runs, "One ", a bold "two" and an italic "!": the word deleted in place
     * leaves "One !" in the box after Back.
     */
    @Test
    @Config(qualifiers = "land")
    public void wordDeletedBetweenRunsKeepsTheRunAfterIt() throws Exception {
        // The base deck is copied entry by entry into runs.pptx, with only slide1.xml changed.
        File saved = makePresentation(new File(tmp.getRoot(), "base.pptx"), new String[] {"Alpha"}, null);
        // A text box at an offset of 457200,5029200 EMU that is 3657600x914400 EMU, that is 0.5
        // in, 5.5 in, 4 in by 1 in at 914400 EMU per inch. It holds one paragraph of three runs:
        // plain, bold and italic.
        String shape = "<p:sp><p:nvSpPr><p:cNvPr id=\"9\" name=\"Box\"/><p:cNvSpPr txBox=\"1\"/><p:nvPr/></p:nvSpPr>"
                + "<p:spPr><a:xfrm><a:off x=\"457200\" y=\"5029200\"/><a:ext cx=\"3657600\" cy=\"914400\"/></a:xfrm>"
                + "<a:prstGeom prst=\"rect\"><a:avLst/></a:prstGeom></p:spPr><p:txBody><a:bodyPr/><a:p>"
                + "<a:r><a:t>One </a:t></a:r><a:r><a:rPr b=\"1\"/><a:t>two</a:t></a:r><a:r><a:rPr i=\"1\"/><a:t>!</a:t></a:r>"
                + "</a:p></p:txBody></p:sp>";
        File file = new File(tmp.getRoot(), "runs.pptx");
        try (java.util.zip.ZipFile in = new java.util.zip.ZipFile(saved);
                java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(file))) {
            for (java.util.zip.ZipEntry entry : java.util.Collections.list(in.entries())) {
                byte[] bytes = in.getInputStream(entry).readAllBytes();
                if (entry.getName().equals("ppt/slides/slide1.xml"))
                    bytes = new String(bytes, "UTF-8").replace("</p:spTree>", shape + "</p:spTree>").getBytes("UTF-8");
                // A new entry made from the name alone lets the stream work out the size and CRC
                // of the changed bytes; reusing the old entry would carry the sizes of the old
                // bytes.
                out.putNextEntry(new java.util.zip.ZipEntry(entry.getName()));
                out.write(bytes);
                out.closeEntry();
            }
        }
        PowerPointViewer viewer = open(file);
        org.apache.poi.hslf.b.at box = null;
        // The shapes are searched for the text box by the text it starts with; if several match,
        // the last one wins.
        for (org.apache.poi.hslf.b.w one : viewer._slideShow.SF()[0].aJE())
            if (one instanceof org.apache.poi.hslf.b.at && ((org.apache.poi.hslf.b.at) one).getText().startsWith("One "))
                box = (org.apache.poi.hslf.b.at) one;
        assertNotNull("the text box is on the slide", box);
        PresentationTestSupport.edit(viewer, box);
        CoordinateMapper mapper = viewer.getCurrentSlideView().getCoordinateMapper();
        touch(viewer.findViewById(AppResources.AppViewIds.edit_view_group),
                mapper.toScreenX(box.TK().centerX()), mapper.toScreenY(box.TK().centerY()));
        EditText text = (EditText) viewer.findViewById(R.id.slide_edit_text);
        if (!text.isShown())
            text = (EditText) viewer.findViewById(R.id.edit_text);
        // The three runs read as one string, "One two!", in the editor.
        assertEquals("One two!", text.getText().toString().replace("\u200b", ""));
        int word = text.getText().toString().indexOf("two");
        // Selecting the three characters of "two" and committing empty text deletes them as a
        // keyboard would, leaving "One " followed by the italic run's "!".
        text.setSelection(word, word + 3);
        text.onCreateInputConnection(new EditorInfo()).commitText("", 1);
        idle();
        assertEquals("One !", text.getText().toString().replace("\u200b", ""));

        back(viewer);
        // After Back the shape's own text must match the editor, so the run after the deleted word
        // is still there.
        assertEquals("One !", box.getText().trim());
    }

    /**
     * A text box of two lines, the second at the deepest level (4): both selected, Format,
     * Increase indent, then Undo gives each line its own level back, the second one still at 4.
     */
    @Test
    @Config(qualifiers = "land")
    public void undoOfIncreaseIndentKeepsALineAtTheDeepestLevel() throws Exception {
        // The same zip rewrite as in the runs test, here adding a box of two paragraphs: "Plans"
        // at the default level and "Costs" at lvl 4.
        File saved = makePresentation(new File(tmp.getRoot(), "base.pptx"), new String[] {"Alpha"}, null);
        String shape = "<p:sp><p:nvSpPr><p:cNvPr id=\"9\" name=\"Box\"/><p:cNvSpPr txBox=\"1\"/><p:nvPr/></p:nvSpPr>"
                + "<p:spPr><a:xfrm><a:off x=\"457200\" y=\"5029200\"/><a:ext cx=\"3657600\" cy=\"914400\"/></a:xfrm>"
                + "<a:prstGeom prst=\"rect\"><a:avLst/></a:prstGeom></p:spPr><p:txBody><a:bodyPr/>"
                + "<a:p><a:r><a:t>Plans</a:t></a:r></a:p><a:p><a:pPr lvl=\"4\"/><a:r><a:t>Costs</a:t></a:r></a:p>"
                + "</p:txBody></p:sp>";
        File file = new File(tmp.getRoot(), "levels.pptx");
        try (java.util.zip.ZipFile in = new java.util.zip.ZipFile(saved);
                java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(file))) {
            for (java.util.zip.ZipEntry entry : java.util.Collections.list(in.entries())) {
                byte[] bytes = in.getInputStream(entry).readAllBytes();
                if (entry.getName().equals("ppt/slides/slide1.xml"))
                    bytes = new String(bytes, "UTF-8").replace("</p:spTree>", shape + "</p:spTree>").getBytes("UTF-8");
                out.putNextEntry(new java.util.zip.ZipEntry(entry.getName()));
                out.write(bytes);
                out.closeEntry();
            }
        }
        PowerPointViewer viewer = open(file);
        org.apache.poi.hslf.b.at box = null;
        for (org.apache.poi.hslf.b.w one : viewer._slideShow.SF()[0].aJE())
            if (one instanceof org.apache.poi.hslf.b.at && ((org.apache.poi.hslf.b.at) one).getText().startsWith("Plans"))
                box = (org.apache.poi.hslf.b.at) one;
        assertNotNull("the text box is on the slide", box);
        // This checks the starting level, so a later 4 is known to be kept rather than newly set.
        assertEquals(4, level(box, "Costs"));
        PresentationTestSupport.edit(viewer, box);
        EditText text = (EditText) viewer.findViewById(R.id.edit_text);
        // The selection runs from 0 to the end of "Costs" (its index plus its 5 letters), so it
        // covers both lines; it is set through the input connection as a keyboard would set it.
        text.onCreateInputConnection(new EditorInfo()).setSelection(0, text.getText().toString().indexOf("Costs") + 5);
        tap(viewer, AppResources.AppViewIds.increaseIndentItem);
        // Increase indent moves "Plans" from 0 to 1, while "Costs" is already at the deepest
        // level.
        assertEquals(1, level(box, "Plans"));
        tap(viewer, AppResources.id.menu_undo_toolbar);
        // A single Undo must give each line its own earlier level: 0 for "Plans" and 4 for
        // "Costs".
        assertEquals(0, level(box, "Plans"));
        assertEquals("the line that was at 4 stays at 4", 4, level(box, "Costs"));
    }

    /** The indent level of the box's run that holds the text. */
    private static int level(org.apache.poi.hslf.b.at box, String text) {
        // The first run whose text contains the given string gives the level; -1 means that no run
        // holds it.
        for (org.apache.poi.hslf.c.c run : box.getTextRun().aKR())
            if (run.aKQ().contains(text))
                return run.aQD();
        return -1;
    }

    /** With the show's Pen on, a stroke over the slide leaves ink and the slide stays. */
    @Test
    public void penDrawsInkOverTheShow() throws Exception {
        PowerPointViewer viewer = deck();
        startShow(viewer);
        viewer.findViewById(AppResources.id.pen_toggle).performClick();
        View root = viewer.getWindow().getDecorView();
        draw(root); // a frame on the screen: the pen layer makes its bitmap
        int[] at = new int[2];
        viewer.getSlideAnimator().getLocationInWindow(at);
        // The stroke starts a third of the way into the show's slide area, in window coordinates,
        // because the events go to the decor view.
        float x = at[0] + viewer.getSlideAnimator().getWidth() / 3f, y = at[1] + viewer.getSlideAnimator().getHeight() / 3f;
        long time = SystemClock.uptimeMillis();
        // One down, then ten moves in steps of 9,3 px, then an up at +90,+30, the same point as
        // the last move, which traces a line about 95 px long.
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            root.dispatchTouchEvent(MotionEvent.obtain(time, time + 10 * i, MotionEvent.ACTION_MOVE, x + 9 * i, y + 3 * i, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(time, time + 120, MotionEvent.ACTION_UP, x + 90, y + 30, 0));
        idle();
        int ink = 0;
        // Every pixel of the pen layer that is not fully transparent counts as ink.
        Bitmap pen = viewer.getSlideSorter().bitmap;
        for (int j = 0; j < pen.getHeight(); j++)
            for (int i = 0; i < pen.getWidth(); i++)
                if (Color.alpha(pen.getPixel(i, j)) != 0)
                    ink++;
        assertTrue("ink on the pen layer", ink > 20);
        // The show is still on slide 0, so the stroke was drawn and did not advance the show.
        assertEquals(0, PresentationTestSupport.showSlide(viewer));
    }

    /** The shape gallery's group titled Stars and banners holds the star, Block arrows the arrow. */
    @Test
    public void galleryGroupsHoldTheirShapes() throws Exception {
        PowerPointViewer viewer = deck();
        tap(viewer, AppResources.id.menu_insert_shape);
        ViewGroup groups = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(AppResources.AppViewIds.groupsContainer);
        List<String> found = new ArrayList<>();
        // The container's children alternate between a group title and its GridView, so the loop
        // steps by 2, and i + 1 < count skips a trailing title that has no grid.
        for (int i = 0; i + 1 < groups.getChildCount(); i += 2) {
            GridView grid = (GridView) groups.getChildAt(i + 1);
            List<Object> shapes = new ArrayList<>();
            for (int j = 0; j < grid.getAdapter().getCount(); j++)
                shapes.add(((InsertShapePreview) grid.getAdapter().getView(j, null, grid)).getShapeData());
            // Each group is summed up as its title and the first shape's data, with " star"
            // appended when the group holds the data 12. For example, "Stars and banners: 71
            // star".
            found.add(((TextView) groups.getChildAt(i)).getText() + ": " + shapes.get(0) + (shapes.contains(12) ? " star" : ""));
        }
        assertEquals(List.of("Basic shapes: 1", "Block arrows: 13", "Flowchart: 109", "Callouts: 61",
                "Stars and banners: 71 star"), found);
    }

    /** In landscape, Slide > Duplicate slide shows the copy after its slide and lists it. */
    @Test
    @Config(qualifiers = "land")
    public void duplicateSlideShowsTheCopy() throws Exception {
        PowerPointViewer viewer = deck();
        ListView list = (ListView) viewer.findViewById(AppResources.id.slide_list);
        int slides = list.getAdapter().getCount();
        tap(viewer, AppResources.id.menu_duplicate_slide);
        assertEquals(slides + 1, list.getAdapter().getCount());
        // After the duplicate the current page is index 1, the place just after the first slide.
        assertEquals(1, viewer.getCurrentSlideView().getCurrentPageIndex());
        // The copy at index 1 holds the first slide's title.
        assertEquals("Alpha", viewer._slideShow.SF()[1].aKu().getText().trim());
    }

    /**
     * The show's options dialog offers advance every so many seconds; started so, the show's
     * buttons stand each on one line above the slide, and the show moves on by itself.
     */
    @Test
    public void timedShowFromItsOptionsWithButtonsThatFit() throws Exception {
        PowerPointViewer viewer = deck();
        tap(viewer, AppResources.id.menu_start_slideshow);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        RadioButton byHand = (RadioButton) options.findViewById(AppResources.AppViewIds.slideshow_manual);
        assertTrue(byHand.isChecked());
        ViewGroup choices = (ViewGroup) byHand.getParent();
        // The choice after the manual radio in the same parent is the timed one; clicking it
        // enables the seconds field, as the next assertion checks.
        choices.getChildAt(choices.indexOfChild(byHand) + 1).performClick();
        TextView seconds = (TextView) options.findViewById(AppResources.AppViewIds.slideshow_interval);
        assertTrue(seconds.isEnabled());
        seconds.setText("5");
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 3; i++)
            idle();
        assertTrue(viewer.slideShowRunning);
        int[] slide = new int[2];
        viewer.getSlideAnimator().getLocationInWindow(slide);
        // Each of the show's five buttons is checked against the slide's window position.
        for (int id : new int[] {AppResources.id.prev_slide, AppResources.id.next_slide, AppResources.id.exit_slideshow,
                AppResources.id.pen_toggle, AppResources.id.pen_color}) {
            TextView button = (TextView) viewer.findViewById(id);
            int[] at = new int[2];
            button.getLocationInWindow(at);
            assertEquals(button.getText() + " on one line", 1, button.getLineCount());
            // The button's bottom edge must be at or above the slide's top edge.
            assertTrue(button.getText() + " above the slide", at[1] + button.getHeight() <= slide[1]);
        }
        assertEquals(0, PresentationTestSupport.showSlide(viewer));
        // These further rounds of idle let the advance set from the 5 second interval happen
        // before the slide index is read.
        for (int i = 0; i < 6; i++)
            idle();
        assertEquals("the show moves on after 5 s", 1, PresentationTestSupport.showSlide(viewer));
    }

    /** Full screen hides the action bar; Back brings it again. */
    @Test
    public void fullScreenHidesTheActionBar() throws Exception {
        PowerPointViewer viewer = deck();
        tap(viewer, AppResources.id.menu_fullscreen);
        assertFalse(viewer.getSupportActionBar().isShowing());
        back(viewer);
        assertTrue(viewer.getSupportActionBar().isShowing());
        // Leaving full screen keeps the loaded presentation.
        assertNotNull(viewer._slideShow);
    }
}
