/*
 * Draws a spreadsheet cell's formatted text on an Android Canvas after the inherited border
 * painting, using a StaticLayout built from a styled SpannableStringBuilder. setText, setRichText
 * and onSheetChanged turn cell content and fonts into spans. draw or drawFrozen rebuild the layout
 * whenever the target width changes, then call drawContent to place it. For merged regions only
 * the top-left cell paints; with a TableView the text is laid out over the region's whole screen
 * rectangle and drawn once per frozen or scrolling pane it crosses. The text, layout, indent and
 * numeric-fallback fields are shared state that these steps read and rewrite in that order.
 */
package com.fenlerel.office.excel.border;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region.Op;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.UnderlineSpan;

import com.fenlerel.office.excel.tableView.ScreenMetrics;
import com.fenlerel.office.excel.tableView.TableView;

import org.apache.poi.hssf.b.i;
import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.ab;
import org.apache.poi.hssf.usermodel.ah;
import org.apache.poi.hssf.usermodel.ao;
import org.apache.poi.hssf.usermodel.at;

/**
 * Adds text rendering on top of CellBorderPainter; the layout field must be built by rebuildLayout
 * before drawContent runs, and draw and drawFrozen ensure that.
 */
public class CellTextRenderer extends CellBorderPainter {

    /**
     * Sets the per-step indent size; rebuildLayout multiplies it by three times the style's ao.r
     * value, so with ao.r = 2 and a unit of 4.0 the indent is 24 pixels.
     */
    public void setIndentUnit(float x) {
        indentUnit = x;
    }

    protected float indentUnit = 0;

    /**
     * Replaces the text with per-run styled spans; the layout is rebuilt on a later draw only if
     * it is null or its width differs from the target rectangle.
     */
    public void setRichText(ah rt, at wb, ScreenMetrics screenMetrics) {
        this.text = buildRichText(rt, wb, screenMetrics);
    }

    /**
     * Styles the whole string with the cell font and drops the layout, so the next draw builds one
     * for the new text.
     */
    public void setText(String s, at wb, ScreenMetrics screenMetrics) {
        this.text = buildPlainText(s, wb, screenMetrics);
        this.layout = null;
    }

    @Override
    public void draw(Canvas canvas, Paint paint, Rect clipRect, TableView tableView) {
        // Borders are painted first so the text lands over them.
        super.draw(canvas, paint, clipRect, tableView);

        if (this.mergedRegion != null) {
            if (this.cell == null)
                return;

            int row = cell.getRowIndex();
            int col = cell.getColumnIndex();

            // only the top-left cell of a merged region draws the text
            if (row != mergedRegion.bDa() || col != mergedRegion.bCd())
                return;

            // With a TableView the text spans the whole merged rectangle computed from screen
            // positions; without one, a merged cell falls through and draws inside clipRect like a
            // single cell.
            if (tableView != null) {
                drawFrozen(canvas, paint, clipRect, tableView);
                return;
            }
        }

        // The layout width is tied to the rectangle it was built for, so a resized column forces a
        // rebuild; this must happen before drawContent, which reads layout without a null check.
        if (this.layout == null) {
            this.rebuildLayout(clipRect);
        } else if (this.layoutWidth != clipRect.width()) {
            this.layout = null;
            this.rebuildLayout(clipRect);
        }

        // Saved so a clip added inside drawContent can be undone; drawContent signals that by
        // returning true.
        Rect clip = canvas.getClipBounds();

        if (drawContent(clipRect, canvas, false, paint))
            canvas.clipRect(clip, Op.REPLACE);
    }


    /**
     * Screen rectangle of the whole merged region, allocated on first use and overwritten by every
     * drawFrozen call.
     */
    private Rect cellBounds = null;

