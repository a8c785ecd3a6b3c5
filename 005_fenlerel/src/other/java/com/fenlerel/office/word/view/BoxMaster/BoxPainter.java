/*
 * Paints the laid-out runs of one page on behalf of a BoxDrawer owner, turning layout coordinates
 * into page-local ones and handing the actual drawing to the owner's methods. beginPage must come
 * first: it binds the canvas and tries to take the page view's lock, and only while that lock is
 * held are per-character x positions recorded and red underline segments from the page view's
 * elements tree drawn; endPage releases it. While elements are measured, tab-leader stop points
 * are grouped by leader kind and flushed to the owner as one group. layoutItem and endBoxLayout
 * bracket each box with a canvas save and restore.
 */
package com.fenlerel.office.word.view.BoxMaster;

import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.documentModel.graphics.GraphicElement;
import com.fenlerel.office.word.documentModel.properties.elementsTree.ElementsTreeIterator;
import com.fenlerel.office.word.documentModel.properties.elementsTree.IElementsTree;
import com.fenlerel.office.word.view.Base.BoxRect;
import com.fenlerel.office.word.view.BoxMaster.BoxDrawer.BorderLine;
import com.fenlerel.office.word.view.BoxMaster.BoxDrawer.CharProperties;
import com.fenlerel.office.word.view.BoxMaster.BoxDrawer.JustifyPoint;
import com.fenlerel.office.word.view.BoxMaster.BoxDrawer.RunState;
import com.fenlerel.office.word.view.layout.LayoutBox;
import com.fenlerel.office.word.view.layout.PageLayout;
import com.fenlerel.office.word.view.render.PageCanvas;
import com.fenlerel.util.ArrayUtils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

class BoxPainter implements BoxDrawer.Renderer {

    protected float     pixelDensity;
    PageCanvas          canvas;
    private final BoxDrawer owner;
    BoxPainter(BoxDrawer owner) { this.owner = owner; }

    /**
     * Sends the same segment widths to the justify renderer first and then the selection renderer;
     * either call is skipped when that renderer is null.
     */
    public void drawSegments(LayoutBox box, float x, float y, float width, int top, int bottom, float[] offsets, RunState state) {
        if (owner.justifyRenderer != null) owner.drawSegmentsJustify(box, x, y, width, top, bottom, offsets, state);
        if (owner.selectionRenderer != null) owner.drawSegmentsSelection(box, x, y, width, top, bottom, offsets, state);
    }
    /**
     * Reused by clipToBox for every box, so its values only hold until the next clip.
     */
    protected BoxRect clipRect = new BoxRect();
    private int             activeKind;
    private int             originY;
    private int             originX;
    private int             baselineOffset;
    /**
     * Number of committed entries in xCoords/yCoords; the slot at this index may hold an
     * uncommitted end point written by addPoint.
     */
    int                     pointTotal      = 0;
    /**
     * Stop indices of the leader group being built, parallel to pointValues; pointCount entries
     * are valid.
     */
    private int[]           pointIndices    = new int[256];
    /**
     * Recorded per-character x positions, with yCoords holding the stroke width (or 0) for each;
     * both arrays always have the same length.
     */
    float[]                 xCoords         = new float[INITIAL_CAPACITY];
    float[]                 yCoords         = new float[INITIAL_CAPACITY];
    private float[]         pointValues     = new float[256];

    /**
     * Positioned lazily by drawTabLeaders at the first range it draws and reset to null by
     * beginPage.
     */
    protected volatile ElementsTreeIterator<Integer> stopIterator = null;
    /**
     * Start and end positions of the most recent elements-tree segment, kept so a segment that
     * crosses into the next range can be continued there.
     */
    int                     segmentStart    = -1;
    int                     segmentEnd      = -1;
    protected static int INITIAL_CAPACITY = 256;
    /**
     * Only replaced when the page view has locking enabled.
     */
    protected ReentrantLock lock            = null;
    /**
     * One-element buffer reused by drawSegmentScalar, overwritten on each call.
     */
    private float []        singleValue     = new float[1];


