package com.fenlerel.office.powerpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.os.SystemClock;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.powerpoint.animations.SlideAnimator;
import com.fenlerel.office.powerpoint.commands.InsertSlideCommand;
import com.fenlerel.office.powerpoint.commands.InsertTextShapeCommand;
import com.fenlerel.office.powerpoint.commands.UpdateTextCommand;
import com.fenlerel.office.powerpoint.presentation.SecondaryPresentation;
import com.fenlerel.office.powerpoint.save.SlideExporter;
import com.fenlerel.office.powerpoint.save.binary.BinarySlideSaver;
import com.fenlerel.office.exceptions.ErrorActivity;
import com.fenlerel.office.exceptions.PasswordInvalidException;
import com.fenlerel.office.recentFiles.RecentFilesService;
import com.fenlerel.tempFiles.TempFileFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import java.time.Duration;

import org.apache.poi.hslf.b.at;
import org.apache.poi.hslf.c.d;
import org.apache.poi.hslf.record.aj;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The viewer's jobs that PowerPointViewerTest leaves: the show on a second display (P8), a
 * protected file through the viewer's password prompt (P1), moving a slide in the slide grid (P3),
 * the thumbnail scrubber of a running show (P4), search (P7), reopening at the slide left and a
 * .pptx's Wingdings bullet. Each starts from the launcher, as the file browser hands a file over.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class PowerPointViewerMoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
    }

    /** Slides titled "Alpha" (with a text box) and "Beta", then the template's slide, as a .ppt. */
    private File makePresentation(String name) throws Exception {
        PptResources.init(RuntimeEnvironment.getApplication());
        d show = new d(PptResources.getInstance(), "templates/Blank.ppt", TempFileFactory.createTempFileManager(
                RuntimeEnvironment.getApplication(), "/sdcard/" + name, false), true);
        String[] titles = {"Alpha", "Beta"};
        for (int i = 0; i < titles.length; i++) {
            InsertSlideCommand insert = new InsertSlideCommand();
            insert.insertSlide(show, show.getSlideMasters()[0], i, i);
            show.c(insert);
            at title = show.SF()[i].aKu();
            SpannableStringBuilder text = new SpannableStringBuilder(new TextShapeStringBuilder(title,
                    TextShapeStringBuilder.ViewType.SLIDE_EDIT, 2, PptResources.getInstance()).build());
            text.replace(0, text.length(), titles[i]);
            UpdateTextCommand update = new UpdateTextCommand();
            update.setText2(title, text);
            show.c(update);
        }
        InsertTextShapeCommand textBox = new InsertTextShapeCommand();
        textBox.insertTextShape(0, show);
        show.c(textBox);
        File file = new File(tmp.getRoot(), name);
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

    /** The viewer that the launcher starts for the file (not waiting for the load). */
    private static PowerPointViewer start(File file) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file),
                file.getName().endsWith(".pptx")
                ? "application/vnd.openxmlformats-officedocument.presentationml.presentation"
                : "application/vnd.ms-powerpoint");
        intent.setClass(RuntimeEnvironment.getApplication(), PowerPointEditorLauncher.class);
        PowerPointEditorLauncher launcher = Robolectric.buildActivity(PowerPointEditorLauncher.class, intent)
                .setup().get();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(PowerPointViewer.class.getName(), started.getComponent().getClassName());
        PowerPointViewer viewer = Robolectric.buildActivity(PowerPointViewer.class, started).setup().get();
        idle();
        return viewer;
    }

    private static PowerPointViewer loaded(PowerPointViewer viewer) throws Exception {
        for (int i = 0; i < 100 && viewer._slideShow == null; i++)
            idle();
        assertNotNull("the presentation loads", viewer._slideShow);
        idle();
        return viewer;
    }

    private static void menu(PowerPointViewer viewer, int id) throws InterruptedException {
        PresentationTestSupport.tap(viewer, id);
    }

    /** Starts the show through the options dialog, as the menu does. */
    private static void startShow(PowerPointViewer viewer) throws InterruptedException {
        menu(viewer, AppResources.id.menu_start_slideshow);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 3; i++)
            idle();
    }

    /**
     * P8: with a presentation display attached (an external display flagged for presentations),
     * the show runs on it: the secondary presentation shows the first slide, and the next slide
     * on the device moves it along, while the device keeps the slide view.
     */
    @Test
    public void showOnSecondDisplay() throws Exception {
        int id = ShadowDisplayManager.addDisplay("w640dp-h360dp", Display.TYPE_EXTERNAL);
        DisplayManager displays = (DisplayManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DISPLAY_SERVICE);
        shadowOf(displays.getDisplay(id)).setFlags(Display.FLAG_PRESENTATION);

        PowerPointViewer viewer = loaded(start(makePresentation("talk.ppt")));
        startShow(viewer);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue("a presentation on the second display: " + shown, shown instanceof SecondaryPresentation);
        assertTrue(shown.isShowing());
        assertEquals(id, ((SecondaryPresentation) shown).getDisplay().getDisplayId());
        SlideAnimator remote = (SlideAnimator) shown.findViewById(AppResources.AppViewIds.slide_animator);
        assertEquals(0, remote.getCurrentIndex());
        assertTrue(viewer.slideShowRunning && viewer.getCurrentSlideView().isShown());

        viewer.findViewById(AppResources.id.next_slide).performClick();
        for (int i = 0; i < 5; i++)
            idle();
        assertEquals(1, viewer.getCurrentSlideView().getCurrentPageIndex());
        assertEquals(1, remote.getCurrentIndex());
    }

    /**
     * With two presentation displays attached, the show runs on one of them only: one secondary
     * presentation shows.
     */
    @Test
    public void showOnOneOfTwoDisplays() throws Exception {
        DisplayManager displays = (DisplayManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DISPLAY_SERVICE);
        for (int i = 0; i < 2; i++) {
            int id = ShadowDisplayManager.addDisplay("w640dp-h360dp", Display.TYPE_EXTERNAL);
            shadowOf(displays.getDisplay(id)).setFlags(Display.FLAG_PRESENTATION);
        }

        PowerPointViewer viewer = loaded(start(makePresentation("talk.ppt")));
        startShow(viewer);
        int shown = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof SecondaryPresentation && dialog.isShowing())
                shown++;
        assertEquals("presentations shown", 1, shown);
    }

    /** A tap-free drag: down, moves in steps, up, in the view's own coordinates. */
    private static void drag(View view, float x, float y, float toX, float toY, long holdMillis) throws Exception {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        if (holdMillis > 0)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        long now = SystemClock.uptimeMillis();
        for (int i = 1; i <= 5; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(time, now + 20 * i, MotionEvent.ACTION_MOVE,
                    x + (toX - x) * i / 5, y + (toY - y) * i / 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, now + 200, MotionEvent.ACTION_UP, toX, toY, 0));
        idle();
    }

    /**
     * P1: File > Set password, then Save as .ppt and as .pptx: each file asks for the password when
     * opened; a wrong one ends in the error screen with the password error, the right one opens the
     * slides.
     */
    @Test
    public void passwordPromptOpensWithTheRightPasswordOnly() throws Exception {
        PowerPointViewer viewer = PresentationTestSupport.open(makePresentation("plain.ppt"));
        menu(viewer, AppResources.id.menu_set_password);
        for (int i = 0; i < 2; i++) { // the password, then its confirmation
            Dialog prompt = ShadowDialog.getLatestDialog();
            ((EditText) prompt.findViewById(AppResources.AppViewIds.password)).setText("open sesame");
            prompt.findViewById(AppResources.AppViewIds.ok).performClick();
            idle();
        }
        File[] saved = {PresentationTestSupport.saveAs(viewer, 1, new File(tmp.getRoot(), "locked.ppt")),
                PresentationTestSupport.saveAs(viewer, 0, new File(tmp.getRoot(), "locked.pptx"))};
        menu(viewer, AppResources.id.menu_close);
        PresentationTestSupport.close();
        for (File file : saved) {
            String name = file.getName();
            for (String password : new String[] {"open sesame!", "open sesame"}) {
                viewer = start(file);
                Dialog prompt = ShadowDialog.getLatestDialog();
                assertTrue(name + " asks for the password", prompt.isShowing());
                ((EditText) prompt.findViewById(AppResources.AppViewIds.password)).setText(password);
                prompt.findViewById(AppResources.AppViewIds.ok).performClick();
                if (password.endsWith("!")) {
                    for (int i = 0; i < 20 && !viewer.isFinishing(); i++)
                        idle();
                    assertNull(name, viewer._slideShow);
                    Intent error = shadowOf(viewer).getNextStartedActivity();
                    assertEquals(name, ErrorActivity.class.getName(), error.getComponent().getClassName());
                    assertTrue(name, error.getSerializableExtra("com.fenlerel.office.exceptions.extra.throwable")
                            instanceof PasswordInvalidException);
                } else {
                    loaded(viewer);
                    assertEquals(name, 3, viewer.getCurrentSlideView().getPageCount());
                    assertTrue(name, viewer._slideShow.SF()[1].aKu().getText().startsWith("Beta"));
                }
            }
        }
    }

    /**
     * P3: in the Move slides grid the first slide, long pressed and dragged onto the last place,
     * moves there when the grid is confirmed; undo puts it back.
     */
    @Test
    public void slideMovedInTheGrid() throws Exception {
        PowerPointViewer viewer = loaded(start(makePresentation("sort.ppt")));
        menu(viewer, AppResources.id.menu_move_slides);
        SlideGridDialog grid = (SlideGridDialog) ShadowDialog.getLatestDialog();
        idle();
        DragAndDropGridView view = grid.gridView;
        assertEquals(3, view.getChildCount());
        View first = view.getChildAt(0), last = view.getChildAt(2);
        drag(view, first.getLeft() + first.getWidth() / 2f, first.getTop() + first.getHeight() / 2f,
                last.getLeft() + last.getWidth() / 2f, last.getTop() + last.getHeight() / 2f, 1000);
        grid.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(viewer._slideShow.SF()[0].aKu().getText().startsWith("Beta"));
        assertTrue(viewer._slideShow.SF()[2].aKu().getText().startsWith("Alpha"));
        menu(viewer, AppResources.id.menu_undo_toolbar);
        assertTrue(viewer._slideShow.SF()[0].aKu().getText().startsWith("Alpha"));
    }

    private static Bitmap drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * In the Move slides grid a slide dragged onto the last place and pressed long there again is
     * drawn under the finger as it is dragged on a little, as on its first drag.
     */
    @Test
    public void slideDraggedAgainIsShownUnderTheFinger() throws Exception {
        PowerPointViewer viewer = loaded(start(makePresentation("sort.ppt")));
        menu(viewer, AppResources.id.menu_move_slides);
        SlideGridDialog grid = (SlideGridDialog) ShadowDialog.getLatestDialog();
        idle();
        DragAndDropGridView view = grid.gridView;
        View first = view.getChildAt(0), last = view.getChildAt(2);
        // dropped just inside the last place, where it took that place
        float x = last.getLeft() + 10, y = last.getTop() + last.getHeight() / 2f;
        drag(view, first.getLeft() + first.getWidth() / 2f, first.getTop() + first.getHeight() / 2f, x, y, 1000);
        Bitmap before = drawn(view);
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, now, MotionEvent.ACTION_MOVE, x + 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, now + 20, MotionEvent.ACTION_MOVE, x + 20, y, 0));
        Bitmap during = drawn(view);
        view.dispatchTouchEvent(MotionEvent.obtain(time, now + 40, MotionEvent.ACTION_UP, x + 20, y, 0));
        idle();
        // the dragged copy, centred 5 px up and left of the finger, covers a strip left of the slide
        int changed = 0;
        for (int px = Math.max(0, last.getLeft() - 24); px < last.getLeft(); px++)
            for (int py = last.getTop() + 4; py < last.getBottom() - 10; py++)
                if (before.getPixel(px, py) != during.getPixel(px, py))
                    changed++;
        assertTrue("the dragged slide is drawn under the finger: " + changed + " pixels", changed > 100);
    }

    /**
     * P4: during a show, the thumbnail scrubber's bar dragged to its end shows the magnified
     * thumbnails and, released, takes the show to the last slide.
     */
    @Test
    public void thumbnailScrubberGoesToTheSlide() throws Exception {
        PowerPointViewer viewer = loaded(start(makePresentation("scrub.ppt")));
        startShow(viewer);
        assertEquals(0, viewer.getSlideAnimator().getCurrentIndex());
        SeekBar bar = (SeekBar) viewer.findViewById(AppResources.AppViewIds.magnifier_seek_bar);
        assertTrue(bar.isShown() && bar.getWidth() > 0);
        drag(bar, 2, bar.getHeight() / 2f, bar.getWidth() - 2, bar.getHeight() / 2f, 0);
        for (int i = 0; i < 5; i++)
            idle();
        assertEquals(2, viewer.getSlideAnimator().getCurrentIndex());
    }

    /** The shown view of this id under root (the find bar's field rather than the hidden one). */
    private static View shown(View root, int id) {
        if (root.getId() == id && root.isShown())
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shown(((ViewGroup) root).getChildAt(i), id);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * P7: Find opens the find bar; a query typed into it goes to the slide that holds it, one that
     * no slide holds says so.
     */
    @Test
    public void searchGoesToTheSlide() throws Exception {
        PowerPointViewer viewer = loaded(start(makePresentation("find.ppt")));
        menu(viewer, AppResources.id.menu_find);
        EditText field = (EditText) shown(viewer.getWindow().getDecorView(), AppResources.AppViewIds.search_text);
        assertNotNull("the find bar", field);
        field.setText("bet");
        idle();
        assertEquals(1, viewer.getCurrentSlideView().getCurrentPageIndex());
        field.setText("nowhere");
        idle();
        assertEquals(viewer.getString(AppResources.string.search_not_found), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A .ppt with a text box, saved with Save as as .pptx, opens again with its text box still a
     * text box, and a run set in the theme's heading font (+mj-lt) takes the theme's major typeface.
     */
    @Test
    public void pptxRoundTripKeepsTextBoxAndThemeFont() throws Exception {
        File saved = PresentationTestSupport.saveAs(loaded(start(makePresentation("round.ppt"))), 0,
                new File(tmp.getRoot(), "round.pptx"));
        File file = new File(tmp.getRoot(), "themed.pptx");
        ZipFile in = new ZipFile(saved);
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (ZipEntry entry : Collections.list(in.entries())) {
            byte[] bytes = in.getInputStream(entry).readAllBytes();
            if (entry.getName().equals("ppt/slides/slide1.xml"))
                bytes = new String(bytes, "UTF-8").replace("typeface=\"Arial\"", "typeface=\"+mj-lt\"")
                        .getBytes("UTF-8");
            out.putNextEntry(new ZipEntry(entry.getName()));
            out.write(bytes);
        }
        out.close();
        in.close();

        PowerPointViewer viewer = loaded(start(file));
        assertTrue(viewer._slideShow.SF()[0].aKu().getText().startsWith("Alpha"));
        int textBoxes = 0;
        for (org.apache.poi.hslf.b.w shape : viewer._slideShow.SF()[0].aJE())
            if (shape.aJl() == 202)
                textBoxes++;
        assertEquals(1, textBoxes);
        aj fonts = viewer._slideShow.aMm();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < fonts.getNumberOfFonts(); i++)
            names.append(fonts.zA(i)).append(';');
        assertTrue(names.toString(), names.indexOf("Cambria;") >= 0 && names.indexOf("+mj-lt") < 0);
    }

    /**
     * Back closes the viewer on the second slide; opened again from the same file, it shows the
     * second slide (the state kept by the recent-files service).
     */
    @Test
    public void reopensAtTheSlideWhereItWasLeft() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<RecentFilesService> service = Robolectric.buildService(RecentFilesService.class).create();
        // the system binds the program's service for its clients
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecentFilesService.class),
                service.get().onBind(null));
        File file = makePresentation("left.ppt");
        PowerPointViewer viewer = PresentationTestSupport.open(file);
        viewer.findViewById(AppResources.id.next_slide).performClick();
        idle();
        assertEquals(1, viewer.getCurrentSlideView().getCurrentPageIndex());
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(viewer.isFinishing());
        PresentationTestSupport.close();
        assertEquals(1, PresentationTestSupport.open(file).getCurrentSlideView().getCurrentPageIndex());
        PresentationTestSupport.close();
        service.destroy();
    }

    /**
     * A .pptx paragraph whose bullet is Wingdings' 0xF06C (a round bullet, as LibreOffice and
     * PowerPoint write it) is drawn with a solid round bullet left of its text, not the crossed
     * box of a character that no font has: the middle row and column of the bullet are dark
     * through.
     */
    @Test
    public void wingdingsBulletIsDrawnRound() throws Exception {
        File saved = PresentationTestSupport.makePresentation(new File(tmp.getRoot(), "base.pptx"),
                new String[0], null);
        File file = new File(tmp.getRoot(), "bullets.pptx");
        ZipFile in = new ZipFile(saved);
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (ZipEntry entry : Collections.list(in.entries())) {
            byte[] bytes = in.getInputStream(entry).readAllBytes();
            // a text box at (1 in, 2 in), 6 in by 2 in, its bullet an inch left of its text
            if (entry.getName().equals("ppt/slides/slide1.xml"))
                bytes = new String(bytes, "UTF-8").replace("</p:spTree>", "<p:sp><p:nvSpPr><p:cNvPr id=\"9\" name=\"Box\"/>"
                        + "<p:cNvSpPr txBox=\"1\"/><p:nvPr/></p:nvSpPr><p:spPr><a:xfrm><a:off x=\"914400\" y=\"1828800\"/>"
                        + "<a:ext cx=\"5486400\" cy=\"1828800\"/></a:xfrm><a:prstGeom prst=\"rect\"><a:avLst/></a:prstGeom>"
                        + "</p:spPr><p:txBody><a:bodyPr/><a:p><a:pPr marL=\"914400\" indent=\"-914400\">"
                        + "<a:buFont typeface=\"Wingdings\" charset=\"2\"/><a:buChar char=\"\uF06C\"/></a:pPr>"
                        + "<a:r><a:rPr sz=\"6000\"/><a:t>Alpha</a:t></a:r></a:p></p:txBody></p:sp></p:spTree>")
                        .getBytes("UTF-8");
            out.putNextEntry(new ZipEntry(entry.getName()));
            out.write(bytes);
        }
        out.close();
        in.close();

        SlideViewV2 slideView = loaded(start(file)).getCurrentSlideView();
        Bitmap bitmap = Bitmap.createBitmap(slideView.getWidth(), slideView.getHeight(), Bitmap.Config.ARGB_8888);
        slideView.draw(new Canvas(bitmap));
        // the slide's leftmost dark columns, up to the first one without ink: the bullet
        int x0 = -1, x1 = -1, y0 = bitmap.getHeight(), y1 = -1;
        for (int x = 0; x < bitmap.getWidth() && (x1 < 0 || x1 == x - 1); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (dark(bitmap, x, y)) {
                    if (x0 < 0)
                        x0 = x;
                    x1 = x;
                    y0 = Math.min(y0, y);
                    y1 = Math.max(y1, y);
                }
        assertTrue("a bullet is drawn", x1 - x0 > 4 && y1 - y0 > 4);
        int row = 0, column = 0;
        for (int x = x0; x <= x1; x++)
            if (dark(bitmap, x, (y0 + y1) / 2))
                row++;
        for (int y = y0; y <= y1; y++)
            if (dark(bitmap, (x0 + x1) / 2, y))
                column++;
        assertTrue(row + " of " + (x1 - x0 + 1) + " across, " + column + " of " + (y1 - y0 + 1) + " down",
                row >= (x1 - x0 + 1) * 0.8 && column >= (y1 - y0 + 1) * 0.8);
    }

    private static boolean dark(Bitmap bitmap, int x, int y) {
        int c = bitmap.getPixel(x, y);
        return Color.red(c) < 128 && Color.green(c) < 128 && Color.blue(c) < 128;
    }
}
