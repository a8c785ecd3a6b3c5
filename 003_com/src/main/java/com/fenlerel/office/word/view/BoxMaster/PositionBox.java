/*
 * Finds where one text position falls on a laid-out line and fills the LayoutState cursor with it
 * instead of drawing. attachTo sets the cursor and the target position before a pass. layoutRun
 * measures each run and settles positions that land on fields, page fields or space and tab runs,
 * while paintText settles positions inside ordinary text by walking the per-character advances.
 * Once the position is found, the inherited done flag is set, later runs return zero width, and
 * endEntry returns false. Several overrides accept every box and every merge without condition.
 */
package com.fenlerel.office.word.view.BoxMaster;

import com.fenlerel.office.word.documentModel.graphics.DrawingLayout;
import com.fenlerel.office.word.documentModel.graphics.VectorGraphic;
import com.fenlerel.office.word.view.BoxMaster.Drawer.DrawState;
import com.fenlerel.office.word.view.layout.LayoutNode;
import com.fenlerel.office.word.view.layout.SimpleLayoutNode;

public class PositionBox extends BoxMasterBase
{
    protected int position;

    public PositionBox(Drawer layout)
    {
        super(layout);
    }

    /**
     * Returns the width this run takes, which is 0 once the position was found or when the run is
     * outside a span.
     */
    @Override
    public float layoutRun(
        DrawState lineState,
        SimpleLayoutNode spanBox,
        float x0,
        int offset,
        int startIndex,
        int count,
        boolean useTextRun)
    {
        float width;
        if (done)
        {
            width = 0;
        }
        else if (!inSpan)
        {
            width = 0;
        }
        else
        {
            Drawer.RunProperties run = layout.currentRun;
            boolean inRange = false;
            boolean atEnd = false;

            // With startIndex 10 and count 5, positions 10 to 14 are inside; position 15 counts
            // only as the trailing edge, below.
            if (startIndex <= position && position < startIndex + count)
            {
                inRange = true;
            }

            // The trailing edge counts only when the cursor is flagged and the run ends its piece.
            if (position == startIndex + count && cursor.isFlagged() && lineState.endOfRun && lineState.lastInPiece)
            {
                inRange = true;
                atEnd = true;
            }

            if (run.fieldIndex >= 0)
            {
                DrawingLayout graphic = layout._wordDocument.getGraphic(run.fieldIndex);
                // A graphic with a nonzero wrap type takes no width in page view.
                if (graphic.getWrapType() != 0 && layout.pageViewMode)
                {
                    width = 0;
                }
                else
                {
                    width = layout.getFieldWidth(run.fieldIndex);
                }
                if (inRange)
                {
                    done = true;
                    // For a field, startPos holds the field index and endPos the run start.
                    cursor._textPos = startIndex;
                    cursor.startPos = run.fieldIndex;
                    cursor.endPos = startIndex;
                    if (atEnd)
                    {
                        // At the trailing edge, x moves past the field (leftwards for
                        // right-to-left runs) and the text position moves past the run's count.
                        x0 = run.rightToLeft ? x0 - width : x0 + width;
                        cursor._textPos += count;
                    }
                    // Rounds half up for positive x, so 12.5 becomes 13.
                    cursor._x = (int)(x0 + 0.5);
                    cursor.laidOut = true;
                    if (graphic instanceof VectorGraphic && ((VectorGraphic)graphic).getShape().getType() == 4)
                    {
                        cursor.startPos = -1;
                        cursor.endPos = -1;
                    }
                }
            }
            else if (run.pageFieldIndex >= 0)
            {
                width = layout.getPageFieldWidth();
                if (inRange)
                {
                    done = true;
                    cursor._textPos = startIndex;
                    if (atEnd)
                    {
                        x0 = run.rightToLeft ? x0 - width : x0 + width;
                        cursor._textPos += count;
                    }
                    cursor._x = (int)(x0 + 0.5);
                    cursor.laidOut = true;
                }
            }
            else if (useTextRun)
            {
                // A tab is taken from the scanner each time this branch runs, whether or not the
                // position lies in this run.
                Drawer.TabPosition textRun = layout.tabScanner.takeNextTab();
                width = layout.measureSpaceOrTab(textRun, spanBox, x0, offset, startIndex, lineState);
                if (inRange)
                {
                    done = true;
                    cursor._textPos = startIndex;
                    if (atEnd)
                    {
                        x0 = run.rightToLeft ? x0 - width : x0 + width;
                        cursor._textPos += count;
                    }
                    cursor._x = (int)(x0 + 0.5);
                    cursor.laidOut = true;
                }
            }
            else
            {
                // The cursor is not set in this branch.
                width = layout.drawRunText(spanBox, x0, offset, startIndex, count, lineState);
            }
            if (done)
            {
                // underlined records the run's direction, and rowStart and rowEnd record whether
                // the found box begins or ends its line.
                cursor.underlined = run.rightToLeft;
                rowStart = lineState.isFirstBox;
                rowEnd = lineState.isLastBox;
            }
        }
        return width;
    }