    /**
     * Wraps one width in the shared buffer and forwards it with a count of 1 in place of an end
     * offset, so the renderers see a single segment starting at startOffset.
     */
    public void drawSegmentScalar(LayoutBox box, float x, float y, float width, int startOffset, int endOffset, float segmentWidth, RunState state) {
        singleValue[0] = segmentWidth;
        if (owner.justifyRenderer != null) owner.drawSegmentsJustify(box, x, y, width, startOffset, 1, singleValue, state);
        if (owner.selectionRenderer != null) owner.drawSegmentsSelection(box, x, y, width, startOffset, 1, singleValue, state);
    }


    @Override
    public void paintItem(RunState state, PageLayout page, int offset, int lineHeight, int runStart, int runEnd) {
        // Extra top space inside the item: when base offset 30 exceeds line height 20 with top
        // margin 5, extraMargin is 30 - 20 + 5 = 15; when they are equal it is just the top
        // margin; otherwise 0.
        int extraMargin = 0;
        if (state.hasTopSpacing) {
            if (state.baseOffset > lineHeight) {
                extraMargin += state.baseOffset - lineHeight + state.topMargin;
            } else if (state.baseOffset == lineHeight) {
                extraMargin += state.topMargin;
            }
        }
        // The first row of the table whose y matches the justify stack's top also gets the top
        // margin, and that margin is added to pendingOffset whether or not extraMargin already had
        // it.
        boolean topRun = state.firstRow && owner.stackOfJustify.size() > 0 && owner.stackOfJustify.peek().tableY == state.tableY;
        if (topRun) {
            if (extraMargin == 0) extraMargin += state.topMargin;
            state.pendingOffset += state.topMargin;
        }
        int adjX = toLocalX(offset, state);
        int adjY = toLocalY(lineHeight, state);
        int top = adjY + extraMargin;
        // The margin is removed from the bottom as well as added to the top, so the run keeps its
        // vertical centre.
        int bottom = runEnd - extraMargin;
        owner.paintRun(page, adjX, top, bottom, runStart, state);
    }


    @Override
    public boolean renderBox(PageLayout page, int offset, int extent, int key, int top, RunState state) {
        if (DebugFlags.debug) { }
        // Drops any clip or transform left on the canvas wrapper before the run is drawn; the
        // method always returns true.
        owner.canvasWrapper.restore();
        int layoutKey = toLocalX(offset, state);
        int newTop = toLocalY(extent, state);
        owner.renderRun(page, layoutKey, newTop, key, top, state);
        return true;
    }

    @Override
    public void beginPage() {
        // The canvas must be set before acquireLock, which reads its display metrics once the lock
        // is held.
        canvas = owner.canvasWrapper;
        acquireLock();
        if (owner.justifyRenderer != null) owner.justifyRenderer.beginPage();
    }

