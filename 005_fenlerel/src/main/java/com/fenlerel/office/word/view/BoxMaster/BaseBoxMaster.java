/*
 * Provides the common skeleton for renderers that BoxDrawer calls while locating a position. It
 * holds the LayoutState given to attach, a done flag set once the position is placed, and the
 * inside flag computed by the subclass's isHit. Subclasses supply isInRange and isHit. The
 * defaults record table and line context until done, then widen minX/maxX with the margins of the
 * boxes that still enclose the placement.
 */
package com.fenlerel.office.word.view.BoxMaster;

import com.fenlerel.office.word.view.layout.LayoutBox;
import com.fenlerel.office.word.view.layout.LayoutElement;
import com.fenlerel.office.word.view.layout.PageLayout;

public abstract class BaseBoxMaster
        implements BoxDrawer.Renderer
{

    protected LayoutState state;
    protected boolean done;
    protected boolean inside;
    protected boolean atStart;
    protected boolean atEnd;
    /**
     * Set by setYPosition to !done at each line. Together with done in endFrame, it marks the line
     * on which the placement happened.
     */
    private boolean pending;
    protected final BoxDrawer layout;

    public BaseBoxMaster(BoxDrawer _layout)
    {
        layout = _layout;
    }

    protected abstract boolean isInRange(BoxDrawer.RunState runState, int y,
            LayoutElement box);

    protected abstract boolean isHit(BoxDrawer.RunState runState, LayoutBox box,
            float x, int top, int start, int end, int y,
            int gap);

    @Override
    public void prepareBox(BoxDrawer.RunState runState, PageLayout pageLayout, int width, int yPos,
            int rightBoundary, int leftBoundary)
    {
        if (this.done)
        {
            return;
        }
        state.parentBox = runState.table;
        state._tableLevel = runState._tableLevel;
        state.paragraphBox = pageLayout;
        state.leftIndent = width;
    }

    @Override
    public boolean advanceBox(PageLayout box, int availableWidth, int baseline, int rightBoundary,
            int align, BoxDrawer.RunState owner)
    {
        // Once done, every box still containing baseline adds its top margin and padding to minX
        // while atStart holds, and its bottom ones to maxX while atEnd holds. Each flag survives
        // only while the owner stays in the first or last row at the start or end.
        if ((done) && (isInRange(owner, baseline, box)))
        {
            if (atStart)
            {
                this.state.minX += box.getTopMargin() + box.getPaddingTop();
                atStart &= owner.inFirstRow && owner.atStart;
            }
            if (atEnd)
            {
                this.state.maxX += box.getBottomMargin() + box.getPaddingBottom();
                atEnd &= owner.inLastRow && owner.atEnd;
            }

            // At table level 1, x and leftIndent shift by the horizontal scroll.
            if (owner._tableLevel == 1)
            {
                state._x += layout._scrollX;
                state.leftIndent += layout._scrollX;
                state.setPendingBox(owner.table);
            }
        }
        return true;
    }

    @Override
    public void invalidateAll()
    {
        this.state.invalidate();
        // Both extents are reset to 1 after invalidation.
        this.state.maxX = 1;
        this.state.minX = 1;
    }

    @Override
    public void releaseState()
    {
        this.state.setFlagged(false);
    }

    @Override
    public void setYPosition(BoxDrawer.RunState runState, LayoutBox docBox, int x,
            int y, int offset)
    {
        if (!this.done)
        {
            this.state._y = y;
            this.state.contentBox = docBox;
            this.state.startOffset = offset;
        }
        this.pending = (!this.done);
    }

    @Override
    public boolean endFrame(BoxDrawer.RunState runState, LayoutBox layout, int x, int y, int width)
    {
        if ((this.done) && (pending))
        {
            // Rounds minWidth half up; indent 12 with minWidth 3.6 gives 16.
            this.state.columnIndex = (layout.getIndent() + (int) (0.5F + runState.minWidth));
        }
        return true;
    }

    @Override
    public void onFloatCell(BoxDrawer.RunState runState, float f, int x, LayoutBox box, int flag)
    {
    }

    @Override
    public void updateHit(BoxDrawer.RunState runState, LayoutBox docBox, float x,
            int top, int start, int end, int y, int gap)
    {
        // Recomputed from the subclass's isHit on every call.
        inside = isHit(runState, docBox, x, top, start, end, y, gap);
    }

    @Override
    public void clearHit(BoxDrawer.RunState runState, LayoutBox docBox, float x,
            int top, int start, int end, int y, int gap)
    {
        inside = false;
    }

    @Override
    public void placeAt(BoxDrawer.RunState runState, LayoutBox pageLayout, float baseline, int top,
            int left)
    {
        if (!runState.measured)
        {
            layout.applyRunPaint();
            runState.minWidth = Math.max(runState.minWidth, layout.canvasWrapper.getTextMeasure().getMinSpacing());
        }

        // The first in-range call places the caret; later calls are ignored because done is then
        // set.
        if ((isInRange(runState, top, pageLayout)) && (!done))
        {
            done = true;
            state._x = ((int) (0.5F + baseline));
            state._textPos = left;
            state.needsRedraw = false;
            state.reversed = layout.currentRun.reversed;
            this.atStart = runState.atStart;
            this.atEnd = runState.atEnd;
            layout.drawBox(state, pageLayout);
        }
    }

    /**
     * Resetting done lets one instance start a new search. Attach must come before any callback,
     * since they all dereference state.
     */
    public void attach(LayoutState layoutState)
    {
        state = layoutState;
        done = false;
    }
}
