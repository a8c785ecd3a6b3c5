/*
 * Supplies one-pixel strips of the clip area in random order as the clip rectangles of a
 * SlideClipAnimation. initAnimation must run first: it fills a list with every strip index along
 * the chosen axis and shuffles it. nextClipRect then hands out one strip per call and returns null
 * once all are used. cancel empties the list, so the next call returns null at once.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Rect;
import android.graphics.RectF;


import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class RandomStripClipAnimation extends SlideClipAnimation {
    private static final int STRIP_SIZE = 1;
    private ArrayList<Integer> shuffledIndices;
    private int nextIndex;
    private Random random;
    /** 0 selects horizontal strips, any other value vertical ones */
    private byte direction;
    private RectF stripRect;

    RandomStripClipAnimation(SlideAnimationImageView fromView, SlideAnimationImageView toView, Rect bounds,
            RectF fromClip, byte direction, long duration) {
        super(fromView, toView, bounds, fromClip, duration);
        this.direction = direction;
        stripRect = new RectF();
        random = new Random();
    }

    private boolean isHorizontal() {
        return direction == 0;
    }

    @Override
    protected RectF nextClipRect() {
        if (nextIndex >= shuffledIndices.size()) {
            return null;
        }

        final int index = shuffledIndices.get(nextIndex).intValue();
        nextIndex++;

        int startPos = index * STRIP_SIZE;
        if (isHorizontal()) {
            // Coordinates start at 0, not at the clip area's offset. For example, index 2 gives
            // (0, 2, width, 3).
            stripRect.set(0, startPos, clipRect.width(), startPos + STRIP_SIZE);
        } else {
            stripRect.set(startPos, 0, startPos + STRIP_SIZE, clipRect.height());
        }

        // The same RectF is returned on every call and is overwritten by the next call.
        return stripRect;
    }

    @Override
    int getTileCount() {
        return shuffledIndices.size();
    }

    @Override
    public void cancel() {
        shuffledIndices.clear();
    }

    @Override
    protected void initAnimation() {
        shuffledIndices = new ArrayList<Integer>();
        // One index per pixel row or column. A size of 0 gives an empty list and no strips.
        int max = isHorizontal() ? clipRect.height() / STRIP_SIZE
                : clipRect.width() / STRIP_SIZE;
        for (int i = 0; i < max; i++) {
            shuffledIndices.add(i);
        }
        Collections.shuffle(shuffledIndices, random);
    }

}