    protected boolean locked = false;
    /**
     * Takes the page view's lock when locking is enabled, waiting up to 500 ms; on timeout or
     * interruption locked stays false and every point-recording and leader-drawing method does
     * nothing for this page.
     */
    private void acquireLock() {
        locked          = false;
        stopIterator    = null;
        if (owner.pageView != null && owner.pageView.isLockEnabled())
            lock        = owner.pageView.getLock();
        if (lock != null) {
            try {
                locked    = lock.tryLock(500L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) { }
        }
        if (locked) {
            // Pixel density is refreshed only when the lock was taken; it sets the stroke width of
            // the tab leader lines.
            pixelDensity = 1.0F * canvas.getDisplayMetrics().density;
        }

    }
    /**
     * Unlocks only when this painter actually took the lock, so a failed tryLock never leads to an
     * unlock call.
     */
    private void releaseLock() {
        if (locked) {
            lock.unlock();
            locked = false;
        }
    }


    @Override
    public void endPage() {
        // The lock is released before the background and the justify renderer's page finish are
        // drawn; canvas is cleared last, so beginPage must run again before any further painting.
        releaseLock();
        owner.drawPageBackground();
        if (owner.justifyRenderer != null) owner.justifyRenderer.finishPage();
        canvas = null;
    }

    @Override
    public void layoutItem(RunState state, LayoutBox box, int offset, int base, int extent) {
        int adjOffset = toLocalX(offset, state);
        int adjBase = toLocalY(base, state);
        // Converts state.runX in place, so a run's x must not be converted a second time.
        state.runX = toLocalFloatX(state.runX, state);
        clipToBox(adjOffset, adjBase, box, state);
    }

    @Override
    public boolean endBoxLayout(RunState state, LayoutBox box, int extent, int context, int index) {
        // Pops the save made by clipToBox in layoutItem; each layoutItem must be matched by one
        // endBoxLayout.
        restoreCanvas();
        return true;
    }

    @Override
    public void layoutFloatItem(RunState state, float offset, int extent, LayoutBox box, int index) {
        float adjOffset = toLocalFloatX(offset, state);
        int adjExtent = toLocalY(extent, state);
        owner.layoutFloat(adjOffset, adjExtent, box, index);
    }

    @Override
    public void resetRun(RunState state, LayoutBox box, float resetStart, int index, int from, int length, int start, int extent) {
        // Starts a new run with no leader group and an empty point buffer; the arrays grow only
        // when length exceeds their size and are never shrunk.
        activeKind = 0;
        baselineOffset = 0;
        extentTotal = 0;
        extentCount = 0;
        pointIndices = ensureIndexCapacity(length);
        pointValues = ensureValueCapacity(length);
        pointCount = 0;
        pointTotal = 0;
    }

    private int extentTotal;
    private int extentCount;
    private int pointCount;

    /**
     * Accumulates leader points for the current run.
     */
    public void accumulateRun(RunState state, LayoutBox box,
                              float runStart, int extent,
                              int extentStart, int extentSpan) {
        // current run leader properties
        CharProperties currentRun = owner.currentRun;
        int leaderKind = currentRun.activeKind;
        int leaderStopType = currentRun.stopType;
        int leaderStopIndex = currentRun.stopIndex;

        // A pending group is flushed when the leader kind changes or the new stop has type 2; a
        // kind of 0 means no group is open.
        if (activeKind != 0 && (leaderKind != activeKind || leaderStopType == 2)) {
            // current leader type is not equal to the new one
            // flush points for old leader type
            owner.drawLeaderGroup(runStart, activeKind, extent + baselineOffset, extentTotal / extentCount, pointIndices, pointValues, pointCount);
            activeKind = 0;
        }
        // Opening a group clears its totals; when type 2 ends a group of the same kind, activeKind
        // was just set to 0, so the group is reopened here.
        if (leaderKind != activeKind) {
            // new leader point - initialize state
            activeKind = leaderKind;
            extentTotal = 0;
            extentCount = 0;
            baselineOffset = 0;
            pointCount = 0;
        }
        if (activeKind != 0) {
            // accumulate points
            float strokeWidth = canvas.getLayer().getStrokeWidth();

            // adjust base offset to get max offset on the line
            int offsetPx = (int) (strokeWidth / 2f + box.getIndent());
            if (baselineOffset < offsetPx) {
                baselineOffset = offsetPx;
            }

            // raise for segment extent and add extent count
            extentTotal += strokeWidth / 4f * extentSpan;
            extentCount += extentSpan;

            // don't record duplicate stop points
            if (pointCount == 0 || pointIndices[pointCount - 1] != leaderStopIndex) {
                pointIndices[pointCount] = leaderStopIndex;
                pointValues[pointCount] = runStart;
                pointCount++;
            }
        }
    }

    /**
     * Flushes the open leader group at value's local x, then, when the lock is held, draws the red
     * underline segments for the extent range.
     */
    @Override
    public void drawPendingPoints(RunState state, LayoutBox box, float value, int extent, int extentStart, int extentSpan, int flags, int runLength) {
        // draw pending points for previous tab
        int localTop = toLocalY(extent, state);
        if (activeKind != 0) {
            float localValue = toLocalFloatX(value, state);
            owner.drawLeaderGroup(localValue, activeKind, localTop + baselineOffset, extentTotal / extentCount, pointIndices, pointValues, pointCount);
            activeKind = 0;
        }

        if (locked) drawTabLeaders(box, localTop, extentStart, extentStart + extentSpan);
    }

    @Override
    public float measureElement(RunState state, LayoutBox box, float runStart, int extent, int extentStart, int extentSpan, boolean adjustForStops) {
        float adjRunStart   = toLocalFloatX(runStart, state);
        int   localTop      = toLocalY(extent, state);
        // Box indent plus local top; it is passed in the width position of drawSegmentScalar.
        float endX          = box.getIndent() + localTop;
        float runWidth      = 0;

        CharProperties currentRun = owner.currentRun;

        int graphicIndex = currentRun.graphicIndex;
        // Chooses the first match in order: a graphic, then an anchor, then a tab when
        // adjustForStops is set, else a plain run; only the last branch records no point here.
        if (graphicIndex >= 0) {
            GraphicElement graphic = owner._wordDocument.getGraphicAt(graphicIndex);
            // In comment mode a graphic with a non-zero wrap type is not measured, so it adds
            // width 0 and, when formatting marks are shown, only a placeholder is drawn.
            if (graphic.getWrapType() != 0 && owner.inCommentMode) {
                if (owner.showFormattingMarks) owner.drawPlaceholder(adjRunStart, localTop, box);
            } else {
                runWidth = owner.measureGraphic(graphic, graphicIndex, extentStart, box, adjRunStart, localTop);
                drawSegmentScalar(box, adjRunStart, localTop, endX, extentStart, extentSpan, runWidth, state);
                addPointAndAdvance(adjRunStart, 0f);
            }
        } else if (currentRun.anchorIndex >= 0) {
            int anchorIndex = currentRun.anchorIndex;
            runWidth = owner.measureAnchor(anchorIndex, box, adjRunStart, localTop, currentRun.rightToLeft);
            drawSegmentScalar(box, adjRunStart, localTop, endX, extentStart, extentSpan, runWidth, state);
            addPointAndAdvance(adjRunStart, 0f);
        } else if (adjustForStops) {
            JustifyPoint justifyPoint = owner.justifyPoints.nextJustifyPoint();
            runWidth = owner.measureTab(justifyPoint, box, adjRunStart, localTop, extentStart, state);
            float offset = adjRunStart;
            // When text direction flips at a tab, the segment start is moved by the tab width:
            // right when switching to right-to-left, left when switching back.
            if (currentRun.rightToLeft && !owner.previousRun.rightToLeft)
                offset += runWidth;
            else if (!currentRun.rightToLeft && owner.previousRun.rightToLeft)
                offset -= runWidth;
            drawSegmentScalar(box, offset, localTop, endX, extentStart, extentSpan, runWidth, state);
            addPointAndAdvance(adjRunStart, 0f);
        } else {
            runWidth = owner.measureRun(box, adjRunStart, localTop, extentStart, extentSpan, state);
        }
        // Every element, whatever its branch, feeds the leader grouping at its local position.
        accumulateRun(state, box, adjRunStart, localTop, extentStart, extentSpan);
        return runWidth;
    }

    @Override
    public void drawText(RunState state, LayoutBox box, float runStart, float indent, int rangeStart, int rangeEnd, CharSequence charSeq, float[] widths, float runWidth) {
        // draws a run of text at given coords
        if (locked) {
            // Each character's recorded y holds the current stroke width, which drawTabLeaders
            // scales to place its line.
            float width = canvas.getLayer().getStrokeWidth();
            float penX = runStart;
            boolean rightToLeft = owner.currentRun.rightToLeft;
            // A partial range records every point at the run's end x; a full range walks the
            // widths: start 10 with widths 4 and 6 left to right records 10 and 14.
            if (rangeEnd != charSeq.length()) {
                penX = runStart +  runWidth;
                for (int i = 0; i < rangeEnd; ++i) {
                    addPointAndAdvance(penX, width);
                }
            } else {
                for (int i = 0; i < rangeEnd; ++i) {
                    addPointAndAdvance(penX, width);
                    if (rightToLeft) penX -= widths[i];
                    else penX += widths[i];
                }
            }
            // Writes the end x (20 in that example) without advancing pointTotal, so
            // drawTabLeaders can read it at xCoords[pointTotal] and the next run overwrites it.
            addPoint(penX, 0f);
        }

        float cornerX = runStart;
        CharProperties currentRun = owner.currentRun;
        // For right-to-left text runStart is the right edge, so the run's width is subtracted to
        // get the left corner.
        if (currentRun.rightToLeft) cornerX -= runWidth;
        float cornerY = indent + box.getIndent();
        // draw the text
        owner.drawRunText(box, state.runIndex, cornerX, cornerY, runWidth, state._tableLevel == 0);
        if (!currentRun.commentRun || owner.showFormattingMarks) {
            // Right-to-left text is drawn without per-character widths.
            canvas.getClipper().drawText(charSeq, cornerX, cornerY, currentRun.rightToLeft ? null : widths);
        }
        else {
            // A comment run is hidden unless it has a comment start or end set or its text equals
            // the owner's empty sequence, and then is drawn without widths.
            if (currentRun.commentStart != -1 || currentRun.commentEnd != -1 || owner.emptyCharSequence.equals(charSeq)) {
                canvas.getClipper().drawText(charSeq, cornerX, cornerY);
            }
        }
        drawSegments(box, runStart, indent, cornerY, rangeStart, rangeEnd, widths, state);
    }

    @Override
    public void advanceSpacer(RunState state, LayoutBox box, float value, int extent, int extentStart) {
        // The run paint is applied unless skipped, raising the row's maxHeight to the paint's
        // ascent.
        if (!state.skipRunPaint) {
            owner.applyRunPaint();
            state.maxHeight = Math.max(state.maxHeight, canvas.getLayer().getAscent());
        }
        // The spacer segment is drawn only when formatting marks are on or its one-character range
        // touches the justify range or the selection.
        if (owner.showFormattingMarks || overlapsFirstRange(extentStart, extentStart + 1) || overlapsSelection(extentStart, extentStart + 1)) {
            float localValue = toLocalFloatX(value, state);
            int localTop = toLocalY(extent, state);
            float indentAdjusted = localTop + box.getIndent();
            float spacerWidth = owner.measureSpacer(box, localValue, localTop, extentStart);
            float offset = localValue;
            if (owner.currentRun.rightToLeft && !owner.previousRun.rightToLeft) offset += spacerWidth;
            else if (!owner.currentRun.rightToLeft && owner.previousRun.rightToLeft) offset -= spacerWidth;
            drawSegmentScalar(box, offset, localTop, indentAdjusted, extentStart, 1, spacerWidth, state);
        }
    }

    private boolean overlapsFirstRange(int rangeStart, int rangeEnd) {
        // The range end is inclusive on the owner's side: with justify 5..7 a spacer at 7 overlaps
        // (5 < 8, 7 >= 7) but one at 8 does not.
        return owner.justifyRenderer != null && owner.justifyStart < rangeEnd && owner.justifyEnd >= rangeStart;
    }
    private boolean overlapsSelection(int rangeStart, int rangeEnd) {
        return owner.selectionRenderer != null && owner._selectionStart < rangeEnd && owner._selectionEnd >= rangeStart;
    }

    protected void addPoint(float p1, float p2) {
        if (!locked) return;
        // Both arrays grow by 32 slots together when the write slot is past the end.
        if (pointTotal == xCoords.length) {
            int newSize = xCoords.length + 32;
            xCoords = ArrayUtils.copyOf(xCoords, newSize);
            yCoords = ArrayUtils.copyOf(yCoords, newSize);
        }
        yCoords[pointTotal] = p2;
        xCoords[pointTotal] = p1;
    }

    /**
     * Commits a point by writing it at pointTotal and then advancing the count.
     */
    protected void addPointAndAdvance(float p1, float p2) {
        if (!locked) return;
        addPoint(p1, p2);
        pointTotal++;
    }

    protected void drawTabLeaders(LayoutBox box, int y, int extentStart, int extentEnd) {
        if (!locked) return;
        try {
            // On first use the iterator is placed at extentStart; if an earlier segment exists,
            // previous() gives its length, which is added to its start position, and next() steps
            // back.
            if (stopIterator == null) {
                IElementsTree<Integer> tree = owner.pageView.getElementsTree();
                if (tree == null) return;
                stopIterator = tree.iteratorAt(extentStart);
                if (stopIterator.hasPrevious()) {
                    segmentEnd = stopIterator.previous() + stopIterator.currentPosition();
                    segmentStart = stopIterator.currentPosition();
                    stopIterator.next();
                }
            }
            canvas.setStrokeWidth(pixelDensity);
            // Opaque red in ARGB form.
            canvas.setColor(0xFFFF0000);
            int limit = pointTotal;
            float startX = xCoords[0];
            float endX = xCoords[limit];
            float topY = yCoords[0];
            int indent = box.getIndent();
            // The line sits below the box indent by three quarters of the first recorded y.
            int offset = (int) (topY * 0.75f + indent);
            // A segment begun in an earlier range and still open continues from the first point up
            // to its end, capped at pointTotal.
            if (segmentStart < extentStart && segmentEnd > extentStart) {
                int endIndex = Math.min(segmentEnd - extentStart, pointTotal);
                strokeLine(startX, y + offset, xCoords[endIndex], offset + y);
            }
            // Each iterator step gives a segment length: with extentStart 100, a segment at 104 of
            // length 3 and pointTotal 10 draws from point 4 to point 7; segments starting before
            // extentStart only update the bounds.
            while (stopIterator.hasNext()) {
                int current = stopIterator.currentPosition();
                if (current >= extentEnd) break;
                segmentStart = current;
                segmentEnd = segmentStart + stopIterator.next();
                if (current >= extentStart) {
                    int startIndex = Math.max(segmentStart - extentStart, 0);
                    int endIndex = Math.min(segmentEnd - extentStart, pointTotal);
                    startX = xCoords[startIndex];
                    endX = xCoords[endIndex];
                    offset = (int) (yCoords[startIndex] * 0.75f + indent);
                    strokeLine(startX, y + offset, endX, offset + y);
                }
            }
        } catch (Throwable t) {
            // Any error aborts the leaders for this range only and is printed only in debug
            // builds.
            if (DebugFlags.debug) t.printStackTrace();
        }
    }

    private void strokeLine(float x1, int y1, float x2, int y2) {
        canvas.drawStyledLine(x1, y1, x2, y2, 9);
    }

    public void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }
    public final int toLocalX(int coord, RunState state) { return coord + originX; }
    /**
     * Also subtracts the run's base offset: with originY 200, coordinate 50 and base offset 10 the
     * result is 240.
     */
    public final int toLocalY(int coord, RunState state) { return coord + originY - state.baseOffset; }
    public final float toLocalFloatX(float coord, RunState state) {return coord + originX; }

