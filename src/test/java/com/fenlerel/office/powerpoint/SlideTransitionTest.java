package com.fenlerel.office.powerpoint;

import static com.fenlerel.office.powerpoint.PresentationTestSupport.idle;
import static com.fenlerel.office.powerpoint.PresentationTestSupport.makePresentation;
import static com.fenlerel.office.powerpoint.PresentationTestSupport.open;
import static com.fenlerel.office.powerpoint.PresentationTestSupport.showSlide;
import static com.fenlerel.office.powerpoint.PresentationTestSupport.startShow;
import static com.fenlerel.office.powerpoint.PresentationTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenlerel.office.AppResources;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * P4: Wipe right, chosen for the second slide in the transitions panel, is what the slide show
 * runs between the two slides: the second slide is uncovered from the left edge, frame by frame,
 * and the show then stands on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlideTransitionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void closeViewer() throws Exception {
        PresentationTestSupport.close();
    }

    private static Bitmap frame(View animator) {
        Bitmap bitmap = Bitmap.createBitmap(animator.getWidth(), animator.getHeight(), Bitmap.Config.ARGB_8888);
        animator.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Pixels between the fractions from and to of the width where a differs from b. */
    private static int differences(Bitmap a, Bitmap b, float from, float to) {
        int count = 0;
        for (int x = (int) (a.getWidth() * from); x < a.getWidth() * to; x++)
            for (int y = 0; y < a.getHeight(); y++)
                if (a.getPixel(x, y) != b.getPixel(x, y))
                    count++;
        return count;
    }

    private static int grey(int color) {
        return (Color.red(color) + Color.green(color) + Color.blue(color)) / 3;
    }

    /** The item of the shown panel strip whose name reads name. */
    private static View effect(View view, String name) {
        if (view instanceof ViewGroup) {
            TextView label = view.findViewById(AppResources.AppViewIds.effect_name);
            if (label != null && label.getParent() == view && name.contentEquals(label.getText()))
                return view;
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = effect(((ViewGroup) view).getChildAt(i), name);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    public void wipeChosenInTheTransitionsPanelUncoversTheNextSlideFromTheLeft() throws Exception {
        String line = "Wide title across the whole slide";
        PowerPointViewer viewer = open(makePresentation(new File(tmp.getRoot(), "wipe.ppt"),
                new String[] {line.toUpperCase(), line.toLowerCase()}, null));
        viewer.findViewById(AppResources.id.next_slide).performClick();
        idle();
        tap(viewer, AppResources.id.menu_transitions);
        Spinner groups = (Spinner) viewer.findViewById(AppResources.AppViewIds.group_spinner);
        groups.setSelection(2); // Wipe
        idle();
        View wipe = effect(viewer.findViewById(AppResources.AppViewIds.effect_container), "Wipe right");
        assertNotNull("the Wipe group shows Wipe right", wipe);
        // its name reads against the panel behind it, as the screen draws them
        TextView name = wipe.findViewById(AppResources.AppViewIds.effect_name);
        int[] at = new int[2];
        name.getLocationInWindow(at);
        int behind = frame(viewer.getWindow().getDecorView()).getPixel(at[0] + 1, at[1] + 1);
        assertTrue("the effect's name is readable", Math.abs(grey(behind) - grey(name.getCurrentTextColor())) > 100);
        wipe.performClick();
        viewer.findViewById(AppResources.AppViewIds.close_button).performClick();
        idle();
        assertEquals("the second slide has the wipe", 10, viewer._slideShow.AV(1));
        viewer.findViewById(AppResources.id.prev_slide).performClick();
        idle();

        startShow(viewer);
        assertEquals(0, showSlide(viewer));
        View animator = viewer.getSlideAnimator();
        Bitmap before = frame(animator);
        viewer.findViewById(AppResources.id.next_slide).performClick();
        // the next slide is drawn on the render thread and the wipe starts once it is there: time
        // passes until the show stands on the second slide and its frame stays the same
        List<Bitmap> frames = new ArrayList<>();
        for (int i = 0; i < 20 || showSlide(viewer) != 1
                || differences(frames.get(i - 1), frames.get(i - 2), 0, 1) > 0; i++) {
            assertTrue("the wipe ends", i < 200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
            frames.add(frame(animator));
        }
        idle();
        assertEquals("the show stands on the second slide", 1, showSlide(viewer));
        Bitmap after = frame(animator);
        assertTrue("the slides differ at both sides", differences(before, after, 0.05f, 0.3f) > 50
                && differences(before, after, 0.7f, 0.95f) > 50);
        // a frame on the way: the left side already (nearly) the second slide, the right side still the first
        boolean uncovered = false;
        for (Bitmap frame : frames)
            uncovered |= differences(frame, after, 0.05f, 0.3f) < differences(frame, before, 0.05f, 0.3f) / 2
                    && differences(frame, before, 0.7f, 0.95f) == 0;
        assertTrue("the second slide comes in from the left", uncovered);
        assertEquals("the wipe ends on the second slide", 0, differences(frames.get(frames.size() - 1), after, 0, 1));
    }
    /** None, chosen in the panel after an effect, leaves the slide with no transition. */
    @Test
    public void noneChosenAfterAnEffectLeavesNoTransition() throws Exception {
        PowerPointViewer viewer = open(makePresentation(new File(tmp.getRoot(), "none.ppt"),
                new String[] {"FIRST", "SECOND"}, null));
        tap(viewer, AppResources.id.menu_transitions);
        Spinner groups = (Spinner) viewer.findViewById(AppResources.AppViewIds.group_spinner);
        groups.setSelection(2); // Wipe
        idle();
        effect(viewer.findViewById(AppResources.AppViewIds.effect_container), "Wipe right").performClick();
        groups.setSelection(0);
        idle();
        effect(viewer.findViewById(AppResources.AppViewIds.effect_container), "None").performClick();
        assertNull(((org.apache.poi.hslf.record.bt) viewer._slideShow.SF()[0].aJZ()).aNw());
    }

    /**
     * Push down, then Wipe right chosen for a slide in one opening of the panel, then Undo and
     * Redo: Undo takes the slide back to no effect, Redo gives it the effect chosen last.
     */
    @Test
    public void redoGivesTheEffectChosenLast() throws Exception {
        PowerPointViewer viewer = open(makePresentation(new File(tmp.getRoot(), "redo.ppt"),
                new String[] {"FIRST", "SECOND"}, null));
        int none = viewer._slideShow.AV(0);
        tap(viewer, AppResources.id.menu_transitions);
        Spinner groups = (Spinner) viewer.findViewById(AppResources.AppViewIds.group_spinner);
        groups.setSelection(3); // Push and Cover
        idle();
        effect(viewer.findViewById(AppResources.AppViewIds.effect_container), "Push down").performClick();
        groups.setSelection(2); // Wipe
        idle();
        effect(viewer.findViewById(AppResources.AppViewIds.effect_container), "Wipe right").performClick();
        viewer.findViewById(AppResources.AppViewIds.close_button).performClick();
        idle();
        tap(viewer, AppResources.id.menu_undo_toolbar);
        assertEquals("undone", none, viewer._slideShow.AV(0));
        tap(viewer, AppResources.id.menu_redo_toolbar);
        assertEquals("redone: the wipe", 10, viewer._slideShow.AV(0));
    }

    /**
     * With the transitions panel open, going back to a slide whose effect is in another group than
     * the one the panel shows: the panel turns to that group, with the slide's effect marked.
     */
    @Test
    public void panelTurnsToTheGroupOfTheSlidesEffect() throws Exception {
        PowerPointViewer viewer = open(makePresentation(new File(tmp.getRoot(), "groups.ppt"),
                new String[] {"FIRST", "SECOND"}, null));
        tap(viewer, AppResources.id.menu_transitions);
        Spinner groups = (Spinner) viewer.findViewById(AppResources.AppViewIds.group_spinner);
        groups.setSelection(3); // Push and Cover
        idle();
        effect(viewer.findViewById(AppResources.AppViewIds.effect_container), "Push down").performClick();
        viewer.findViewById(AppResources.id.next_slide).performClick();
        idle();
        groups.setSelection(2); // Wipe
        idle();
        effect(viewer.findViewById(AppResources.AppViewIds.effect_container), "Wipe right").performClick();
        viewer.findViewById(AppResources.id.prev_slide).performClick();
        idle();
        assertEquals("the first slide has the push", 20, viewer._slideShow.AV(0));
        assertEquals("the panel shows the group of the first slide's effect", 3, groups.getSelectedItemPosition());
        View push = effect(viewer.findViewById(AppResources.AppViewIds.effect_container), "Push down");
        assertNotNull("the panel shows Push down", push);
        assertTrue("Push down is marked", push.isSelected());
    }
}
