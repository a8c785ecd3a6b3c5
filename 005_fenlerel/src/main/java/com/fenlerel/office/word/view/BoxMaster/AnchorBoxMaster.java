/*
 * Finds where a target point, set as (baseX, baseY) by configure, falls among laid-out boxes,
 * lines and text runs, and records the result in the shared LayoutState. The layout engine drives
 * it through callbacks. prepareBox and setYPosition clamp a working copy (currentX, currentY) into
 * the current box and line. updateHit and isHit decide whether a cell or run contains the point
 * horizontally, and snapToBox, snapToCharacter or placeAt then choose the nearest position and
 * fill the state. Separately, advanceBox and checkTabHit record in state.extent the closest box
 * edge or line within snapDistance. configure must run first, because it attaches the state and
 * seeds the point and the best-distance trackers.
 */
package com.fenlerel.office.word.view.BoxMaster;

import com.fenlerel.office.word.view.layout.LayoutBox;
import com.fenlerel.office.word.view.layout.LayoutElement;
import com.fenlerel.office.word.view.layout.PageLayout;

public class AnchorBoxMaster extends BaseBoxMaster
{

    /**
     * Set from configure's last argument. When it exceeds the left margin, prepareBox adds one
     * tabWidth to the line offset and checkTabHit lowers the tab level by one tabWidth.
     */
    public int startIndent;
    /**
     * baseX/baseY hold the configured point. currentX/currentY are the working copy that boxes and
     * lines clamp, and advanceBox and prepareBox reset it to the base.
     */
    private float baseX;
    private int baseY;
    private float currentX;
    private int currentY;
    /**
     * Smallest edge or line distance accepted so far, shared by advanceBox and checkTabHit. It
     * starts at 2147483647, so the first candidate within snapDistance wins and later ones must be
     * strictly closer.
     */
    private float bestDistance;
    /**
     * Set by setYPosition when the current line vertically contains the point, and cleared by
     * endFrame. isHit reports nothing while it is false.
     */
    private boolean hit;
    /**
     * False when prepareBox had to pull currentX into the box. A snap inside a table then does not
     * finish the search.
     */
    private boolean fitsInside;
    /**
     * Starts at max int. After a snap it holds baseX if the search finished, or the snapped x if
     * not, and prepareBox compares the gap to the left of a box against it.
     */
    private int snapX;
    /**
     * Cleared by snapToBox before measureRun and set by snapToCharacter when it chooses a
     * character boundary.
     */
    private boolean found;
    /**
     * The page box and offset from the last prepareBox that got past the done check. They are
     * copied into the state on a snap.
     */
    private PageLayout box;
    private int boxOffset;
    /**
     * True once the current line has placed the caret. It blocks a second placement until
     * setYPosition resets it, and tells endFrame to set columnIndex.
     */
    private boolean drawn;
    /**
     * The line captured by setYPosition on a hit, copied into the state when a snap or placement
     * happens.
     */
    private int lineY;
    private LayoutElement lineBox;
    private int lineOffset;
    /**
     * A null value turns off edge and line snapping in advanceBox and checkTabHit.
     */
    private Integer snapDistance;

    public AnchorBoxMaster(BoxDrawer boxDrawer)
    {
        super(boxDrawer);
    }

