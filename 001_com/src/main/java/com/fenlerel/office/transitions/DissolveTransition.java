/*
 * Reveals a shape in square cells taken in random order. createState splits the larger side into
 * 50 cells, counts columns and rows, and shuffles every cell index once; getCell maps a step
 * position through that shuffled order to a cell rectangle.
 */
package com.fenlerel.office.transitions;

import android.graphics.RectF;

import java.util.Collections;

import java.util.ArrayList;
import java.util.Random;

public class DissolveTransition extends CellEffect
{
    private Random random;
    private RectF cellRect;

    public DissolveTransition(boolean reverse)
    {
        super(reverse);
        random = new Random();
        cellRect = new RectF();
    }

    private float cellSize(RectF rect)
    {
        // the larger side is split into this many cells
        int targetCellCount = 50;

        if (rect.width() > rect.height())
            return rect.width() / targetCellCount;
        else
            return rect.height() / targetCellCount;

    }

    @Override
    protected EffectState createState(RectF rect)
    {
        CellState state = new CellState();
        state.cellSize = cellSize(rect);
        // Rounding w / cellSize + 0.5 adds a column when the division is exact; for a 200 by 100
        // rect, the cell is 4, giving 51 columns, 26 rows and 1326 steps.
        state.columns = Math.round(rect.width() / state.cellSize + 0.5f);
        state.rows = Math.round(rect.height() / state.cellSize + 0.5f);
        state.totalSteps = state.columns * state.rows;
        state.order = new ArrayList<Integer>();

        for (int i = 0; i < state.totalSteps; i++)
            state.order.add(i);

        Collections.shuffle(state.order, random);

        return state;
    }

    @Override
    protected RectF getCell(int position, RectF rect, EffectState state)
    {
        CellState cellState = (CellState)state;

        // Cell indices run row by row; with 51 columns, shuffled index 55 is row 1, column 4, at
        // offset 16, 4 from the rect's top-left.
        int pos = cellState.order.get(position);
        int row = pos / cellState.columns;
        int col = pos % cellState.columns;

        float x = col * cellState.cellSize;
        float y = row * cellState.cellSize;

        x += rect.left;
        y += rect.top;

        cellRect.set(x, y, x + cellState.cellSize, y + cellState.cellSize);
        // The same RectF is returned on each call, so a result is valid only until the next
        // getCell.
        return cellRect;
    }

    @Override
    boolean usesShuffledOrder()
    {
        return true;
    }
}