    /**
     * Call this before a pass; pos uses the same numbering as the startIndex values passed to the
     * runs.
     */
    public void attachTo(LayoutState state, int pos)
    {
        super.attach(state);
        position = pos;
    }

    @Override
    public void onBoxEnd(DrawState ls)
    {
    }

    @Override
    public void paintText(
        DrawState lineState,
        SimpleLayoutNode spanBox,
        float x0,
        float y0,
        int startIndex,
        int count,
        CharSequence text,
        float[] offsets,
        float totalWidth)
    {
        boolean inRange = false;
        boolean atEnd = false;

        if (startIndex <= position && position < startIndex + count)
        {
            inRange = true;
        }

        if (position == startIndex + count && cursor.isFlagged() && lineState.endOfRun && lineState.lastInPiece)
        {
            inRange = true;
            atEnd = true;
        }

        if (inRange)
        {
            float x = 0;
            int index = 0;
            if (!atEnd)
            {
                // cPos is relative to the run, the same index base as offsets and text.
                int cPos = position - startIndex;
                // Each pass handles one cluster [index, index2); x gathers the advance of every
                // cluster before the one holding cPos.
                while (index <= cPos)
                {
                    int index2 = index;

                    // Zero-width entries belong to the preceding character cluster.
                    while (++index2 < count && offsets[index2] < 1.0E-06f)
                        ;

                    if (cPos < index2)
                    {
                        int n = index2 - index;
                        // A single char or a surrogate pair is not split, so the cursor snaps to
                        // the start of that cluster.
                        if (n <= 2 && (n != 2 || Character.isHighSurrogate(text.charAt(index))))
                        {
                            done = true;
                            break;
                        }
                        // Measure the cluster prefix up to the position, surrogate pair aware.
                        float w0 = 0;
                        // Example: a three-char cluster at index 4 with cPos 5: the first char
                        // ends at 5, not past cPos, so w0 becomes its width; the second ends at 6,
                        // so index becomes 5 and x grows by w0.
                        for (int i = 0; i < n; )
                        {
                            int j;
                            if (Character.isHighSurrogate(text.charAt(index + i)))
                            {
                                j = 2;
                            }
                            else
                            {
                                j = 1;
                            }
                            // Width from the cluster start to the end of this code point. The loop
                            // stops at the first code point ending after cPos and uses the
                            // previous prefix width w0.
                            float w1 = layout.canvas.getTextPaintStore().measureAdvanceRange(text, index, index + i + j);
                            if (index + i + j > cPos)
                            {
                                index += i;
                                x += w0;
                                done = true;
                                break;
                            }
                            i += j;
                            w0 = w1;
                        }
                        break;
                    }

                    // A cluster's advance sits in its first entry, and the entries after it are
                    // near zero.
                    x += offsets[index];
                    index = index2;
                }
            }
            else
            {
                // At the trailing edge, the cursor goes after the whole piece.
                done = true;
                x = totalWidth;
                index = count;
            }
            if (done)
            {
                if (layout.currentRun.rightToLeft)
                {
                    // Right-to-left runs extend leftwards from x0.
                    x = -x;
                }
                cursor._x = (int)(x + x0 + 0.5f);
                cursor._textPos = startIndex + index;
                cursor.laidOut = true;
                layout.measureLine(cursor, spanBox);
            }
        }
    }


    @Override
    public void paintEndOfLine(DrawState ls, SimpleLayoutNode box, float x, int start, int count)
    {
        // Defers to the base handling only while the position is still unfound and count equals
        // it.
        if (!done && count == position)
        {
            super.paintEndOfLine(ls, box, x, start, count);
        }
        if (done)
        {
            cursor.laidOut = true;
        }
    }

    @Override
    public boolean canMerge(DrawState ls, int defaultBreak, int maxBreak)
    {
        // Accepts every merge without condition.
        return true;
    }

    @Override
    protected boolean isInRange(DrawState ls, int tag, LayoutNode box)
    {
        return true;
    }

    @Override
    public void endLine(DrawState ls)
    {
    }

    @Override
    public void trimTrailingSpace(DrawState ls, int w, int filled)
    {
        // Only the filled width is taken from the available width; w is ignored.
        ls.availableWidth -= filled;
    }

    @Override
    public boolean endEntry(DrawState ls, SimpleLayoutNode box, int startIndex, int count, int endIndex)
    {
        super.endEntry(ls, box, startIndex, count, endIndex);
        // Returns false once the position has been found.
        return !done;
    }

    @Override
    protected boolean isEdgeHit(DrawState ls, SimpleLayoutNode box, float x, int tag, int start, int index, int level, int distance)
    {
        // Both edges are inclusive: with start 10 and index 3, positions 10 through 13 count as a
        // hit.
        return start <= position && position <= start + index;
    }

}