    @Override
    public void prepareBox(BoxDrawer.RunState runState, PageLayout box, int boxOffset,
            int leftMargin, int rightMax, int parAlign)
    {
        // The indent beyond the left margin plus one tab width, or the tab width alone when the
        // indent equals the margin. For example, indentStart 30, leftMargin 20 and tabWidth 5 give
        // 15, so the margin becomes 35.
        int indentDiff;

        if (runState.hasIndent)
        {
            int start = runState.indentStart;
            if (start > leftMargin)
            {
                indentDiff = start - leftMargin + 0 + runState.tabWidth;
            }
            else if (start == leftMargin)
            {
                indentDiff = 0 + runState.tabWidth;
            }
            else
            {
                indentDiff = 0;
            }
        }
        else
        {
            indentDiff = 0;
        }

        // True in the first row of the table on top of stackOfJustify. The line offset then gains
        // one tabWidth and indentDiff is at least tabWidth.
        boolean justifyRow = runState.inFirstRow && this.layout.stackOfJustify.size() > 0 &&
                ((TableAwareBoxMaster.TableState)this.layout.stackOfJustify.peek()).tableY
                        == runState.tableY;

        if (justifyRow)
        {
            if (indentDiff == 0)
            {
                indentDiff += runState.tabWidth;
            }
            runState.offset += runState.tabWidth;
        }
        else if (this.startIndent > leftMargin)
        {
            runState.offset += runState.tabWidth;
        }

        leftMargin += indentDiff;
        parAlign -= indentDiff;

        // The reset happens before the done check, so a finished master keeps the configured
        // point. The runState.offset change above applies even when done.
        currentX = baseX;
        currentY = baseY;

        if (done)
        {
            return;
        }

        // Clamps currentY into [leftMargin, leftMargin + box.height() - 1].
        if (currentY < leftMargin)
        {
            currentY = leftMargin;
        }

        int rightBase = leftMargin + box.height();

        if (currentY >= rightBase)
        {
            currentY = rightBase - 1;
        }

        this.box = box;
        this.boxOffset = boxOffset;
        this.fitsInside = true;

        // A point right of the box is pulled to its last x and marked as not fitting.
        if (box.width() + boxOffset < currentX)
        {
            currentX = box.width() + boxOffset - 1;
            this.fitsInside = false;
        }
        else
        {
            // A point left of the box is pulled to boxOffset + 1 when the gap is smaller than
            // snapX, which any gap is while snapX is still max int. Otherwise the search finishes
            // with the point restored.
            if (currentX < boxOffset)
            {
                if (boxOffset - currentX < this.snapX)
                {
                    currentX = boxOffset + 1;
                    this.fitsInside = false;
                }
                else
                {
                    this.done = true;
                    currentX = baseX;
                    currentY = baseY;
                }
            }
        }
    }

    @Override
    public boolean advanceBox(PageLayout pageLayout, int rightBoundary, int rowY, int height,
            int end, BoxDrawer.RunState runState)
    {
        // Each box starts from the configured point, with no box recorded.
        currentX = baseX;
        currentY = baseY;

        box = null;

        if (snapDistance != null)
        {
            int sqrDist = snapDistance.intValue();
            float startX = rightBoundary;

            float distance = java.lang.Math.abs(startX - baseX);
            // Compares baseX with both horizontal edges, but only when baseY lies strictly within
            // snapDistance of the box's vertical span.
            if (rowY - snapDistance.intValue() < baseY &&
                    baseY < rowY + pageLayout.height() + snapDistance.intValue())
            {
                int snapType = 0;
                int bestX = rightBoundary;
                // An edge is taken only if it is strictly closer than both bestDistance and
                // snapDistance; snapType 1 is the left edge and 2 the right. With snapDistance 10,
                // rightBoundary 100, width 50 and baseX 147, the left distance 47 fails and the
                // right distance 3 gives snapType 2 with bestX 150.
                if (distance < bestDistance)
                {
                    if (distance < sqrDist)
                    {
                        bestDistance = distance;
                        bestX = rightBoundary;
                        snapType = 1;
                    }
                }

                float endX = rightBoundary + pageLayout.width();
                distance = java.lang.Math.abs(baseX - endX);

                if (distance < bestDistance)
                {
                    if (distance < sqrDist)
                    {
                        bestDistance = distance;
                        bestX = pageLayout.width() + rightBoundary;
                        snapType = 2;
                    }
                }


                if (snapType != 0)
                {
                    // The extent is created on first use and overwritten afterwards.
                    if (this.state.extent == null)
                    {
                        this.state.extent = new LayoutState.BoxExtent();
                    }
                    this.state.extent.descent = snapType;
                    this.state.extent.x = bestX;
                    this.state.extent.y = rowY;
                    this.state.extent.ascent = runState._tableLevel;
                    this.state.extent.index = height;
                    this.state.extent.rightOffset = runState.tableX;
                    this.state.extent.paragraph = runState.table;
                    this.state.extent.leftOffset = runState.tableY;
                }
            }
        }

        // The base then applies margin and scroll adjustments once done.
        return super.advanceBox(pageLayout, rightBoundary, rowY, height, end, runState);
    }

