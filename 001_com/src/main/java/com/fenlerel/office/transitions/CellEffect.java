/*
 * Base for effects that reveal a shape cell by cell: drawStep adds to the clip path each cell from
 * oldPos up to but not including newPos, as supplied by the subclass's getCell, and stops early at
 * the first null cell.
 */
package com.fenlerel.office.transitions;

import android.graphics.Path;
import android.graphics.RectF;

import com.fenlerel.office.powerpoint.timingtree.ClipPath;

import java.util.ArrayList;

public abstract class CellEffect extends ShapeEffect
{
    abstract RectF getCell(int position, RectF rect, EffectState state);

    public CellEffect(boolean reverse)
    {
        super(reverse);
    }

    @Override
    void drawStep(ClipPath path, int oldPos, int newPos, RectF rect, EffectState state)
    {
        for (int i = oldPos; i < newPos; i++)
        {
            RectF r = getCell(i, rect, state);
            if (r == null)
                break;

            path.addRect(r, Path.Direction.CW);
        }
    }

    /**
     * Cell geometry and visiting order shared between createState and getCell; order maps a step
     * position to a cell index.
     */
    static class CellState extends EffectState
    {
        public float cellSize;
        public int rows;
        public int columns;
        public ArrayList<Integer> order;
    }

}