    /**
     * Computes the merged region's screen rectangle, lays the text out to its width and draws it
     * clipped to each visible pane. For frozen sheets clipRect is the caller's object and is
     * modified in place, which is why every exit path resets it to the four saved edges.
     */
    protected void drawFrozen(Canvas canvas, Paint paint, Rect clipRect, TableView tableView) {
		int clipBottom = clipRect.bottom;
		int clipLeft = clipRect.left;
		int clipRight = clipRect.right;
		int clipTop = clipRect.top;
		
		if (cellBounds == null) {
            cellBounds = new Rect();
        }

        int leftCol = mergedRegion.bCd();
        int topRow = mergedRegion.bDa();
        int rightCol = mergedRegion.bCe();
        int bottomRow = mergedRegion.bDb();

        // Without frozen panes the region rectangle doubles as the clip: left and top come from
        // the first column and row, right and bottom from the last column's left and last row's
        // top plus their sizes.
        if (!tableView.isFrozen()) {
            cellBounds.left = tableView.getColumnScreenLeft(leftCol);
            cellBounds.top = tableView.getRowScreenTop(topRow);
            cellBounds.right = tableView.getColumnScreenLeft(rightCol) + tableView.getColumnWidthNoGap(rightCol);
            cellBounds.bottom = tableView.getRowScreenTop(bottomRow) + tableView.getRowHeightNoGap(bottomRow);

            clipRect = cellBounds;
        } else {
            int freezeCol = tableView.getFreezeCol();
            int freezeRow = tableView.getFreezeRow();

            cellBounds.left = tableView.getColumnScreenLeft(leftCol);
            cellBounds.top = tableView.getRowScreenTop(topRow);

            clipRect.left = cellBounds.left;
            clipRect.top = cellBounds.top;

            // A region starting left of the freeze column gets its layout right edge from
            // getColumnScreenEnd while the visible clip ends at getColumnScreenLeft plus width, so
            // layout width and visible width can differ.
            if (leftCol < freezeCol) {
                cellBounds.right = tableView.getColumnScreenEnd(rightCol) + tableView.getColumnWidthNoGap(rightCol);
                clipRect.right = tableView.getColumnScreenLeft(rightCol) + tableView.getColumnWidthNoGap(rightCol);
            } else {
                cellBounds.right = tableView.getColumnScreenLeft(rightCol) + tableView.getColumnWidthNoGap(rightCol);
                clipRect.right = cellBounds.right;
            }

            // Same split for rows: getRowScreenEnd sizes the layout, getRowScreenTop bounds the
            // clip.
            if (topRow < freezeRow) {
                cellBounds.bottom = tableView.getRowScreenEnd(bottomRow) + tableView.getRowHeightNoGap(bottomRow);
                clipRect.bottom = tableView.getRowScreenTop(bottomRow) + tableView.getRowHeightNoGap(bottomRow);
            } else {
                cellBounds.bottom = tableView.getRowScreenTop(bottomRow) + tableView.getRowHeightNoGap(bottomRow);
                clipRect.bottom = cellBounds.bottom;
            }
        }

        if (this.layout == null) {
            this.rebuildLayout(cellBounds);
        } else if (this.layoutWidth != cellBounds.width()) {
            this.layout = null;
            this.rebuildLayout(cellBounds);
        }

        Rect clip = canvas.getClipBounds();


        // One plain draw suffices when nothing is frozen or the region lies wholly inside the
        // frozen columns and rows, for example rightCol 1 and bottomRow 2 with freezeCol 3 and
        // freezeRow 4.
        boolean drawToOrigin = tableView.isFrozen() == false;

        int freezeCol = tableView.getFreezeCol();
        int freezeRow = tableView.getFreezeRow();
        if (!drawToOrigin) {
            if (mergedRegion.bCe() < freezeCol && mergedRegion.bDb() < freezeRow)
                drawToOrigin = true;
        }

        if (drawToOrigin) {
            canvas.clipRect(clipRect, Op.REPLACE);
            if (drawContent(cellBounds, canvas, true, paint))
                canvas.clipRect(clip, Op.REPLACE);

			clipRect.set(clipLeft, clipTop, clipRight, clipBottom);

            return;
        }

        // tableViewX and tableViewY are the screen edges of the frozen area: the right of the last
        // frozen column and the bottom of the last frozen row, or 0 when none are frozen.
        int tableViewX = 0;
        int tableViewY = 0;
        if (freezeCol > 0) {
            int lastColumnScreenLeft = tableView.getColumnScreenLeft(freezeCol - 1);
            int lastColumnWidth = tableView.getColumnWidthNoGap(freezeCol - 1);
            tableViewX = lastColumnScreenLeft + lastColumnWidth;
        }
        if (freezeRow > 0) {
            tableViewY = tableView.getRowScreenTop(freezeRow - 1) + tableView.getRowHeightNoGap(freezeRow - 1);
        }

        Rect tmpRect = new Rect();
        Rect tmpRect2 = new Rect();

        // The region starts inside both frozen columns and frozen rows, so it can cross all four
        // panes: the top-left pane draws at cellBounds, the bottom-left moves the top edge by the
        // vertical scroll offset, the top-right moves the left edge by the horizontal one, and the
        // bottom-right moves both.
        if (freezeCol > mergedRegion.bCd() && freezeRow > mergedRegion.bDa()) {
            tmpRect.left = clipRect.left;
            tmpRect.top = clipRect.top;
            tmpRect.right = tableViewX;
            tmpRect.bottom = tableViewY;
            // Each Op.REPLACE clip discards the previous pane's clip, so every pane is clipped
            // independently.
            canvas.clipRect(tmpRect, Op.REPLACE);
            drawContent(cellBounds, canvas, true, paint);

            if (tableViewY < clipRect.bottom) {
                tmpRect.left = clipRect.left;
                tmpRect.top = tableViewY;
                tmpRect.right = tableViewX;
                tmpRect.bottom = clipRect.bottom;
                tmpRect2.set(cellBounds);
                tmpRect2.top -= tableView.getScrollOffsetY();
                canvas.clipRect(tmpRect, Op.REPLACE);
                drawContent(tmpRect2, canvas, true, paint);
            }

            if (tableViewX < clipRect.right) {
                tmpRect.left = tableViewX;
                tmpRect.top = clipRect.top;
                tmpRect.right = clipRect.right;
                tmpRect.bottom = tableViewY;
                tmpRect2.set(cellBounds);
                tmpRect2.left -= tableView.getScrollOffsetX();
                canvas.clipRect(tmpRect, Op.REPLACE);
                drawContent(tmpRect2, canvas, true, paint);
            }

            tmpRect.left = tableViewX;
            tmpRect.top = tableViewY;
            tmpRect.right = clipRect.right;
            tmpRect.bottom = clipRect.bottom;
            // The bottom-right pane is drawn only when it has positive width and height.
            if (tmpRect.left < tmpRect.right && tmpRect.bottom > tmpRect.top) {
                tmpRect2.set(cellBounds);
                tmpRect2.left -= tableView.getScrollOffsetX();
                tmpRect2.top -= tableView.getScrollOffsetY();
                canvas.clipRect(tmpRect, Op.REPLACE);
                drawContent(tmpRect2, canvas, true, paint);
            }
            // Restore both the canvas clip and the caller's rectangle before leaving.
            canvas.clipRect(clip, Op.REPLACE);
            clipRect.set(clipLeft, clipTop, clipRight, clipBottom);
            return;
        }

        // The region starts in frozen columns but at or below the frozen rows: the frozen-column
        // part, clipped to start at tableViewY, draws unshifted, and the rest shifts its left edge
        // by the horizontal scroll offset.
        if (freezeCol > mergedRegion.bCd() && freezeRow <= mergedRegion.bDa()) {
            // If the frozen edge is at or past the clip's right edge only the frozen-column part
            // is visible, which the else branch draws alone.
            if (tableViewX < clipRect.right) {
                tmpRect.left = clipRect.left;
                tmpRect.top = clipRect.top;
                tmpRect.right = tableViewX;
                tmpRect.bottom = clipRect.bottom;
                if (clipRect.top < tableViewY)
                    tmpRect.top = tableViewY;

                canvas.clipRect(tmpRect, Op.REPLACE);
                drawContent(cellBounds, canvas, true, paint);

                tmpRect.left = tableViewX;
                tmpRect.top = clipRect.top;
                tmpRect.right = clipRect.right;
                tmpRect.bottom = clipRect.bottom;
                if (clipRect.top < tableViewY)
                    tmpRect.top = tableViewY;

                if (tmpRect.left < tmpRect.right && tmpRect.bottom > tmpRect.top) {
                    tmpRect2.set(cellBounds);
                    tmpRect2.left -= tableView.getScrollOffsetX();
                    canvas.clipRect(tmpRect, Op.REPLACE);
                    drawContent(tmpRect2, canvas, true, paint);
                }
            } else {
                tmpRect.left = clipRect.left;
                tmpRect.top = clipRect.top;
                tmpRect.right = tableViewX;
                tmpRect.bottom = clipRect.bottom;
                if (clipRect.top < tableViewY)
                    tmpRect.top = tableViewY;

                if (tmpRect.left < tmpRect.right && tmpRect.bottom > tmpRect.top) {
                    canvas.clipRect(tmpRect, Op.REPLACE);
                    drawContent(cellBounds, canvas, true, paint);
                }
            }
            canvas.clipRect(clip, Op.REPLACE);
            clipRect.set(clipLeft, clipTop, clipRight, clipBottom);
            return;
        }

        // The region starts in frozen rows only; this mirrors the previous case with vertical
        // roles, drawing the part above tableViewY unshifted and moving the top edge of the part
        // below by the vertical scroll offset.
        if (freezeRow > mergedRegion.bDa() && freezeCol <= mergedRegion.bCe()) {
            // When the frozen row edge is at or below the region's bottom, the else branch draws
            // it in one unshifted piece clipped to the right of tableViewX.
            if (tableViewY < cellBounds.bottom) {
                tmpRect.left = clipRect.left;
                tmpRect.top = clipRect.top;
                tmpRect.right = clipRect.right;
                tmpRect.bottom = tableViewY;
                if (clipRect.left < tableViewX)
                    tmpRect.left = tableViewX;

                canvas.clipRect(tmpRect, Op.REPLACE);
                drawContent(cellBounds, canvas, true, paint);

                tmpRect.left = clipRect.left;
                tmpRect.top = tableViewY;
                tmpRect.right = clipRect.right;
                tmpRect.bottom = clipRect.bottom;
                if (clipRect.left < tableViewX)
                    tmpRect.left = tableViewX;

                if (tmpRect.left < tmpRect.right && tmpRect.bottom > tmpRect.top) {
                    tmpRect2.set(cellBounds);
                    tmpRect2.top -= tableView.getScrollOffsetY();
                    canvas.clipRect(tmpRect, Op.REPLACE);
                    drawContent(tmpRect2, canvas, true, paint);
                }
            } else {
                tmpRect.left = clipRect.left;
                tmpRect.top = clipRect.top;
                tmpRect.right = clipRect.right;
                tmpRect.bottom = clipRect.bottom;
                if (clipRect.left < tableViewX)
                    tmpRect.left = tableViewX;

                if (tmpRect.left < tmpRect.right && tmpRect.bottom > tmpRect.top) {
                    canvas.clipRect(tmpRect, Op.REPLACE);
                    drawContent(cellBounds, canvas, true, paint);
                }
            }
            canvas.clipRect(clip, Op.REPLACE);
            clipRect.set(clipLeft, clipTop, clipRight, clipBottom);
            return;
        }

        // The region lies wholly in the scrolling pane: the frozen strips are clipped away by
        // clamping left and top to the frozen edges, and text is drawn only if some area remains.
        tmpRect.left = clipRect.left;
        tmpRect.top = clipRect.top;
        tmpRect.right = clipRect.right;
        tmpRect.bottom = clipRect.bottom;
        if (clipRect.left < tableViewX)
            tmpRect.left = tableViewX;

        if (clipRect.top < tableViewY)
            tmpRect.top = tableViewY;

        if (tmpRect.bottom > tmpRect.top && tmpRect.right > tmpRect.left) {
            canvas.clipRect(tmpRect, Op.REPLACE);
            drawContent(cellBounds, canvas, true, paint);

            canvas.clipRect(clip, Op.REPLACE);
            clipRect.set(clipLeft, clipTop, clipRight, clipBottom);
        } else {
            canvas.clipRect(clip, Op.REPLACE);
            clipRect.set(clipLeft, clipTop, clipRight, clipBottom);
        }
    }