    @Override
    public void setYPosition(BoxDrawer.RunState runState, LayoutBox pageLayout, int width,
            int yPos, int height)
    {
        if (!this.done)
        {
            this.drawn = false;
            // atStart and atEnd relax the top and bottom tests, so a point above the first line or
            // below the last still hits.
            this.hit = ((runState.atStart) || (yPos <= currentY)) &&
                    ((runState.atEnd) || (currentY < yPos + pageLayout.height()));

            if (this.hit)
            {
                // Clamps into [yPos, yPos + height - 1] so that later isInRange checks on this
                // line succeed.
                if (currentY >= yPos + pageLayout.height())
                {
                    currentY = (yPos + pageLayout.height() - 1);
                }
                if (currentY < yPos)
                {
                    currentY = yPos;
                }
                this.lineY = yPos;
                this.lineBox = pageLayout;
                this.lineOffset = height;
            }
        }
    }

    @Override
    public boolean endFrame(BoxDrawer.RunState runState, LayoutBox layoutBox, int width, int yPos,
            int height)
    {
        this.hit = false;
        if (this.drawn)
        {
            // Rounds minWidth half up; indent 12 with minWidth 3.6 gives 16.
            this.state.columnIndex = (layoutBox.getIndent() + (int) (runState.minWidth + 0.5F));
        }
        this.drawn = false;
        return true;
    }

    @Override
    protected boolean isHit(BoxDrawer.RunState runState, LayoutBox pageLayout, float x,
            int top, int left, int rightX, int y, int baseline)
    {
        boolean currentHit = false;
        if (this.hit)
        {
            // Half of each neighbouring spacing is added, splitting the gap between cells. A set
            // break flag turns one bound into ±1000000, so the point is accepted however far it
            // lies on that side. Non-reversed, x 100, leftSpacing 4, width 50 and rightSpacing 6
            // give [98, 153).
            if (this.layout.currentLayout.reversed)
            {
                float lowerX = (!runState.leftBreak) ?
                        (x - runState.width - runState.rightSpacing / 2) : -1000000.0F;
                float upperX = (!runState.rightBreak) ? (runState.leftSpacing / 2 + x) : 1000000.0F;
                currentHit = ((lowerX < currentX) && (currentX <= upperX));
            }
            else
            {
                float lowerX = (!runState.rightBreak) ? (x - runState.leftSpacing / 2) : -1000000.0F;
                float upperX = (!runState.leftBreak) ?
                        (runState.width + x + runState.rightSpacing / 2) : 1000000.0F;
                currentHit = (lowerX <= currentX) && (currentX < upperX);
            }
        }
        return currentHit;
    }

    @Override
    public void updateHit(BoxDrawer.RunState runState, LayoutBox pageLayout, float x,
            int top, int start, int end, int y, int gap)
    {
        super.updateHit(runState, pageLayout, x, top, start, end, y, gap);
        // When the point lies before x in reading direction, for instance inside the spacing
        // margin, it is pulled onto x: with x 100 and currentX 98, currentX becomes 100.
        if ((this.inside) &&
                (this.layout.currentLayout.reversed == (currentX > x)))
        {
            currentX = x;
        }
    }

    /**
     * Half-open span of the given width starting at startX, running leftward when reversed.
     */
    protected final boolean isWithinX(float startX, float width, boolean reversed)
    {
        if (reversed)
        {
            return (startX - width < currentX) && (currentX <= startX);
        }
        return (startX <= currentX) && (currentX < startX + width);
    }

    /**
     * Same test against the configured baseX, so snapToBox can tell whether the original point,
     * and not only the clamped one, lies on the image.
     */
    protected final boolean isWithinBaseX(float startX, float width, boolean reversed)
    {
        if (reversed)
        {
            return (startX - width < baseX) && (baseX <= startX);
        }
        return (startX <= baseX) && (baseX < startX + width);
    }