    @Override
    public void flushPendingBars(RunState state) {
        int offset = toLocalY(state.borderEndOffset, state);
        // adjust border coordinates to current page and flush them
        for (int i = owner.pendingBorders.size() - 1; i >= state.firstBorderIndex; --i) {
            BorderLine line = owner.pendingBorders.remove(i);
            int start_offset = line.startOffset;
            int end_offset = line.endOffset;
            // A zero-length line collapses to the local end offset; otherwise only its end is
            // moved there.
            if (start_offset == end_offset) {
                start_offset = end_offset = offset;
            } else {
                end_offset = offset;
            }
            line.startOffset = start_offset;
            line.endOffset = end_offset;
            state.savedBoxes.add(line);
        }
        owner.flushBorders(state);
    }

    @Override
    public void onBlockEnd(RunState state) {

    }

    @Override
    public boolean acceptsRange(RunState state, int left, int right) {
        return true;
    }

    @Override
    public void rollbackOffset(RunState state, int next, int nWords) {
        // Only pendingOffset changes, by nWords; next is not used.
        state.pendingOffset -= nWords;
    }

    protected void clipToBox(int left, int top, LayoutBox box, RunState state) {
        BoxRect rect = clipRect;
        rect.top = top;
        rect.bottom = box.height() + top;
        rect.left = left;
        rect.right = left + state.runWidth;
        // Inside a table the clip spans the run widened by the cell margins; outside one it spans
        // the owner's full content width.
        if (state._tableLevel > 0) {
            rect.right += state.rightMargin;
            rect.left -= state.leftMargin;
        } else {
            rect.left = owner.contentRect.left;
            rect.right = owner.contentRect.right;
        }
        // The canvas is saved before clipping so restoreCanvas can undo exactly this clip.
        canvas.save();
        canvas.clipBounds(rect);
    }

    protected void restoreCanvas() {
        canvas.restore();
    }

    protected final int[] ensureIndexCapacity(int requiredCapacity) {
        // A larger array replaces the old one without copying; resetRun clears the counts, so
        // nothing in it is read.
        return (requiredCapacity <= pointIndices.length) ? pointIndices : new int[requiredCapacity];
    }

    protected final float[] ensureValueCapacity(int requiredCapacity) {
        return (requiredCapacity <= pointValues.length) ? pointValues : new float[requiredCapacity];
    }


}