    /**
     * Places the prepared layout inside clipRect by horizontal and vertical alignment, first
     * swapping numeric text for narrower forms when it overflows. Returns true when the caller
     * must restore the canvas clip, either because clipped was passed in true or because repeat
     * alignment added a clip here.
     */
    protected boolean drawContent(Rect clipRect, Canvas canvas, boolean clipped, Paint paint) {
        int x = clipRect.left;

        short align = 0;
        // drawDataBar runs before the layout is drawn, so the bar sits underneath the text.
        if (this.cellStyle != null) {
            if (cellStyle.bNS())
                drawDataBar(canvas, clipRect, paint);

            align = ao.n(cellStyle);
            // An alignment value of 0 takes its meaning from the data: the format strings "@" or
            // "TEXT" give left, otherwise the cell type decides below.
            if (align == 0) {
                String formatStr = cellStyle.bNF();
                if (formatStr.compareTo("@") == 0 || formatStr.compareToIgnoreCase("TEXT") == 0)
                    align = 1;
            }
        }

        // cell type; a formula (2) is resolved to the type of its cached result
        int cellType = cell.bOE();
        if (cellType == 2)
            cellType = cell.bOW();
        if (align == 0) {
            switch (cellType) {
                case 0: // numeric
                    align = 3;
                    break;
                case 4: // boolean
                    align = 2;
                    break;
                default:
                    align = 1;
                    break;
            }
        }

        if (cellType == 2)
            cellType = cell.bOW();

        // When the laid-out number is wider than the cell and cell.bOY() holds, fzS is tried, then
        // fzT, and finally "####", rebuilding after each try; scaled and scaledWidth record that a
        // narrower form is shown and the width that forced it.
        if (cellType == 0) {
            if (layout.getWidth() > clipRect.width() && text != null) {
                if (cell.bOY()) {
                    this.scaled = true;
                    this.scaledWidth = clipRect.width();

                    double d = cell.bOK();
                    String s = HSSFDataFormatter.fzS.format(new Double(d));
                    text.replace(0, text.length(), s);
                    this.rebuildLayout(clipRect);

                    if (layout.getWidth() > clipRect.width()) {
                        s = HSSFDataFormatter.fzT.format(new Double(d));
                        text.replace(0, text.length(), s);
                        this.rebuildLayout(clipRect);

                        if (layout.getWidth() > clipRect.width()) {
                            text.replace(0, text.length(), "####");
                            this.rebuildLayout(clipRect);
                        }
                    }
                }
            }

            // Once the cell is wider than the width that forced the fallback, the value is
            // re-rendered with fzQ when its magnitude is below 1E11 and fzR otherwise, and the
            // same chain runs again if it still overflows; with scaledWidth 60, a new width of 90
            // triggers this and a width of 60 does not.
            if (this.scaled && scaledWidth < clipRect.width()) {
                double d = cell.bOK();

                String s = (Math.abs(d) < 1E11 ? HSSFDataFormatter.fzQ : HSSFDataFormatter.fzR)
                        .format(new Double(d));
                text.replace(0, text.length(), s);
                this.rebuildLayout(clipRect);

                this.scaled = false;

                if (layout.getWidth() > clipRect.width()) {
                    this.scaled = true;
                    this.scaledWidth = clipRect.width();

                    s = HSSFDataFormatter.fzS.format(new Double(d));
                    text.replace(0, text.length(), s);
                    this.rebuildLayout(clipRect);

                    if (layout.getWidth() > clipRect.width()) {
                        s = HSSFDataFormatter.fzT.format(new Double(d));
                        text.replace(0, text.length(), s);
                        this.rebuildLayout(clipRect);

                        if (layout.getWidth() > clipRect.width()) {
                            text.replace(0, text.length(), "####");
                            this.rebuildLayout(clipRect);
                        }
                    }
                }
            }
        }


        // Left adds indent, right subtracts layout width and indent, center halves the spare room:
        // left 100, width 80 and layout width 50 give x = 100 + (30 >> 1) = 115. A layout wider
        // than the cell makes the spare negative and shifts text left of the cell.
        switch (align) {
            case 1: //left
                x = (int) (clipRect.left + indent);
                break;
            case 2: //center
            case 6:
                x = clipRect.left + ((clipRect.width() - layout.getWidth()) >> 1);
                break;
            case 3: //right
                x = (int) (clipRect.right - layout.getWidth() - indent);
                break;
            case 4: //repeat
                // Intersects the current clip with the cell and flags it so the caller restores
                // the saved clip afterwards.
                canvas.clipRect(clipRect);
                clipped = true;
                break;
            case 5:
            case 7: //justify
                break;
            default:
                break;
        }

        // The variable is reused for the ao.p value: 0 places text at the top, 1 centers it, and
        // any other value keeps the bottom-aligned y computed below.
        align = ao.p(cellStyle);
        int layoutHeight = layout.getHeight();
        int y = clipRect.bottom - layoutHeight;
        if (align == 0) { //TOP
            y = clipRect.top;
        } else if (align == 1) { //middle
            // Middle alignment is clamped so oversized text starts at the top edge: top 10, height
            // 20 and layout height 30 give 10 + (-10 >> 1) = 5, clamped to 10.
            y = clipRect.top + ((clipRect.height() - layoutHeight) >> 1);
            if (y < clipRect.top)
                y = clipRect.top;
        }

        // The layout draws at its own origin, so the canvas is translated there and back, leaving
        // later drawing unaffected.
        canvas.translate(x, y);
        layout.draw(canvas);
        canvas.translate(-x, -y);


        return clipped;
    }