    @Override
    public float snapToBox(BoxDrawer.RunState runState, LayoutBox pageLayout, float baseline,
            int top, int left, int baseline2, boolean condition)
    {
        float width = 0.0F;

        // Returns 0 without measuring when the search is finished, the caret is already placed on
        // this line, or the point is outside the hit cell.
        if ((this.done) || (this.drawn))
        {
            return 0.0F;
        }

        if (!this.inside)
        {
            return 0.0F;
        }
        boolean snapped = false;
        BoxDrawer.CharProperties charProps = this.layout.currentRun;
        // Images, drawings and justified content are handled here. Each returns its width even
        // when the point is out of vertical range, so the caller can keep advancing x.
        if (charProps.imageIndex >= 0)
        {
            this.layout._wordDocument.selectRun(charProps.imageIndex);
            width = this.layout.getImageWidthAt(charProps.imageIndex);
            if (!isInRange(runState, top, pageLayout))
            {
                return width;
            }
            // The last run takes the point even past its end.
            if ((runState.lastRun) || (isWithinX(baseline, width,
                    charProps.reversed)))
            {
                this.state._textPos = left;
                this.state.startIndex = charProps.imageIndex;
                this.state.endIndex = left;
                this.state.needsRedraw = true;
                // When only the clamped point is on the image, the selection is cleared and the
                // caret goes to the nearer edge. For width 20 at 100 with currentX 115, 15 exceeds
                // 10, so x becomes 120 and _textPos advances by baseline2.
                if (!isWithinBaseX(baseline, width, charProps.reversed))
                {
                    this.state.startIndex = -1;
                    this.state.endIndex = -1;
                    if (java.lang.Math.abs(currentX - baseline) > width / 2.0F)
                    {
                        if (charProps.reversed)
                        {
                            baseline -= width;
                        }
                        else
                        {
                            baseline += width;
                        }
                        this.state._textPos += baseline2;
                    }
                    this.state.needsRedraw = false;
                }
                // Rounds half up to an integer pixel.
                this.state._x = ((int) (baseline + 0.5D));

                snapped = true;
            }

        }
        else if (charProps.drawingIndex >= 0)
        {
            width = this.layout.getImageWidth();

            if (!isInRange(runState, top, pageLayout))
            {
                return width;
            }
            if ((runState.lastRun) || (isWithinX(baseline, width,
                    charProps.reversed)))
            {
                snapped = true;
                this.state._textPos = left;
                if (java.lang.Math.abs(currentX - baseline) > width / 2.0F)
                {
                    if (charProps.reversed)
                    {
                        baseline -= width;
                    }
                    else
                    {
                        baseline += width;
                    }
                    this.state._textPos += baseline2;
                }

                this.state._x = ((int) (baseline + 0.5D));

                this.state.needsRedraw = true;
                this.state.startIndex = -1;
            }

        }
        else if (condition)
        {
            BoxDrawer.JustifyPoint point = this.layout.measurer.getJustifyPoint();

            width = this.layout.measureJustified(point, pageLayout, baseline, top, left, runState);
            if (!isInRange(runState, top, pageLayout))
            {
                return width;
            }
            if ((runState.lastRun) || (isWithinX(baseline, width,
                    this.layout.currentLayout.reversed)))
            {
                snapped = true;
                this.state._textPos = left;
                if (java.lang.Math.abs(currentX - baseline) > width / 2.0F)
                {
                    if (this.layout.currentLayout.reversed)
                    {
                        baseline -= width;
                    }
                    else
                    {
                        baseline += width;
                    }
                    this.state._textPos += baseline2;
                }

                this.state._x = ((int) (baseline + 0.5D));

                this.state.needsRedraw = true;
                this.state.startIndex = -1;
            }

        }
        else
        {
            // measureRun calls back into snapToCharacter, which sets found
            this.found = false;
            width = this.layout.measureRun(pageLayout, baseline, top, left, baseline2, runState);
            snapped = this.found;
        }
        // On a snap, the line and box context is copied into the state. Snapping inside the box,
        // or outside any table, finishes the search; otherwise snapX keeps the snapped x for
        // prepareBox.
        if (snapped)
        {
            this.drawn = true;
            this.state.parentBox = runState.table;
            this.state._tableLevel = runState._tableLevel;
            this.state.paragraphBox = this.box;
            this.state.leftIndent = this.boxOffset;
            this.state._y = lineY;
            this.state.contentBox = lineBox;
            this.state.startOffset = lineOffset;
            this.state.reversed = charProps.reversed;
            this.atStart = runState.atStart;
            this.atEnd = runState.atEnd;
            if ((this.fitsInside) || (runState._tableLevel == 0))
            {
                this.done = true;

                this.snapX = ((int) this.baseX);
            }
            else
            {
                this.snapX = this.state._x;
            }
        }
        return width;
    }

