/*
 * Clip-based transition that uncovers the target area in 10-pixel square tiles in random order,
 * one tile per nextClipRect call, until every tile has been returned.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Rect;
import android.graphics.RectF;

import com.fenlerel.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Random;

public class RandomTileAnimation extends ClipAnimation
{
    private Random random;
    private ArrayList<Integer> tiles;
    private int tileIndex;
    private RectF tileRect = new RectF();

    RandomTileAnimation(
        AnimationImageView fromView, AnimationImageView toView,
        Rect targetBounds, RectF bounds,
        long duration)
    {
        super(fromView, toView, targetBounds, bounds, duration);

        frameRect = new RectF();
        random = new Random();
    }

    @Override
    int getSteps()
    {
        return tiles.size();
    }

    @Override
    protected void initAnimation()
    {
        int tileSize = 10;

        int width = targetBounds.width() / tileSize;
        int height = targetBounds.height() / tileSize;

        tiles = new ArrayList<Integer>();
        // Only whole tiles are counted, so 105x42 gives a 10 by 4 grid of 40 tiles and leaves the
        // last 5 columns and 2 rows of pixels outside any tile.
        for (int i = 0; i < width * height; i++)
        {
            tiles.add(i);
        }

        CollectionUtils.shuffle(tiles, random);

        tileIndex = 0;
    }

    @Override
    protected RectF nextClipRect()
    {
        int tileSize = 10;
        int width = targetBounds.width() / tileSize;
        int x, y;

        // An area narrower than a tile has no tiles, so this return is reached before the division
        // by a zero width.
        if (tileIndex >= tiles.size())
        {
            return null;
        }

        int i = tiles.get(tileIndex);
        tileIndex++;

        // Tiles are numbered row by row: with 10 tiles per row, index 23 is row 2, column 3,
        // giving rect (30, 20, 40, 30).
        y = i / width;
        x = i % width;

        x *= tileSize;
        y *= tileSize;

        tileRect.set(
            x, y,
            x + tileSize, y + tileSize
        );

        return tileRect;
    }

    @Override
    public void cancel()
    {
        tiles.clear();
    }
}
