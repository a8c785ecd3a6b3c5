package com.fenlerel.office.powerpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.FileBrowser;
import com.fenlerel.office.OptionsPanel;
import com.fenlerel.office.powerpoint.commands.CreateNotesCommand;
import com.fenlerel.office.powerpoint.commands.InsertSlideCommand;
import com.fenlerel.office.powerpoint.commands.UpdateTextCommand;
import com.fenlerel.office.powerpoint.save.SlideExporter;
import com.fenlerel.office.powerpoint.save.binary.BinarySlideSaver;
import com.fenlerel.office.powerpoint.save.pptx.PptxSlideSaver;
import com.fenlerel.tempFiles.TempFileFactory;

import java.io.File;
import java.time.Duration;

import org.apache.poi.hslf.b.at;
import org.apache.poi.hslf.c.d;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The presentation as the user meets it: a file made by the program's own commands and savers,
 * opened the way the file browser hands it over (the launcher, then the viewer), the viewer's own
 * options menu, as the activity builds it, for taps, a shape's Edit from the popup a tap on it
 * shows, and Save as.
 */
public final class PresentationTestSupport {

    private PresentationTestSupport() {
    }

    public static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
    }

    /**
     * A presentation with a slide for each title, then the template's blank slide, and the notes
     * of the slide of the same index; saved as .pptx or .ppt by the file's extension.
     */
    public static File makePresentation(File file, String[] titles, String[] notes) throws Exception {
        PptResources.init(RuntimeEnvironment.getApplication());
        d show = new d(PptResources.getInstance(), "templates/Blank.ppt", TempFileFactory.createTempFileManager(
                RuntimeEnvironment.getApplication(), "/sdcard/" + file.getName(), false), true);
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
        for (int i = 0; notes != null && i < notes.length; i++) {
            CreateNotesCommand note = new CreateNotesCommand();
            note.setNotesText(show.SF()[i], notes[i]);
            show.c(note);
        }
        final Throwable[] error = new Throwable[1];
        SlideExporter.SaveListener listener = new SlideExporter.SaveListener() {
            public void onStart2() {}
            public void onProgress(int progress) {}
            public void onComplete() {}
            public void onError2(Throwable e) { error[0] = e; }
        };
        if (file.getName().endsWith(".pptx"))
            new PptxSlideSaver(listener, show, null, false, TempFileFactory.createTempFileManager(
                    RuntimeEnvironment.getApplication(), file.getPath(), false)).save(file);
        else
            new BinarySlideSaver(listener, show, null).save(file);
        assertNull(error[0]);
        return file;
    }

    private static ActivityController<PowerPointViewer> controller;
    private static ActivityController<PowerPointEditorLauncher> launcher;
    private static Intent started;

    /**
     * Ends the viewer that open started last, as the system does when the user leaves it; a viewer
     * that finished hands its result back to the launcher that started it.
     */
    public static void close() throws InterruptedException {
        com.fenlerel.office.util.DebugFlags.noExit = true;
        if (controller != null && !controller.get().isDestroyed()) {
            PowerPointViewer viewer = controller.get();
            if (viewer.isFinishing() && !launcher.get().isFinishing())
                shadowOf(launcher.get()).receiveResult(started, shadowOf(viewer).getResultCode(),
                        shadowOf(viewer).getResultIntent());
            controller.pause().stop().destroy();
        }
        controller = null;
        idle();
    }

    /** The viewer that the launcher starts for the file, with the presentation loaded. */
    public static PowerPointViewer open(File file) throws Exception {
        return open(file, null);
    }

    /** The same, for a protected file: the password typed into the viewer's prompt. */
    public static PowerPointViewer open(File file, String password) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file),
                file.getName().endsWith(".pptx")
                ? "application/vnd.openxmlformats-officedocument.presentationml.presentation"
                : "application/vnd.ms-powerpoint");
        intent.setClass(RuntimeEnvironment.getApplication(), PowerPointEditorLauncher.class);
        launcher = Robolectric.buildActivity(PowerPointEditorLauncher.class, intent).setup();
        started = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(PowerPointViewer.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(PowerPointViewer.class, started).setup();
        PowerPointViewer viewer = controller.get();
        if (password != null) {
            idle();
            Dialog prompt = ShadowDialog.getLatestDialog();
            assertTrue("the viewer asks for the password", prompt != null && prompt.isShowing());
            ((EditText) prompt.findViewById(AppResources.AppViewIds.password)).setText(password);
            prompt.findViewById(AppResources.AppViewIds.ok).performClick();
        }
        for (int i = 0; i < 100 && viewer._slideShow == null; i++)
            idle();
        assertNotNull("the presentation loads", viewer._slideShow);
        idle();
        return viewer;
    }

    /**
     * The window's options menu (the one its action bar shows), prepared as the user opens it; a
     * selected item goes to the window and so to the activity.
     */
    public static Menu optionsMenu(PowerPointViewer viewer) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = OptionsPanel.open(viewer);
        assertNotNull(menu);
        return menu;
    }

    /** Taps the item with this id, which the menu (or one of its submenus) shows enabled. */
    public static void tap(PowerPointViewer viewer, int id) throws InterruptedException {
        Menu menu = optionsMenu(viewer);
        MenuItem item = OptionsPanel.reach(menu, id);
        assertNotNull("the menu holds " + viewer.getResources().getResourceEntryName(id), item);
        assertTrue(item.getTitle() + " is shown", item.isVisible() && item.isEnabled());
        for (int i = 0; i < menu.size(); i++) {
            MenuItem top = menu.getItem(i);
            if (top.hasSubMenu() && top.getSubMenu().findItem(id) != null)
                assertTrue(item.getTitle() + ": its submenu " + top.getTitle() + " is shown", top.isVisible());
        }
        assertTrue(item.getTitle() + " is handled", menu.performIdentifierAction(id, 0));
        idle();
    }

    /** Starts the slide show from the menu and its options dialog, as the user does. */
    public static void startShow(PowerPointViewer viewer) throws InterruptedException {
        tap(viewer, AppResources.id.menu_start_slideshow);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 3; i++)
            idle();
        assertTrue("the show runs", viewer.slideShowRunning);
    }

    /** A tap on the shape of the slide shown, then the Edit button of the popup that the tap shows. */
    public static void edit(PowerPointViewer viewer, org.apache.poi.hslf.b.w shape) throws InterruptedException {
        SlideViewV2 slideView = viewer.getCurrentSlideView();
        RectF bounds = shape.TK();
        CoordinateMapper mapper = slideView.getCoordinateMapper();
        float x = mapper.toScreenX(bounds.centerX()), y = mapper.toScreenY(bounds.centerY());
        long time = SystemClock.uptimeMillis();
        slideView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        slideView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        PopupWindow popup = shadowOf(viewer.getApplication()).getLatestPopupWindow();
        assertNotNull("the slide's popup", popup);
        View edit = popup.getContentView().findViewById(AppResources.AppViewIds.edit_shape);
        assertTrue("the popup shows Edit", edit.isShown());
        edit.performClick();
        idle();
    }

    /** Save as: the type at that index of the viewer's list (.pptx first), then the file the file browser hands back. */
    public static File saveAs(PowerPointViewer viewer, int type, File target) throws InterruptedException {
        tap(viewer, AppResources.id.menu_save_as);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(type);
        idle();
        // another format than the file's: the viewer asks whether to save in it anyway
        Dialog change = ShadowDialog.getLatestDialog();
        if (change instanceof AlertDialog && change.isShowing()) {
            ((AlertDialog) change).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        // the file browser that Save as starts (the viewer's own start may still be listed)
        Intent browser = null;
        while (browser == null || !FileBrowser.class.getName().equals(browser.getComponent().getClassName())) {
            ShadowActivity.IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
            assertNotNull("Save as starts the file browser", started);
            browser = started.intent;
        }
        shadowOf(viewer).receiveResult(browser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        for (int i = 0; i < 50 && (target.length() == 0 || viewer._slideShow.asf()); i++)
            idle();
        assertTrue(target.getName() + " is written", target.length() > 0);
        return target;
    }

    /** The slide that the running show shows. */
    public static int showSlide(PowerPointViewer viewer) {
        return viewer.getSlideAnimator().getCurrentIndex();
    }
}