    @Override
    public void snapToCharacter(BoxDrawer.RunState runState, LayoutBox pageLayout, float startX,
            float baseline, int top, int left, CharSequence text, float[] widths,
            float totalWidth)
    {
        // Rounds the baseline up before the vertical test.
        if (isInRange(runState, (int) (baseline + 0.999), pageLayout))
        {
            float run;
            if (this.layout.currentRun.reversed)
            {
                if ((currentX > startX) &&
                        (!runState.lastRun))
                {
                    return;
                }
                // run is the distance from the run start to currentX in reading direction; a
                // negative value finds nothing.
                run = startX - currentX;
            }
            else
            {
                if ((currentX > startX + totalWidth) &&
                        (!runState.lastRun))
                {
                    return;
                }
                run = currentX - startX;
            }

            if (run < 0.0F)
            {
                return;
            }

            float width = 0.0F;
            int index = 0;

            // left is the character count. The loop skips characters whose far edge is still short
            // of run, but the last character of the last run always stops it.
            for (; index < left; index++)
            {
                float charWidth = widths[index];

                boolean isLast;
                if (runState.lastRun)
                {
                    isLast = index == left - 1 ? true : false;
                }
                else
                {
                    isLast = false;
                }

                if ((run > width + charWidth) && (!isLast))
                {
                    width += charWidth;

                    // Also skips the low surrogate, together with the loop increment.
                    if (Character.isHighSurrogate(text.charAt(index))) ++index;
                }
                else
                {
                    // Count the following zero-width characters that belong to this one
                    int span = 1;

                    for (int scan = index + 1; scan < left; ++scan)
                    {
                        if (widths[scan] >= 1e-06F) break;
                        ++span;
                    }

                    // For a single character or a surrogate pair, the caret takes the nearer edge.
                    // With width 40, a 10-wide character and run 46, 46 exceeds 45, so the caret
                    // goes after it and width becomes 50.
                    if ((span <= 2) &&
                            ((span != 2) || (Character.isHighSurrogate(text.charAt(index)))))
                    {
                        if (run > charWidth / 2.0F + width)
                        {
                            width += charWidth;

                            index += span;
                        }

                        this.found = true;
                        break;
                    }

                    // Longer clusters are measured prefix by prefix with measureText, and the
                    // caret stops at the boundary nearest run, judged by the midpoint between
                    // consecutive prefixes.
                    float prevWidth = 0.0F;
                    int offset = 0;
                    while (offset < span)
                    {
                        int pairLen = Character.isHighSurrogate(text.charAt(index + offset)) ? 2 : 1;

                        float pairWidth = this.layout.canvasWrapper.getTextMeasure().measureText(
                                text, index, index + offset + pairLen);

                        if ((run < width + pairWidth) || (offset + pairLen >= span))
                        {
                            if (run > width + prevWidth + (pairWidth - prevWidth) / 2.0F)
                            {
                                index += offset + pairLen;
                                width += pairWidth;
                            }
                            else
                            {
                                index += offset;
                                width += prevWidth;
                            }
                            this.found = true;
                            break;
                        }
                        prevWidth = pairWidth;
                        offset += pairLen;
                    }
                    break;
                }
            }

            if (this.found)
            {
                float _x = width + startX;
                float _measuredW = _x - currentX;

                // In reversed runs the width and overshoot are negated, so x moves leftward from
                // startX.
                if (this.layout.currentRun.reversed)
                {
                    width = -width;
                    _measuredW = -_measuredW;
                }

                this.state._x = ((int) (width + startX + 0.5F));
                this.state._textPos = (top + index);

                this.layout.drawBox(this.state, pageLayout);
                int offset = pageLayout.getIndent() - this.state.measuredHeight();
                // needsRedraw is true only when the caret is not at the run start with no
                // overshoot, not at its end with no overshoot, and currentY lies within the drawn
                // box's vertical span measured from offset + baseline.
                this.state.needsRedraw = (((index > 0) || (run > 0.0F)) && ((index < left) || (_measuredW > 0.0F)) && (currentY >= offset + baseline) && (currentY <= offset + baseline + this.state._height));

                this.state.startIndex = -1;
            }

        }
    }

    @Override
    protected boolean isInRange(BoxDrawer.RunState runState, int y, LayoutElement pageLayout)
    {
        // Inclusive at both ends, so a point on a line's bottom edge also counts for the next
        // line.
        return (y <= currentY) && (currentY <= y + pageLayout.height());
    }

