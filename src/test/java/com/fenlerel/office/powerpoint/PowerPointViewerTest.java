package com.fenlerel.office.powerpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.powerpoint.commands.CreateNotesCommand;
import com.fenlerel.office.powerpoint.commands.InsertAutoShapeCommand;
import com.fenlerel.office.powerpoint.commands.InsertSlideCommand;
import com.fenlerel.office.powerpoint.commands.UpdateTextCommand;
import com.fenlerel.office.powerpoint.save.SlideExporter;
import com.fenlerel.office.powerpoint.save.binary.BinarySlideSaver;
import com.fenlerel.tempFiles.TempFileFactory;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.apache.poi.hslf.b.at;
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
import org.robolectric.shadows.ShadowUiAutomation;

/**
 * P1-P7: a .ppt made by the program's own writers opens in the viewer the way the file browser
 * hands it over (the launcher, the loader); the slide is drawn with its text and its thumbnails
 * are made; the notes show; the slide show moves to the next slide, and the pen draws over it; a
 * title edited on the slide (a tap, Edit, the keyboard) is undone and redone, as is a rectangle
 * picked up by a long press and dragged; the outline lists the slides; saved with Save as as .ppt and
 * as .pptx it opens again with the same text and notes. (A new presentation, also from the
 * template: NewDocumentTest; P9, the PDF export: SlidePdfExportTest.)
 * Landscape, where the viewer shows the thumbnail list beside the slide.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class PowerPointViewerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
    }

    private static void type(d show, at shape, String text) throws Exception {
        SpannableStringBuilder builder = new SpannableStringBuilder(new TextShapeStringBuilder(shape,
                TextShapeStringBuilder.ViewType.SLIDE_EDIT, 2, PptResources.getInstance()).build());
        builder.replace(0, builder.length(), text);
        UpdateTextCommand update = new UpdateTextCommand();
        update.setText2(shape, builder);
        show.c(update);
    }

    /**
     * Three slides: a title slide with a rectangle and notes, a title and body slide, and the
     * template's blank slide.
     */
    private File makePresentation() throws Exception {
        PptResources.init(RuntimeEnvironment.getApplication());
        d show = new d(PptResources.getInstance(), "templates/Blank.ppt", TempFileFactory.createTempFileManager(
                RuntimeEnvironment.getApplication(), "/sdcard/new.ppt", false), true);
        for (int i = 0; i < 2; i++) {
            InsertSlideCommand insert = new InsertSlideCommand();
            insert.insertSlide(show, show.getSlideMasters()[0], i, i);
            show.c(insert);
        }
        type(show, show.SF()[0].aKu(), "Quarterly figures");
        type(show, show.SF()[1].aKu(), "Second slide");
        type(show, show.SF()[1].aKv()[0], "First point");
        InsertAutoShapeCommand rectangle = new InsertAutoShapeCommand();
        rectangle.insertAutoShape(0, show, 1);
        show.c(rectangle);
        CreateNotesCommand notes = new CreateNotesCommand();
        notes.setNotesText(show.SF()[0], "Speaker notes here");
        show.c(notes);
        File file = tmp.newFile("talk.ppt");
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

    /** The viewer that the launcher starts for the file, with the presentation loaded. */
    private static PowerPointViewer open(File file) throws Exception {
        return start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), file.getName().endsWith(".pptx")
                ? "application/vnd.openxmlformats-officedocument.presentationml.presentation"
                : "application/vnd.ms-powerpoint"));
    }

    private static PowerPointViewer start(Intent intent) throws Exception {
        intent.setClass(RuntimeEnvironment.getApplication(), PowerPointEditorLauncher.class);
        PowerPointEditorLauncher launcher = Robolectric.buildActivity(PowerPointEditorLauncher.class, intent)
                .setup().get();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertNotNull("the launcher starts the viewer", started);
        assertEquals(PowerPointViewer.class.getName(), started.getComponent().getClassName());
        PowerPointViewer viewer = Robolectric.buildActivity(PowerPointViewer.class, started).setup().get();
        for (int i = 0; i < 100 && viewer._slideShow == null; i++)
            idle();
        assertNotNull("the presentation loads", viewer._slideShow);
        idle();
        return viewer;
    }

    private static void menu(PowerPointViewer viewer, int id) throws InterruptedException {
        PresentationTestSupport.tap(viewer, id);
    }

    /** The dark pixels of the view as drawn, left of maxX: text and outlines on the white slide. */
    private static int darkPixels(View view, float maxX) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int dark = 0;
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < Math.min(maxX, bitmap.getWidth()); x++)
                if (Color.red(bitmap.getPixel(x, y)) < 80 && Color.blue(bitmap.getPixel(x, y)) < 80)
                    dark++;
        return dark;
    }

    private static int inked(Bitmap bitmap) {
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                if (Color.alpha(bitmap.getPixel(x, y)) != 0)
                    count++;
        return count;
    }

    @Test
    public void slideThumbnailsAndNotes() throws Exception {
        PowerPointViewer viewer = open(makePresentation());
        SlideViewV2 slideView = viewer.getCurrentSlideView();
        assertEquals(3, slideView.getPageCount());
        assertEquals(0, slideView.getCurrentPageIndex());
        // the title is wider than the rectangle in the middle of the slide: its letters show left of it
        float rectangleLeft = slideView.getCoordinateMapper().toScreenX(rectangle(viewer).TK().left);
        assertTrue("the first slide is drawn with its title", darkPixels(slideView, rectangleLeft - 2) > 20);
        assertEquals("Speaker notes here",
                ((EditText) viewer.findViewById(AppResources.id.notes_edit)).getText().toString().trim());

        ListView list = (ListView) viewer.findViewById(AppResources.id.slide_list);
        assertTrue(list.isShown());
        SlideThumbnailsAdapter thumbnails = (SlideThumbnailsAdapter) list.getAdapter();
        assertEquals(3, thumbnails.getCount());
        for (int i = 0; i < 50 && thumbnails.getThumbnail(2) == thumbnails.emptyBitmap; i++)
            idle();
        for (int i = 0; i < 3; i++)
            assertNotSame("thumbnail " + i, thumbnails.emptyBitmap, thumbnails.getThumbnail(i));
        assertTrue(!thumbnails.getThumbnail(0).sameAs(thumbnails.getThumbnail(2)));

        // the next slide, with its notes field emptied
        viewer.findViewById(AppResources.id.next_slide).performClick();
        idle();
        assertEquals(1, slideView.getCurrentPageIndex());
        assertEquals("", ((EditText) viewer.findViewById(AppResources.id.notes_edit)).getText().toString().trim());
    }

    @Test
    public void slideShowMovesToTheNextSlide() throws Exception {
        PowerPointViewer viewer = open(makePresentation());
        menu(viewer, AppResources.id.menu_start_slideshow);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 3; i++)
            idle();
        assertEquals(View.VISIBLE, viewer.getSlideAnimator().getVisibility());
        assertEquals(0, viewer.getSlideAnimator().getCurrentIndex());

        // P6: with the pen on, a stroke over the show is drawn on the pen layer; the next slide clears it
        viewer.findViewById(AppResources.id.pen_toggle).performClick();
        TransparentDrawView pen = viewer.getSlideSorter();
        assertTrue(pen.isDrawEnabled());
        darkPixels(viewer.getWindow().getDecorView(), 0); // a frame on the screen: the pen layer makes its bitmap
        long time = SystemClock.uptimeMillis();
        float x = pen.getWidth() / 3f, y = pen.getHeight() / 3f;
        pen.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        pen.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, x + 60, y + 30, 0));
        pen.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x + 90, y + 30, 0));
        idle();
        assertTrue(inked(pen.bitmap) > 20);
        viewer.findViewById(AppResources.id.pen_toggle).performClick();
        assertTrue(!pen.isDrawEnabled());

        viewer.findViewById(AppResources.id.next_slide).performClick();
        for (int i = 0; i < 10; i++)
            idle();
        assertEquals(1, viewer.getSlideAnimator().getCurrentIndex());
        darkPixels(viewer.getWindow().getDecorView(), 0);
        assertEquals(0, inked(pen.bitmap));
        viewer.findViewById(AppResources.id.exit_slideshow).performClick();
        idle();
        assertTrue(!viewer.slideShowRunning && viewer.getCurrentSlideView().isShown());
    }

    private static void back(PowerPointViewer viewer) throws InterruptedException {
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void editUndoRedoOutlineSaveAndReopen() throws Exception {
        PowerPointViewer viewer = open(makePresentation());
        PresentationTestSupport.edit(viewer, viewer._slideShow.SF()[0].aKu());
        EditText edit = (EditText) viewer.findViewById(AppResources.AppViewIds.edit_text);
        assertTrue(edit.isShown());
        assertEquals("Quarterly figures", edit.getText().toString().trim());
        // the keyboard replaces the first word
        InputConnection keyboard = edit.onCreateInputConnection(new EditorInfo());
        keyboard.setSelection(0, "Quarterly".length());
        keyboard.commitText("Yearly", 1);
        // Back leaves the text editing, which keeps the text
        back(viewer);
        assertTrue(viewer._slideShow.SF()[0].aKu().getText().startsWith("Yearly figures"));

        menu(viewer, AppResources.id.menu_undo_toolbar);
        assertTrue(viewer._slideShow.SF()[0].aKu().getText().startsWith("Quarterly figures"));
        menu(viewer, AppResources.id.menu_redo_toolbar);
        assertTrue(viewer._slideShow.SF()[0].aKu().getText().startsWith("Yearly figures"));

        // the outline lists each slide's title
        menu(viewer, AppResources.id.menu_outline_view);
        LinearLayout outline = (LinearLayout) viewer.findViewById(AppResources.id.outline_layout);
        assertTrue(outline.isShown());
        StringBuilder shown = new StringBuilder();
        collectText(outline, shown);
        assertTrue(shown.toString(), shown.indexOf("Yearly figures") >= 0 && shown.indexOf("Second slide") >= 0
                && shown.indexOf("First point") >= 0);
        menu(viewer, AppResources.id.menu_slide_view);
        assertTrue(viewer.getCurrentSlideView().isShown());

        // Save as .ppt, then .pptx (the first type, in another format than the file's: Save anyway)
        // with a name typed on the location screen and its Save; each opened again
        File saved = PresentationTestSupport.saveAs(viewer, 1, new File(tmp.getRoot(), "saved.ppt"));
        menu(viewer, AppResources.id.menu_save_as);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent browse = shadowOf(viewer).getNextStartedActivityForResult().intent;
        com.fenlerel.office.FileBrowser browser = Robolectric.buildActivity(com.fenlerel.office.FileBrowser.class,
                new Intent(browse)).setup().get();
        idle();
        ((EditText) browser.findViewById(com.fenlerel.office.R.id.file_name_edit)).setText("saved.pptx");
        browser.findViewById(com.fenlerel.office.R.id.confirm_button).performClick();
        idle();
        assertTrue("the location screen closes", browser.isFinishing());
        shadowOf(viewer).receiveResult(browse, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        File pptx = new File(tmp.getRoot(), "saved.pptx");
        for (int i = 0; i < 50 && (pptx.length() == 0 || viewer._slideShow.asf()); i++)
            idle();
        assertTrue("written where chosen", pptx.length() > 0);
        PowerPointViewer reopened = open(saved);
        assertEquals(3, reopened.getCurrentSlideView().getPageCount());
        assertTrue(reopened._slideShow.SF()[0].aKu().getText().startsWith("Yearly figures"));
        // a copy: the launcher hands the file that a viewer holds back to that viewer
        File copy = new File(tmp.getRoot(), "copy.pptx");
        Files.copy(pptx.toPath(), copy.toPath());
        reopened = open(copy);
        assertEquals(3, reopened.getCurrentSlideView().getPageCount());
        assertTrue(reopened._slideShow.SF()[0].aKu().getText().startsWith("Yearly figures"));
        assertTrue(reopened._slideShow.SF()[1].aKv()[0].getText().startsWith("First point"));
        assertEquals("the notes are kept", "Speaker notes here",
                ((EditText) reopened.findViewById(AppResources.id.notes_edit)).getText().toString().trim());
    }

    /** A finger's touch at a point of the screen, sent to the window as the touch screen sends it. */
    private static void touch(int action, long down, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        ShadowUiAutomation.injectInputEvent(event);
        event.recycle();
    }

    /**
     * The rectangle held until it is picked up (its frame shows), then dragged by its frame: it
     * moves; undo puts it back, redo moves it again.
     */
    @Test
    public void moveShapeUndoRedo() throws Exception {
        PowerPointViewer viewer = open(makePresentation());
        SlideViewV2 slideView = viewer.getCurrentSlideView();
        RectF before = new RectF(rectangle(viewer).TK());
        CoordinateMapper mapper = slideView.getCoordinateMapper();
        int[] at = new int[2];
        slideView.getLocationOnScreen(at);
        float x = at[0] + mapper.toScreenX(before.centerX()), y = at[1] + mapper.toScreenY(before.centerY());
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(MotionEvent.ACTION_UP, down, x, y);
        idle();
        assertEquals("the long press picks the shape up", 2, viewer.viewMode);

        down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, x, y);
        for (int i = 1; i <= 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            touch(MotionEvent.ACTION_MOVE, down, x + 8 * i, y + 4 * i);
        }
        touch(MotionEvent.ACTION_UP, down, x + 40, y + 20);
        idle();
        back(viewer);
        RectF moved = new RectF(rectangle(viewer).TK());
        assertTrue(moved.toString(), moved.left > before.left && moved.top > before.top);
        assertEquals(before.width(), moved.width(), 0.5f);

        menu(viewer, AppResources.id.menu_undo_toolbar);
        assertEquals(before, rectangle(viewer).TK());
        menu(viewer, AppResources.id.menu_redo_toolbar);
        assertEquals(moved, rectangle(viewer).TK());
    }

    /**
     * A tap on the rectangle, the popup's Action (the shape's properties): the line type list
     * offers the types; another one chosen, OK gives the rectangle that line type.
     */
    @Test
    public void shapePropertiesChangeTheLineType() throws Exception {
        PowerPointViewer viewer = open(makePresentation());
        org.apache.poi.hslf.b.ah shape = (org.apache.poi.hslf.b.ah) rectangle(viewer);
        SlideViewV2 slideView = viewer.getCurrentSlideView();
        CoordinateMapper mapper = slideView.getCoordinateMapper();
        float x = mapper.toScreenX(shape.TK().centerX()), y = mapper.toScreenY(shape.TK().centerY());
        long time = SystemClock.uptimeMillis();
        slideView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        slideView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        PopupWindow popup = shadowOf(viewer.getApplication()).getLatestPopupWindow();
        View action = popup.getContentView().findViewById(AppResources.AppViewIds.shape_action);
        assertTrue("the popup shows Action", action.isShown());
        action.performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        CheckBox line = (CheckBox) dialog.findViewById(com.fenlerel.office.R.id.line_mcb);
        if (!line.isChecked())
            line.performClick();
        Spinner types = (Spinner) dialog.findViewById(com.fenlerel.office.R.id.type_spinner);
        assertEquals("the line types listed", 7, types.getCount());
        // a tap on the list, then on its sixth entry, type 7
        assertTrue(types.isShown() && types.isEnabled() && types.performClick());
        idle();
        ListView list = listIn(shadowOf(viewer.getApplication()).getLatestPopupWindow().getContentView());
        list.performItemClick(list.getChildAt(5), 5, list.getItemIdAtPosition(5));
        idle();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(7, ((org.apache.poi.hslf.b.ah) rectangle(viewer)).aKn());
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((android.view.ViewGroup) view).getChildAt(i));
            if (list != null)
                return list;
        }
        return null;
    }

    private static org.apache.poi.hslf.b.w rectangle(PowerPointViewer viewer) {
        for (org.apache.poi.hslf.b.w shape : viewer._slideShow.SF()[0].aJE())
            if (shape.aJl() == 1)
                return shape;
        return null;
    }

    private static void collectText(View view, StringBuilder out) {
        if (view instanceof TextView)
            out.append(((TextView) view).getText()).append('\n');
        else if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                collectText(((android.view.ViewGroup) view).getChildAt(i), out);
    }
}