    /**
     * Decides whether rebuildLayout caps the layout width to the cell. When ao.o(cellStyle) holds,
     * only cells whose type after formula resolution is 1 qualify; otherwise only alignment values
     * 5 and 7 do. A null cell with ao.o true yields false.
     */
    protected boolean shouldFillCell() {
        boolean ret = false;

        if (ao.o(cellStyle)) {
            if (this.cell != null) {
                int type = cell.bOE();
                if (type == 2)
                    type = cell.bOW();

                if (type == 1)
                    ret = true;
            }
        } else {
            short align = ao.n(cellStyle);

            if (align == 5)
                ret = true;
            else if (align == 7)
                ret = true;
        }

        return ret;
    }


    /**
     * Builds the StaticLayout for text at a width derived from the text's desired width, recording
     * layoutWidth so draw can detect a resize. text must already be set, since it is measured
     * directly.
     */
    protected final void rebuildLayout(Rect clipRect) {
        this.layoutWidth = clipRect.width();

        this.textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        this.textPaint.setColor(Color.BLACK);

        // With wrapText set, half the first character's width is added as slack; the +1 below
        // rounds up after truncation, so 57.3 becomes 58.
        float desiredWidth = Layout.getDesiredWidth(this.text, this.textPaint);
        if (this.wrapText && this.text.length() > 0)
            desiredWidth += Layout.getDesiredWidth(this.text, 0, 1, this.textPaint) / 2;

        int width = (int) desiredWidth + 1;

        this.indent = 0;

        boolean shouldIndent = false;

        // For fill cells the layout is capped at the cell width unless the cell is numeric (type
        // 0) with bOY() true; that cell keeps its natural width, since a capped layout would hide
        // the overflow that drawContent's numeric fallback tests for.
        if (shouldFillCell()) {
            if (this.cell != null) {
                if (cell.bOE() != 0 || cell.bOY() == false)
                    width = Math.min(clipRect.width(), width);
            } else
                shouldIndent = true;
        }

        // StaticLayout rejects a negative width, which the cap could produce for a degenerate
        // rectangle.
        if (width < 0)
            width = 0;

        // Resolves the alignment value as drawContent does and maps it to Layout.Alignment, which
        // positions lines within the layout's own width; values other than 2, 3 and 6 stay
        // ALIGN_NORMAL.
        Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
        short align = ao.n(cellStyle);
        if (align == 0) {
            String formatStr = cellStyle.bNF();
            boolean text = formatStr.compareTo("@") == 0 || formatStr.compareToIgnoreCase("TEXT") == 0;
            if (!text) {
                int cellType = this.cell.bOE();
                if (cellType == 2)
                    cellType = this.cell.bOW();
                switch (cellType) {
                    case 0: // numeric
                        align = 3;
                        break;
                    case 4: // boolean
                        align = 2;
                        break;
                    default:
                        align = 1;
                        break;
                }
            }
        }
        if (align == 2 || align == 6) { //center
            alignment = Layout.Alignment.ALIGN_CENTER;
        } else if (align == 3) //right
            alignment = Layout.Alignment.ALIGN_OPPOSITE;

        // The indent is ao.r times three units; it always feeds drawContent's x offset, and it
        // narrows the layout only when shouldIndent was set, with a floor of 4 pixels.
        align = ao.r(cellStyle);
        if (align > 0) {
            this.indent = (align) * 3 * indentUnit;

            if (shouldIndent) {
                width -= this.indent;
                if (width < 4)
                    width = 4;
            }
        }

        // Spacing multiplier 1, extra 0 and no padding keep the layout height equal to its text
        // lines, which drawContent uses for vertical placement.
        this.layout = new StaticLayout(this.text, this.textPaint, width,
                alignment, 1, 0, false);
    }