    @Override
    public void placeAt(BoxDrawer.RunState runState, LayoutBox pageLayout, float startX, int top,
            int left)
    {
        // Minimum spacing is measured even when nothing is placed, so minWidth, which endFrame
        // uses, still grows.
        if (!runState.measured)
        {
            this.layout.applyRunPaint();
            runState.minWidth = java.lang.Math.max(runState.minWidth, this.layout.canvasWrapper.getTextMeasure().getMinSpacing());
        }

        // Puts the caret at the run start. Unlike the base, it also requires !drawn, copies the
        // line and box context, and finishes by the same rule as snapToBox.
        if ((isInRange(runState, top, pageLayout)) && (!this.done) && (!this.drawn))
        {
            this.drawn = true;
            this.state._x = ((int) (0.5F + startX));
            this.state._textPos = left;
            this.state.needsRedraw = false;
            this.state.startIndex = -1;
            this.state.reversed = this.layout.currentRun.reversed;
            this.state.parentBox = runState.table;
            this.state._tableLevel = runState._tableLevel;
            this.state.paragraphBox = this.box;
            this.state.leftIndent = this.boxOffset;
            this.state._y = lineY;
            this.state.contentBox = lineBox;
            this.state.startOffset = lineOffset;
            this.atStart = runState.atStart;
            this.atEnd = runState.atEnd;
            this.layout.drawBox(this.state, pageLayout);
            if ((this.fitsInside) || (runState._tableLevel == 0))
            {
                this.done = true;

                this.snapX = ((int) this.baseX);
            }
            else
            {
                this.snapX = this.state._x;
            }
        }
    }

    /**
     * Must precede every callback. leftPadding becomes baseX, left becomes baseY and top becomes
     * startIndent; both trackers start at their maximum so the first candidate is accepted.
     */
    public void configure(LayoutState layoutState, Integer integer, int leftPadding, int left,
            int top)
    {
        super.attach(layoutState);
        this.snapDistance = integer;
        this.startIndent = top;
        this.currentX = (this.baseX = leftPadding);

        this.currentY = (this.baseY = left);
        this.bestDistance = 2147483647.0F;
        this.hit = false;
        this.snapX = 2147483647;
    }

    @Override
    public void beginLine(BoxDrawer.RunState runState)
    {
    }

    @Override
    public void endLine(BoxDrawer.RunState runState)
    {
    }

    @Override
    public boolean checkTabHit(BoxDrawer.RunState runState, int top, int left)
    {
        if (this.snapDistance != null)
        {
            int sqrDist = this.snapDistance.intValue();
            // Vertical distance from baseY to the line, competing with advanceBox's edge distances
            // through bestDistance. With baseY 200 and lineY 195 it is 5, accepted if both limits
            // exceed 5 and baseX lies within snapDistance of the table's horizontal span.
            int dist = java.lang.Math.abs(this.baseY - runState.lineY);
            if ((dist < this.bestDistance) && (dist < sqrDist) &&
                    (runState.tableX - this.snapDistance.intValue() < this.baseX) &&
                    (this.baseX < runState.tableX + runState.table.width() + this.snapDistance.intValue()))
            {
                this.bestDistance = dist;
                if (this.state.extent == null)
                {
                    this.state.extent = new LayoutState.BoxExtent();
                }
                this.state.extent.index = top;
                // Kind 4 marks a line match, where edge matches use 1 or 2. tabLevel is lineY
                // minus the larger of startIndent and left, one tabWidth lower under the same
                // condition as prepareBox.
                this.state.extent.descent = 4;
                this.state.extent.y = runState.lineY;
                this.state.extent.ascent = runState._tableLevel;
                this.state.extent.length = runState.length;
                this.state.extent.tabLevel = (runState.lineY - java.lang.Math.max(this.startIndent, left));

                boolean justifyRow = runState.inFirstRow && this.layout.stackOfJustify.size() > 0 &&
                        ((TableAwareBoxMaster.TableState)this.layout.stackOfJustify.peek()).tableY
                                == runState.tableY;

                if (justifyRow || this.startIndent > left)
                {
                    this.state.extent.tabLevel -= runState.tabWidth;
                }
                this.state.extent.paragraph = runState.table;
                this.state.extent.leftOffset = runState.tableY;
            }
        }
        // Keeps the layout calling while unfinished, or while runState.keepOpen is set.
        return (!this.done) || (runState.keepOpen);
    }

    @Override
    public void adjustLineOffset(BoxDrawer.RunState runState, int min,
            int leftIndent)
    {
        // With min 10, startIndent 30 and leftIndent 8, 10 + 8 - 30 is -12, so the offset rises by
        // 12. With min 40 it falls by 8.
        if (min < this.startIndent)
        {
            runState.offset -= (min + leftIndent - this.startIndent);
        }
        else
        {
            runState.offset -= leftIndent;
        }
    }
}
