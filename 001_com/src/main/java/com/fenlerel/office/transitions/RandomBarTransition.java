/*
 * Reveals a shape in full-width horizontal bars one unit tall, taken in random order. createState
 * shuffles one row offset per step, and getCell turns a step position into the bar at that offset
 * from the rect's top.
 */
package com.fenlerel.office.transitions;

import android.graphics.RectF;

import java.util.Collections;

import java.util.ArrayList;
import java.util.Random;

public class RandomBarTransition extends CellEffect
{
    private Random random;
    private RectF cellRect;

    public RandomBarTransition(boolean reverse)
    {
        super(reverse);
        random = new Random();
        cellRect = new RectF();
    }

    @Override
    RectF getCell(int position, RectF rect, EffectState state)
    {
        CellState cellState = (CellState)state;
        int row = cellState.order.get(position);

        cellRect.set(rect.left, rect.top + row, rect.left + cellState.cellSize, rect.top + row + 1);
        // The same RectF is reused on each call, so a result is valid only until the next getCell.
        return cellRect;
    }

    @Override
    EffectState createState(RectF rect)
    {
        CellState state = new CellState();
        state.cellSize = rect.width();
        // Height 100 gives round(100.5) = 101 rows with offsets 0 to 100, so the last bar lies
        // along the bottom edge.
        state.totalSteps = Math.round(rect.height() + 0.5f);
        state.order = new ArrayList<Integer>();

        for (int i = 0; i < state.totalSteps; i++)
            state.order.add(i);

        Collections.shuffle(state.order, random);

        return state;
    }

    @Override
    boolean usesShuffledOrder()
    {
        return true;
    }

}
