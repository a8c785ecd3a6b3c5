package com.fenlerel.office.powerpoint;

import static com.fenlerel.office.powerpoint.PresentationTestSupport.close;
import static com.fenlerel.office.powerpoint.PresentationTestSupport.idle;
import static com.fenlerel.office.powerpoint.PresentationTestSupport.makePresentation;
import static com.fenlerel.office.powerpoint.PresentationTestSupport.open;
import static com.fenlerel.office.powerpoint.PresentationTestSupport.optionsMenu;
import static com.fenlerel.office.powerpoint.PresentationTestSupport.startShow;
import static com.fenlerel.office.powerpoint.PresentationTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.ListView;

import com.fenlerel.customUi.SimpleColorPickerDialog;
import com.fenlerel.customUi.SimpleColorPickerView;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.OptionsPanel;
import com.fenlerel.office.exceptions.ErrorActivity;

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
 * The presentation viewer's menus and buttons as the user meets them: every item that its options
 * menu shows (in the slide view, in the outline and during a show) is handled and opens a dialog,
 * starts a screen or changes the document or the view, without an exception or the error report; a
 * slide inserted from the menu, saved and opened again; the pen and pen colour buttons of a show on
 * a phone screen; the slide list beside the slide in landscape; the popup that a tap on a shape
 * shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PowerPointMenusTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private int opened;

    private PowerPointViewer fresh() throws Exception {
        close();
        return open(makePresentation(new File(tmp.getRoot(), "deck" + opened++ + ".ppt"),
                new String[] {"Alpha", "Beta"}, new String[] {"Notes"}));
    }

    @After
    public void closeViewer() throws Exception {
        close();
    }

    /** The items that the menu shows enabled, its submenus' items in place of the submenus. */
    private static List<Integer> shownItems(Menu menu) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible() || !item.isEnabled())
                continue;
            if (item.hasSubMenu()) {
                assertTrue(item.getTitle() + " is an empty submenu", item.getSubMenu().size() > 0);
                ids.addAll(shownItems(item.getSubMenu()));
            } else {
                ids.add(item.getItemId());
            }
        }
        return ids;
    }

    private static boolean fullscreen(PowerPointViewer viewer) {
        return (viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    private static boolean keyboard(PowerPointViewer viewer) {
        return shadowOf((InputMethodManager) viewer.getSystemService(Context.INPUT_METHOD_SERVICE))
                .isSoftInputVisible();
    }

    private static String name(PowerPointViewer viewer, int id) {
        return viewer.getResources().getResourceEntryName(id);
    }

    /** A shown view of this id under root (the find bar's field rather than the hidden one). */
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
     * Taps each item; one that opens a dialog or a screen leaves the viewer as it was, one that
     * changes the document or the view is followed by a fresh viewer. Returns the viewer to go on
     * with.
     */
    interface Prepare {
        void on(PowerPointViewer viewer) throws Exception;
    }

    private PowerPointViewer sweep(PowerPointViewer viewer, List<Integer> ids, Prepare prepare) throws Exception {
        int mode = viewer.viewMode;
        boolean show = viewer.slideShowRunning;
        for (int id : ids) {
            String item = name(viewer, id);
            Menu menu = optionsMenu(viewer);
            // an earlier item changed what is offered (in a submenu: once its title is tapped)
            if (OptionsPanel.reach(menu, id) == null || !shownItems(menu).contains(id)) {
                viewer = fresh();
                prepare.on(viewer);
                menu = optionsMenu(viewer);
            }
            // the text field's own context items (cut, copy, paste...) that the Edit submenu takes in
            boolean fieldItem = menu.findItem(id).getGroupId() == 13;
            int slides = viewer._slideShow.aRi();
            int page = viewer.getCurrentSlideView().getCurrentPageIndex();
            boolean fullscreen = fullscreen(viewer);
            boolean pen = viewer.getSlideSorter().isDrawEnabled();
            boolean keyboard = keyboard(viewer);
            ShadowDialog.reset();
            shadowOf(viewer.getCurrentSlideView()).clearWasInvalidated();

            tap(viewer, id);

            Dialog dialog = ShadowDialog.getLatestDialog();
            Intent started = shadowOf(viewer).getNextStartedActivity();
            assertNull(item + " shows the error report", errorReport(viewer, started));
            boolean findBar = shown(viewer.getWindow().getDecorView(), AppResources.AppViewIds.search_text) != null;
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                idle();
            } else if (!(started != null && !viewer.isFinishing()) && !fieldItem) {
                boolean changed = viewer.isFinishing() || viewer._slideShow.aRi() != slides
                        || viewer.viewMode != mode || viewer.getCurrentSlideView().getCurrentPageIndex() != page
                        || fullscreen(viewer) != fullscreen || viewer.slideShowRunning != show
                        || viewer.getSlideSorter().isDrawEnabled() != pen || findBar || keyboard(viewer) != keyboard
                        || id == AppResources.id.menu_refresh
                                && shadowOf(viewer.getCurrentSlideView()).wasInvalidated();
                assertTrue(item + " opens a dialog, starts a screen or changes the document or view", changed);
            }
            if (viewer.isFinishing() || viewer.viewMode != mode || viewer.slideShowRunning != show || findBar) {
                viewer = fresh();
                prepare.on(viewer);
            }
        }
        return viewer;
    }

    /** The error report that a job that fails shows (ErrorDialogs' dialog or screen), or null. */
    private static String errorReport(PowerPointViewer viewer, Intent started) {
        if (started != null && started.getComponent() != null
                && ErrorActivity.class.getName().equals(started.getComponent().getClassName()))
            return "the error screen: " + started.getSerializableExtra("com.fenlerel.office.exceptions.extra.throwable");
        for (Dialog shown : ShadowDialog.getShownDialogs())
            if (shown instanceof AlertDialog && viewer.getString(com.fenlerel.office.R.string.error_title)
                    .equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle())))
                return "the error report: " + shadowOf((AlertDialog) shown).getMessage();
        return null;
    }

    /** The outline, with the cursor in the first slide's title. */
    private static void outline(PowerPointViewer viewer) throws Exception {
        tap(viewer, AppResources.id.menu_outline_view);
        assertEquals(1, viewer.viewMode);
        View title = first(viewer.findViewById(AppResources.id.outline_layout), OutlineEditText.class);
        assertNotNull("the outline's first title", title);
        title.requestFocus();
        idle();
    }

    @Test
    public void everyItemTheMenusShowDoesItsJob() throws Exception {
        // the slide view (New and Close end the viewer: they come last)
        PowerPointViewer viewer = fresh();
        List<Integer> ids = shownItems(optionsMenu(viewer));
        assertTrue(ids.contains(AppResources.id.menu_insert_slide) && ids.contains(AppResources.id.menu_set_password));
        ids.remove(Integer.valueOf(AppResources.id.menu_new));
        ids.remove(Integer.valueOf(AppResources.id.menu_close));
        ids.add(AppResources.id.menu_new);
        ids.add(AppResources.id.menu_close);
        viewer = sweep(viewer, ids, v -> { });

        // during a show
        startShow(viewer);
        ids = shownItems(optionsMenu(viewer));
        assertTrue(ids.contains(AppResources.id.menu_pen_color) && ids.contains(AppResources.id.menu_stop_slideshow));
        assertTrue("no document item during a show", !ids.contains(AppResources.id.menu_save_as));
        viewer = sweep(viewer, ids, PresentationTestSupport::startShow);

        // the outline, with the first slide's title being edited
        viewer = fresh();
        outline(viewer);
        ids = shownItems(optionsMenu(viewer));
        assertTrue(ids.contains(AppResources.id.menu_slide_view));
        assertTrue("the slide view's items stay in it", !ids.contains(AppResources.id.menu_insert_slide)
                && ids.contains(AppResources.id.menu_insert_slide_outline));
        sweep(viewer, ids, PowerPointMenusTest::outline);

        // a title being edited on the slide
        viewer = fresh();
        editTitle(viewer);
        Menu editing = optionsMenu(viewer);
        assertTrue(editing.findItem(AppResources.id.menu_edit_group).isVisible()
                && !editing.findItem(AppResources.id.menu_insert_group).isVisible());
        sweep(viewer, shownItems(editing), PowerPointMenusTest::editTitle);
    }

    /** The first slide's title in its editor on the slide. */
    private static void editTitle(PowerPointViewer viewer) throws Exception {
        PresentationTestSupport.edit(viewer, viewer._slideShow.SF()[0].aKu());
        assertEquals(3, viewer.viewMode);
    }

    /** Insert slide, then Save on the toolbar: the file opened again holds the new slide. */
    @Test
    public void slideInsertedFromTheMenuAndSaved() throws Exception {
        File file = makePresentation(new File(tmp.getRoot(), "saved.ppt"), new String[] {"Alpha", "Beta"}, null);
        PowerPointViewer viewer = open(file);
        int slides = viewer._slideShow.aRi();
        tap(viewer, AppResources.id.menu_insert_slide);
        Dialog layouts = ShadowDialog.getLatestDialog();
        assertTrue("the layouts to choose from", layouts instanceof SlideSectionDialog && layouts.isShowing());
        GridView grid = first(layouts.getWindow().getDecorView(), GridView.class);
        assertTrue(grid.getCount() > 0);
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        idle();
        assertEquals(slides + 1, viewer._slideShow.aRi());
        assertEquals(slides + 1, viewer.getCurrentSlideView().getPageCount());
        tap(viewer, AppResources.id.menu_save_toolbar);
        for (int i = 0; i < 50 && viewer._slideShow.asf(); i++)
            idle();
        tap(viewer, AppResources.id.menu_close);
        assertTrue(viewer.isFinishing());
        close();

        viewer = open(file);
        assertEquals(slides + 1, viewer.getCurrentSlideView().getPageCount());
        assertTrue(viewer._slideShow.SF()[0].aKu().getText().startsWith("Alpha"));
    }

    /**
     * Delete slide on the first slide, then Insert slide, then Save: the file opened again holds
     * the slides that stayed and the new one, each its own.
     */
    @Test
    public void slideDeletedThenOneInsertedAndSaved() throws Exception {
        File file = makePresentation(new File(tmp.getRoot(), "deleted.ppt"), new String[] {"Alpha", "Beta", "Gamma"}, null);
        PowerPointViewer viewer = open(file);
        int slides = viewer._slideShow.aRi();
        tap(viewer, AppResources.id.menu_delete_slide);
        assertEquals(slides - 1, viewer._slideShow.aRi());
        tap(viewer, AppResources.id.menu_insert_slide);
        GridView grid = first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class);
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        idle();
        assertEquals(slides, viewer._slideShow.aRi());
        tap(viewer, AppResources.id.menu_save_toolbar);
        for (int i = 0; i < 50 && viewer._slideShow.asf(); i++)
            idle();
        tap(viewer, AppResources.id.menu_close);
        close();

        viewer = open(file);
        assertEquals(slides, viewer.getCurrentSlideView().getPageCount());
        String texts = "";
        for (int i = 0; i < slides; i++)
            texts += (viewer._slideShow.SF()[i].aKu() == null ? "" : viewer._slideShow.SF()[i].aKu().getText().trim()) + "|";
        assertTrue(texts, texts.startsWith("Beta|") && texts.contains("|Gamma|") && !texts.contains("Alpha"));
    }

    /** The first view of this class under root, depth first. */
    private static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** On a phone screen in portrait, the pen and pen colour buttons of a show are on the screen. */
    @Test
    public void penButtonsOfAShowCanBeTapped() throws Exception {
        PowerPointViewer viewer = fresh();
        startShow(viewer);
        int screen = viewer.getWindow().getDecorView().getWidth();
        for (int id : new int[] {AppResources.id.pen_toggle, AppResources.id.pen_color}) {
            View button = viewer.findViewById(id);
            int[] at = new int[2];
            button.getLocationOnScreen(at);
            assertTrue(name(viewer, id) + " on the screen", button.isShown() && button.getWidth() > 0
                    && at[0] + button.getWidth() <= screen);
        }
        viewer.findViewById(AppResources.id.pen_toggle).performClick();
        assertTrue(viewer.getSlideSorter().isDrawEnabled());

        // the pen colour: a swatch of the picker, then OK
        viewer.findViewById(AppResources.id.pen_color).performClick();
        idle();
        SimpleColorPickerDialog picker = (SimpleColorPickerDialog) ShadowDialog.getLatestDialog();
        SimpleColorPickerView swatches = (SimpleColorPickerView) picker.findViewById(
                AppResources.AppViewIds.simple_color_picker);
        int before = viewer.getSlideSorter().getColor();
        long time = SystemClock.uptimeMillis();
        swatches.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN,
                swatches.getWidth() - 2, swatches.getHeight() - 2, 0));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotEquals(before, viewer.getSlideSorter().getColor());
        assertEquals(swatches.getColor(), viewer.getSlideSorter().getColor());
    }

    /** In landscape the slide list stands beside the slide, and a tap on a thumbnail shows that slide. */
    @Test
    @Config(qualifiers = "land")
    public void slideListBesideTheSlideInLandscape() throws Exception {
        PowerPointViewer viewer = fresh();
        ListView list = (ListView) viewer.findViewById(AppResources.id.slide_list);
        assertTrue(list.isShown() && list.getWidth() > 0);
        assertTrue(viewer.getCurrentSlideView().getWidth() > list.getWidth());
        assertNotNull(list.getChildAt(1));
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        idle();
        assertEquals(1, viewer.getCurrentSlideView().getCurrentPageIndex());
    }
}
