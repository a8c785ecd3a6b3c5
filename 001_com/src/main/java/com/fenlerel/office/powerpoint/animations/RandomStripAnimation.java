/*
 * Clip-based transition that uncovers the target area one 1-pixel strip at a time in random order,
 * with rows when direction is 0 and columns otherwise. initAnimation builds and shuffles the strip
 * indices, and getSteps reports how many there are. Each nextClipRect call returns the next strip
 * until the list runs out.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Rect;
import android.graphics.RectF;

import com.fenlerel.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Random;

public class RandomStripAnimation extends ClipAnimation
{
    private byte direction;
    private Random random;
    private ArrayList<Integer> tiles;
    private int tileIndex;
    private RectF tileRect;

    RandomStripAnimation(
        AnimationImageView fromView, AnimationImageView toView,
        Rect targetBounds, RectF bounds,
        byte direction,
        long duration)
    {
        super(fromView, toView, targetBounds, bounds, duration);

        this.direction = direction;

        tileRect = new RectF();
        random = new Random();
    }

    private boolean isVertical()
    {
        return direction == 0;
    }

    @Override
    int getSteps()
    {
        // Valid only after initAnimation has created the list.
        return tiles.size();
    }

    @Override
    protected void initAnimation()
    {
        int tileSize = 1;

        tiles = new ArrayList<Integer>();

        int count;
        if (isVertical())
        {
            // With a strip size of 1, the count equals the pixel size, for example 480 rows for a
            // 480-pixel-high area.
            count = targetBounds.height() / tileSize;
        }
        else
        {
            count = targetBounds.width() / tileSize;
        }

        for (int i = 0; i < count; i++)
        {
            tiles.add(i);
        }

        CollectionUtils.shuffle(tiles, random);
    }

    @Override
    protected RectF nextClipRect()
    {
        int tileSize = 1;
        RectF rect = null;

        if (tileIndex >= tiles.size())
        {
            return null;
        }

        int i = tiles.get(tileIndex);
        tileIndex++;

        if (isVertical())
        {
            // Index 7 in a vertical run gives the row rect (0, 7, width, 8).
            tileRect.set(
                0, i * tileSize,
                targetBounds.width(), (i + 1) * tileSize
            );
        }
        else
        {
            tileRect.set(
                i * tileSize, 0,
                (i + 1) * tileSize, targetBounds.height()
            );
        }

        // The same tileRect instance is returned on each call, so a caller must use it before
        // asking for the next one.
        rect = tileRect;

        return rect;
    }

    @Override
    public void cancel()
    {
        // Emptying the list makes nextClipRect return null and getSteps return 0.
        tiles.clear();
    }
}
