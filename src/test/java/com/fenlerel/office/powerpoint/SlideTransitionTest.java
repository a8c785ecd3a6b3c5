package com.fenlerel.office.powerpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.FrameLayout;

import com.fenlerel.office.powerpoint.animations.RectWipeAnimation;
import com.fenlerel.office.powerpoint.animations.SlideAnimationEffect;
import com.fenlerel.office.powerpoint.animations.SlideAnimationImageView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * P4: the wipe the slide show runs between two slides (the transition SlideAnimator makes for a
 * Wipe) uncovers the slide from the left edge tick by tick on the show's views, and ends, telling
 * its listener, once the duration has passed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlideTransitionTest {

    private static Bitmap filled(int color) {
        Bitmap bitmap = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void wipeUncoversTheSlideFromTheLeftAndEnds() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        FrameLayout frame = new FrameLayout(activity);
        SlideAnimationImageView from = new SlideAnimationImageView(activity);
        SlideAnimationImageView to = new SlideAnimationImageView(activity);
        frame.addView(to);
        frame.addView(from);
        activity.setContentView(frame);
        controller.start().resume().visible();

        RectWipeAnimation wipe = new RectWipeAnimation(from, to, new Rect(0, 0, 100, 50),
                new RectF(0, 0, 100, 50), (byte) 2, 660);
        final int[] finished = new int[1];
        wipe.setEndListener(new SlideAnimationEffect.EndListener() {
            public void onAnimationFinished() {
                finished[0]++;
            }
        });
        wipe.start(filled(Color.BLUE), filled(Color.RED));
        assertFalse(wipe.hasEnded());

        // half way: the left part of the frame shows the slide, the right part not yet
        ShadowLooper.idleMainLooper(330, TimeUnit.MILLISECONDS);
        Bitmap frameBitmap = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        wipe.draw(new Canvas(frameBitmap));
        assertEquals(Color.RED, frameBitmap.getPixel(5, 25));
        assertEquals(0, frameBitmap.getPixel(95, 25));
        assertFalse(wipe.hasEnded());

        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(wipe.hasEnded());
        assertEquals(1, finished[0]);
    }
}