    /**
     * Applies one font's attributes as spans from offset up to length, where length is an end
     * index passed straight to setSpan. An italic font sets wrapText and a non-italic one clears
     * it, so after several calls the field reflects the last font applied.
     */
    protected final void applyStyle(SpannableStringBuilder s, int offset, int length, ab font, ScreenMetrics screenMetrics) {
        int style = 0;

        if (font.bRb()) {
            style |= Typeface.ITALIC;
            this.wrapText = true;
        } else
            this.wrapText = false;

        // Weights of 700 and above render bold.
        if (font.bRe() >= 700)
            style |= Typeface.BOLD;
        // The colour comes from the workbook lookup of the font's colour index, converted by i.a.
        int color = i.a(workbook.dI(font.bRd()));
        s.setSpan(new ForegroundColorSpan(color), offset, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        if (font.bEB() != 0) {
            s.setSpan(new UnderlineSpan(), offset, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        if (font.bRc()) {
            s.setSpan(new StrikethroughSpan(), offset, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        // A bRf value of 2 gives subscript, 1 gives superscript, and anything else neither.
        if (font.bRf() == 2)
            s.setSpan(new SubscriptSpan(), offset, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        else if (font.bRf() == 1)
            s.setSpan(new SuperscriptSpan(), offset, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        // Typeface style and size share one TextAppearanceSpan; the size from bRa passes through
        // screenMetrics.dipToPixels before use.
        s.setSpan(new TextAppearanceSpan(font.BD(), style,
                        screenMetrics.dipToPixels(font.bRa()), null, null),
                offset, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    }

    /**
     * Styles the whole string with the cell style's font, or plain black when there is no style,
     * then sets each run's own font spans over that run's range.
     */
    protected SpannableStringBuilder buildRichText(ah rt, at wb, ScreenMetrics screenMetrics) {
        SpannableStringBuilder s = new SpannableStringBuilder(rt.getString());

        int start;
        int length;
        ab font;

        if (this.cellStyle != null) {
            font = ao.a(cellStyle, wb);
            applyStyle(s, 0, s.length(), font, screenMetrics);
        } else
            s.setSpan(new ForegroundColorSpan(Color.BLACK), 0, s.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        int runs = rt.bRF();
        for (int i = 0; i < runs; ++i) {
            font = wb.dO(rt.Lj(i));

            // Run i covers rt.Li(i) up to the next run's start, and the last run extends to the
            // end: a 10-character string with starts 0 and 4 gives runs [0,4) and [4,10).
            start = rt.Li(i);

            if (i < runs - 1)
                length = rt.Li(i + 1);
            else
                length = s.length();

            applyStyle(s, start, length, font, screenMetrics);
        }

        return s;
    }

    /**
     * Same base styling as buildRichText, without per-run fonts.
     */
    protected SpannableStringBuilder buildPlainText(String str, at wb, ScreenMetrics screenMetrics) {
        SpannableStringBuilder s = new SpannableStringBuilder(str);

        if (this.cellStyle != null) {
            ab font = ao.a(cellStyle, wb);

            applyStyle(s, 0, s.length(), font, screenMetrics);
        } else
            s.setSpan(new ForegroundColorSpan(Color.BLACK), 0, s.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        return s;
    }

    @Override
    public CharSequence getText() {
        return text;
    }

    /**
     * Styled content shared by the builders, rebuildLayout and drawContent's numeric fallback,
     * which rewrites its characters in place.
     */
    SpannableStringBuilder text;
    TextPaint textPaint;
    Layout layout = null;
    int layoutWidth = 0;
    /**
     * Set while a narrower numeric form is shown; scaledWidth holds the cell width that forced it.
     */
    boolean scaled = false;
    int scaledWidth = 0;
    boolean wrapText = false;
    /**
     * Pixel indent computed by rebuildLayout and applied to left or right alignment in
     * drawContent.
     */
    float indent = 0;

    /**
     * Rebuilds spans from the current characters using the new workbook and metrics; toString
     * drops existing spans, so the result carries only the cell style's font, and the layout is
     * rebuilt on the next draw.
     */
    @Override
    public void onSheetChanged(at wb, ScreenMetrics screenMetrics) {
        if (this.text != null)
            setText(this.text.toString(), wb, screenMetrics);
    }
}
