/*
 * Paints one spreadsheet cell on an Android Canvas as a CellContent: the background fill, border
 * lines, a small blue square in the top-right corner and, through drawDataBar, a value bar. update
 * loads the cell's styles and, for a cell inside a merged region, switches the fill styles to
 * those of the region cell at row bDa() and column bCd(), while defaultCellStyle and
 * defaultRowStyle keep the cell's own styles for borders. measureWidth and measureHeight pick a
 * fill style from the cell, then the row, then the column style. They cache a Paint built by
 * createFillPaint, either solid or a repeating tile from createPattern, and fill the bounds with
 * it. draw hands off to drawBorders or drawMergedBorders. A bit field records which border sides
 * still need drawing after the first pass, and update resets it together with the cached paint, so
 * update has to run before the painter is used for another cell.
 */
package com.fenlerel.office.excel.border;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

import com.fenlerel.office.excel.tableView.CellContent;
import com.fenlerel.office.excel.tableView.ScreenMetrics;
import com.fenlerel.office.excel.tableView.TableView;

import org.apache.poi.hssf.b.i;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.ao;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.k;

public class CellBorderPainter implements CellContent {
    /**
     * The fill lookup in measureWidth and measureHeight reads these three, and draw reads them
     * too. For a cell inside a merged region, update may replace rowStyle and cellStyle with the
     * styles of the region's cell at (bDa(), bCd()).
     */
    protected k rowStyle;
    protected k columnStyle;
    protected k cellStyle;
    protected HSSFCell cell;
    /**
     * Set by update from cell.bOC() and left null when no cell is given; a non-null value selects
     * the merged paths for both fill and borders.
     */
    protected org.apache.poi.hssf.b.b mergedRegion = null;
    /**
     * These two keep the styles passed to update before any merged-region switch, so borders come
     * from the cell's own style while the fill may come from another cell.
     */
    protected k defaultRowStyle;
    protected k defaultCellStyle;
    /**
     * Only getColor is used on this palette, to turn the color indexes read from styles into
     * colors for fills and borders.
     */
    protected HSSFPalette workbook;
    /**
     * Built on first use by createFillPaint, reused by later fill calls, and set back to null by
     * update; measureHeight changes its color in place.
     */
    protected Paint fillPaint;					// background fill paint

    // State flags: the high bit marks that the cell was drawn once, the low bits mark borders that are still drawn
    protected int stateFlags = 0;

    public CellBorderPainter() {
    }

    /**
     * Copies every style, the merged region, the palette and the border flags, but not fillPaint,
     * so the copy builds its own paint the first time it fills. A null argument leaves the same
     * empty state as the no-argument constructor.
     */
    public CellBorderPainter(CellBorderPainter c) {
        if (c != null) {
            stateFlags = c.stateFlags;
            cell = c.cell;
            columnStyle = c.columnStyle;
            mergedRegion = c.mergedRegion;
            workbook = c.workbook;
            rowStyle = c.rowStyle;
            defaultRowStyle = c.defaultRowStyle;
            cellStyle = c.cellStyle;
            defaultCellStyle = c.defaultCellStyle;
        }
    }

    /**
     * Loads the styles for one cell and clears the per-cell state. When a cell is given, the
     * columnStyle argument is replaced by the sheet's style for the cell's column, and sheetData
     * is read to do that.
     */
    public void update(HSSFCell cell, k cellStyle, k rowStyle, k columnStyle, HSSFPalette workbook, HSSFSheet sheetData) {
        // Clearing the flags makes the next drawBorders pass treat all sides as pending again;
        // clearing fillPaint forces the next fill call to rebuild the paint from the new styles.
        stateFlags = 0;
        fillPaint = null;
        this.cell = cell;
        this.cellStyle = cellStyle;
        this.rowStyle = rowStyle;
        this.workbook = workbook;
        // These are copied before the merged-region switch below, which may overwrite cellStyle
        // and rowStyle.
        defaultRowStyle = this.rowStyle;
        defaultCellStyle = this.cellStyle;
        this.columnStyle = columnStyle;
        mergedRegion = null;
        // With a null cell, mergedRegion stays null and the columnStyle argument is kept as it is.
        if (this.cell != null) {
            mergedRegion = this.cell.bOC();
            this.columnStyle = sheetData.getColumnStyle(this.cell.getColumnIndex());
        }
        if (mergedRegion != null && sheetData != null) {
            int cellRowIndex = this.cell.getRowIndex();
            int cellColumnIndex = this.cell.getColumnIndex();
            // switch to top-left cell borders
            if (cellRowIndex != mergedRegion.bDa() || cellColumnIndex != mergedRegion.bCd()) {
                this.columnStyle = sheetData.getColumnStyle(mergedRegion.bCd());
                HSSFRow r = sheetData.getRow(mergedRegion.bDa());
                if (r != null) {
                    this.rowStyle = r.bRN();
                    HSSFCell c = r.getCell(mergedRegion.bCd());
                    if (c != null) {
                        this.cellStyle = c.bOR();
                    } else {
                        this.cellStyle = null;
                    }
                } else {
                    this.rowStyle = null;
                    this.cellStyle = null;
                }
            }
        }
    }

    @Override
    public void draw(Canvas canvas, Paint p, Rect bounds, TableView table) {
        // Nothing is drawn when all three lookup styles are null. Because these may be the
        // switched merged-region styles, a cell with no style of its own can still reach
        // drawBorders.
        if (cellStyle != null || rowStyle != null || columnStyle != null) {
            drawBorders(canvas, p, bounds, table);
        }
    }

    @Override
    public CharSequence getText() {
        return "";
    }

    /**
     * Paints the cell background and returns the color of the paint it used, or 0 when nothing is
     * painted; no width is computed.
     */
    @Override
    public int measureWidth(Canvas canvas, Paint p, Rect bounds) {
        // It can optimize background drawing for empty cell
        // We suppose that a non-empty cell without explicit or conditional styles doesn't have any properties accessible
        // from this class and return 0 immediately
        if (cellStyle == null && rowStyle == null && columnStyle == null && mergedRegion == null) {
            return 0;
        }

        // In order to draw the color we need to set it into the paint and return it.
        int color = 0;

        // The fill style is the first of cell, row and column whose ao.D value is non-zero; the
        // code treats zero as no fill.
        k fillStyle = cellStyle;
        short pattern = 0;
        if (cellStyle != null) {
            pattern = ao.D(cellStyle);
        }

        if (pattern == 0 && rowStyle != null) {
            fillStyle = rowStyle;
            pattern = ao.D(rowStyle);

            // If the row style has no fill and there's no merged interval to paint the background for don't draw it
            if (pattern == 0 && mergedRegion == null)
                return color;
        }

        // If no style has a non-zero value but the cell is merged, a paint is still made. Example:
        // a merged cell with a zero cell pattern and no row or column style keeps fillStyle =
        // cellStyle, and createFillPaint turns its zero pattern into opaque white.
        if (pattern == 0) {
            if (columnStyle != null) {
                // If there's no style to fill with and we haven't a merged interval to paint the background for don't draw it
                if (ao.D(columnStyle) == 0 && mergedRegion == null)
                    return color;
                fillStyle = columnStyle;
            } else if (mergedRegion == null) {
                return color;
            }
        }

        // The paint is built on first use and reused by later calls until the next update.
        if (fillPaint == null) {
            createFillPaint(fillStyle);
        }

        // The color is read before drawing because it is the return value, and a BitmapShader
        // paint still reports its plain color here.
        color = fillPaint.getColor();
        // Unmerged cells are filled one pixel beyond each side of bounds, which covers the
        // positions where drawBorders draws its lines at left - 1 and top - 1.
        if (mergedRegion == null) {
            int left = bounds.left - 1;
            int top = bounds.top - 1;
            int right = bounds.right + 1;
            int bottom = bounds.bottom + 1;
            canvas.drawRect(left, top, right, bottom, fillPaint);
        } else {
            // Returns 0 without drawing even though the paint was already built and cached above.
            if (cell == null) {
                return 0;
            }

            float left = bounds.left;
            float top = bounds.top;
            float right = bounds.right;
            float bottom = bounds.bottom;
            int cellRowIndex = cell.getRowIndex();
            int cellColumnIndex = cell.getColumnIndex();
            // Edges are grown only where the cell is not on the region's edge, so pieces of one
            // merged region overlap each other. Example: a middle-row cell grows top and bottom by
            // one pixel, while the top-left cell keeps its top and left edges at bounds.
            if (cellRowIndex != mergedRegion.bDa()) {
                top -= 1;
            }
            if (cellColumnIndex != mergedRegion.bCd()) {
                left -= 1;
            }
            if (cellColumnIndex != mergedRegion.bCe()) {
                right += 1;
            }
            if (cellRowIndex != mergedRegion.bDb()) {
                bottom += 1;
            }
            canvas.drawRect(left, top, right, bottom, fillPaint);
        }
        return color;
    }

    /**
     * Runs the same fill-style lookup and drawing as measureWidth, but paints and returns a
     * translucent version of the fill color.
     */
    @Override
    public int measureHeight(Canvas canvas, Paint p, Rect bounds) {
        // It can optimize background drawing for empty cell
        // We suppose that a non-empty cell without explicit or conditional styles doesn't have any properties accessible
        // from this class and return 0 immediately
        if (cellStyle == null && rowStyle == null && columnStyle == null && mergedRegion == null) {
            return 0;
        }
        // In order to draw the color we need to set it into the paint and return it.
        int color = 0;

        k fillStyle = cellStyle;
        short pattern = 0;
        if (cellStyle != null) {
            pattern = ao.D(cellStyle);
        }

        if (pattern == 0 && rowStyle != null) {
            fillStyle = rowStyle;
            pattern = ao.D(rowStyle);

            // If the row style has no fill and there's no merged interval to paint the background for don't draw it
            if (pattern == 0 && mergedRegion == null)
                return color;
        }

        if (pattern == 0) {
            if (columnStyle != null) {
                // If there's no style to fill with and we haven't a merged interval to paint the background for don't draw it
                if (ao.D(columnStyle) == 0 && mergedRegion == null)
                    return color;
                fillStyle = columnStyle;
            } else if (mergedRegion == null) {
                return color;
            }
        }

        if (fillPaint == null) {
            createFillPaint(fillStyle);
        }
        // The mask limits the alpha byte to bits in 0x99. Example: opaque white 0xFFFFFFFF becomes
        // 0x99FFFFFF, and an alpha of 0x80 stays 0x80 because 0x80 & 0x99 is 0x80. The color is
        // written back into the cached paint, so measureWidth reuses the translucent color until
        // update clears the paint.
        color = fillPaint.getColor() & 0x99ffffff;
        fillPaint.setColor(color); // set the translucent color
        if (mergedRegion == null) {
            canvas.drawRect(bounds.left - 1, bounds.top - 1, bounds.right + 1, bounds.bottom + 1, fillPaint);
        } else {
            if (cell == null) {
                return 0;
            }

            float left = bounds.left;
            float top = bounds.top;
            float right = bounds.right;
            float bottom = bounds.bottom;
            int cellRowIndex = cell.getRowIndex();
            int cellColumnIndex = cell.getColumnIndex();
            if (cellRowIndex != mergedRegion.bDa()) {
                top -= 1;
            }
            if (cellColumnIndex != mergedRegion.bCd()) {
                left -= 1;
            }
            if (cellColumnIndex != mergedRegion.bCe()) {
                right += 1;
            }
            if (cellRowIndex != mergedRegion.bDb()) {
                bottom += 1;
            }
            canvas.drawRect(left, top, right, bottom, fillPaint);
        }
        return color;
    }

    /**
     * Builds fillPaint from one style. A value of 1 gives a solid patternColor; any other value
     * tiles a bitmap from createPattern, using patternColor for a and fillColor for b; when there
     * is no bitmap, it falls back to a solid fillColor.
     */
    protected void createFillPaint(k fillStyle) {
        int fillColor = Color.WHITE;
        int patternColor;
        short pattern;
        if (fillStyle != null) {
            pattern = ao.D(fillStyle);
            // Zero means no fill: fillStyle is cleared so fillColor stays white, and
            // createPattern(0) returns null, which gives a solid white paint.
            if (pattern == 0) {
                patternColor = Color.WHITE;
                fillStyle = null;
            } else if (fillStyle.bNV()) {
                patternColor = fillStyle.bNW();
            } else if (pattern == 1) {
                patternColor = i.b(workbook.getColor(ao.F(fillStyle)));
            } else {
                patternColor = i.a(workbook.getColor(ao.F(fillStyle)));
            }
        } else {
            // With no style at all, the result is a solid white paint through the pattern == 1
            // branch.
            patternColor = Color.WHITE;
            pattern = 1;
        }
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);

        if (pattern == 1) {
            fillPaint.setFlags(0);
            fillPaint.setShader(null);
            fillPaint.setColor(patternColor);
        } else {
            if (fillStyle != null) {
                // The background color is read through ao.E and i.b, while the foreground above
                // uses ao.F, and for patterns other than 1 it uses i.a.
                fillColor = i.b(workbook.getColor(ao.E(fillStyle)));
            }
            Bitmap bm = createPattern(pattern, patternColor, fillColor);
            if (bm != null) {
                // REPEAT on both axes tiles the small bitmap over the whole rectangle. Shader
                // coordinates are in canvas space, so neighbouring cells continue the same tiling.
                BitmapShader shader = new BitmapShader(bm, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                fillPaint.setShader(shader);
            } else {
                // Reached for values that createPattern does not handle, for example 19 or the
                // zero pattern. Every shader and flag is cleared so the rectangle is a plain
                // fillColor.
                fillPaint.setFlags(0);
                fillPaint.setShader(null);
                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setColor(fillColor);
            }
        }

    }

    /**
     * Returns a small ARGB_8888 tile built from a row-major color array, or null for any value
     * outside 2 to 18. Each array has exactly width × height entries, the minimum that
     * Bitmap.createBitmap(int[], int, int, Config) accepts.
     */
    protected Bitmap createPattern(short pattern, int a, int b) {
        Bitmap bm = null;
        switch (pattern) {
            case 2:
                int[] pix2 = new int[]{
                        a, b,
                        b, a,
                };
                // Two rows of two pixels: a,b then b,a.
                bm = Bitmap.createBitmap(pix2, 2, 2, Bitmap.Config.ARGB_8888);
                break;
            case 3:
                int[] pix3 = new int[]{
                        a, a, b, a,
                        b, a, a, a,
                        a, a, b, a,
                        b, a, a, a,
                };
                bm = Bitmap.createBitmap(pix3, 4, 4, Bitmap.Config.ARGB_8888);
                break;
            case 4:
                int[] pix4 = new int[]{
                        b, b, a, b,
                        a, b, b, b,
                };
                // Eight entries read as two rows of four pixels.
                bm = Bitmap.createBitmap(pix4, 4, 2, Bitmap.Config.ARGB_8888);
                break;
            case 5:
                int[] pix5 = new int[]{
                        b,
                        b,
                        a,
                        a,
                };
                // One pixel wide and four tall, so horizontal tiling repeats each row's color
                // across the full width.
                bm = Bitmap.createBitmap(pix5, 1, 4, Bitmap.Config.ARGB_8888);
                break;
            case 6:
                int[] pix6 = new int[]{
                        a, b, b, a,
                };
                // Four pixels wide and one tall, so vertical tiling repeats each column's color
                // down the full height.
                bm = Bitmap.createBitmap(pix6, 4, 1, Bitmap.Config.ARGB_8888);
                break;
            case 7:
                int[] pix7 = new int[]{
                        b, a, a, b,
                        b, b, a, a,
                        a, b, b, a,
                        a, a, b, b,
                };
                bm = Bitmap.createBitmap(pix7, 4, 4, Bitmap.Config.ARGB_8888);
                break;
            case 8:
                int[] pix8 = new int[]{
                        a, b, b, a,
                        b, b, a, a,
                        b, a, a, b,
                        a, a, b, b,
                };
                bm = Bitmap.createBitmap(pix8, 4, 4, Bitmap.Config.ARGB_8888);
                break;
            case 9:
                int[] pix9 = new int[]{
                        a, a, b, b,
                        b, b, a, a,
                        b, b, a, a,
                        a, a, b, b,
                };
                bm = Bitmap.createBitmap(pix9, 4, 4, Bitmap.Config.ARGB_8888);
                break;
            case 10:
                int[] pix10 = new int[]{
                        a, a, a, a,
                        b, b, a, a,
                        a, a, a, a,
                        a, a, b, b,
                };
                bm = Bitmap.createBitmap(pix10, 4, 4, Bitmap.Config.ARGB_8888);
                break;
            case 11:
                int[] pix11 = new int[]{
                        b,
                        a,
                        b,
                        b,
                };
                // Same 1 × 4 shape as case 5, with a different order of the two colors.
                bm = Bitmap.createBitmap(pix11, 1, 4, Bitmap.Config.ARGB_8888);
                break;
            case 12:
                int[] pix12 = new int[]{
                        b, b, b, a,
                };
                bm = Bitmap.createBitmap(pix12, 4, 1, Bitmap.Config.ARGB_8888);
                break;
            case 13:
                int[] pix13 = new int[]{
                        b, b, a, b,
                        b, b, b, a,
                        a, b, b, b,
                        b, a, b, b,
                };
                bm = Bitmap.createBitmap(pix13, 4, 4, Bitmap.Config.ARGB_8888);
                break;
            case 14:
                int[] pix14 = new int[]{
                        b, b, b, a,
                        b, b, a, b,
                        b, a, b, b,
                        a, b, b, b,
                };
                bm = Bitmap.createBitmap(pix14, 4, 4, Bitmap.Config.ARGB_8888);
                break;
            case 15:
                int[] pix15 = new int[]{
                        b, b, b, a,
                        a, a, a, a,
                        b, b, b, a,
                        b, b, b, a,
                };
                bm = Bitmap.createBitmap(pix15, 4, 4, Bitmap.Config.ARGB_8888);
                break;
            case 16:
                int[] pix16 = new int[]{
                        a, b, a, b,
                        b, b, b, a,
                        a, b, a, b,
                        b, a, b, b,
                };
                bm = Bitmap.createBitmap(pix16, 4, 4, Bitmap.Config.ARGB_8888);
                break;
            case 17:
                int[] pix17 = new int[]{
                        b, b, b, b,
                        b, a, b, b,
                        b, b, b, b,
                        b, b, b, a,
                };
                bm = Bitmap.createBitmap(pix17, 4, 4, Bitmap.Config.ARGB_8888);
                break;
            case 18:
                int[] pix18 = new int[]{
                        b, b, b, b, b, b, b, b,
                        b, b, b, a, b, b, b, b,
                        b, b, b, b, b, b, b, b,
                        b, b, b, b, b, b, b, a,
                };
                // The only 8 × 4 tile; its 32 entries form four rows of eight.
                bm = Bitmap.createBitmap(pix18, 8, 4, Bitmap.Config.ARGB_8888);
                break;
            default:
                break;
        }
        return bm;
    }

    /**
     * Draws the borders of an unmerged cell. On the first pass every side is examined. A side
     * whose style turns out zero has its bit cleared, so later passes skip it; a drawn side keeps
     * its bit and is drawn again.
     */
    protected void drawBorders(Canvas canvas, Paint p, Rect bounds, TableView table) {
        if (mergedRegion != null) {
            drawMergedBorders(canvas, p, bounds, table);
        } else {
            if (hasPendingBorders()) {
                short style;
                int color;
                // The style for border colors is chosen separately from the line style: the cell's
                // own style, then its row style, then the column style. With none of them, nothing
                // is drawn and markDrawn is not called.
                k styleForBorders = defaultCellStyle;
                if (styleForBorders == null) {
                    styleForBorders = defaultRowStyle;
                }
                if (styleForBorders == null) {
                    styleForBorders = columnStyle;
                }

                if (styleForBorders != null) {
                    if (isTopPending()) {
                        style = 0;
                        if (defaultCellStyle != null) {
                            // For an unmerged cell, cellStyle and defaultCellStyle are the same
                            // reference, because update reassigns cellStyle only inside the
                            // merged-region branch.
                            style = ao.u(cellStyle);
                        }
                        if (style == 0 && defaultRowStyle != null) {
                            style = ao.u(defaultRowStyle);
                        }
                        if (style == 0) {
                            setTopPending(false);
                        } else {
                            color = i.a(workbook.getColor(
                                    ao.y(styleForBorders)));

                            // Style 6 is drawn as two style-1 lines two pixels apart, at top - 1
                            // and top + 1; any other value goes to BorderPainter unchanged.
                            if (style == 6) {
                                // Top border (double)
                                BorderPainter.getInstance().drawStyledLine(canvas, p,
                                        bounds.left - 1, bounds.top + 1, bounds.right, bounds.top + 1,
                                        color, (short) 1);
                                BorderPainter.getInstance().drawStyledLine(canvas, p,
                                        bounds.left - 1, bounds.top - 1, bounds.right, bounds.top - 1,
                                        color, (short) 1);
                            } else {
                                // The single line sits one pixel above bounds and starts one pixel
                                // left of it, on the same pixel row the fill covers.
                                BorderPainter.getInstance().drawStyledLine(canvas, p,
                                        bounds.left - 1, bounds.top - 1, bounds.right, bounds.top - 1,
                                        color, style);
                            }
                            setTopPending(true);
                        }
                    }
                    // Top and bottom fall back only to the row style; left, right and diagonal
                    // also try the column style.
                    if (isBottomPending()) {
                        style = 0;
                        if (defaultCellStyle != null) {
                            style = ao.v(cellStyle);
                        }
                        if (style == 0 && defaultRowStyle != null) {
                            style = ao.v(defaultRowStyle);
                        }
                        if (style == 0) {
                            setBottomPending(false);
                        } else {
                            color = i.a(workbook.getColor(
                                    ao.z(styleForBorders)));
                            // For a double bottom line, the outer line stays at bounds.bottom and
                            // the inner line is drawn two pixels higher.
                            if (style == 6) {
                                // Bottom border (double)
                                BorderPainter.getInstance().drawStyledLine(canvas, p,
                                        bounds.left - 1, bounds.bottom - 2, bounds.right, bounds.bottom - 2,
                                        color, (short) 1);
                                BorderPainter.getInstance().drawStyledLine(canvas, p,
                                        bounds.left - 1, bounds.bottom, bounds.right, bounds.bottom,
                                        color, (short) 1);
                            } else {
                                BorderPainter.getInstance().drawStyledLine(canvas, p,
                                        bounds.left - 1, bounds.bottom, bounds.right, bounds.bottom,
                                        color, style);
                            }
                            setBottomPending(true);
                        }
                    }
                    if (isLeftPending()) {
                        style = 0;
                        if (defaultCellStyle != null) {
                            style = ao.s(cellStyle);
                        }
                        if (style == 0 && defaultRowStyle != null) {
                            style = ao.s(defaultRowStyle);
                        }
                        if (style == 0 && columnStyle != null) {
                            style = ao.s(columnStyle);
                        }
                        if (style == 0) {
                            setLeftPending(false);
                        } else {
                            color = i.a(workbook.getColor(
                                    ao.w(styleForBorders)));
                            // For a double left line, the outer line is at left - 1 and the inner
                            // line at left + 1.
                            if (style == 6) {
                                // Left border (double)
                                BorderPainter.getInstance().drawStyledLine(canvas, p,
                                        bounds.left + 1, bounds.top - 1, bounds.left + 1, bounds.bottom,
                                        color, (short) 1);
                                BorderPainter.getInstance().drawStyledLine(canvas, p,
                                        bounds.left - 1, bounds.top - 1, bounds.left - 1, bounds.bottom,
                                        color, (short) 1);
                            } else {
                                BorderPainter.getInstance().drawStyledLine(canvas, p,
                                        bounds.left - 1, bounds.top - 1, bounds.left - 1, bounds.bottom,
                                        color, style);
                            }
                            setLeftPending(true);
                        }
                    }
                    if (isRightPending()) {
                        style = 0;
                        if (defaultCellStyle != null) {
                            style = ao.t(cellStyle);
                        }
                        if (style == 0 && defaultRowStyle != null) {
                            style = ao.t(defaultRowStyle);
                        }
                        if (style == 0 && columnStyle != null) {
                            style = ao.t(columnStyle);
                        }
                        if (style == 0) {
                            setRightPending(false);
                        } else {
                            color = i.a(workbook.getColor(
                                    ao.x(styleForBorders)));
                            // The right line runs from top - 1 to bottom + 1, one pixel past the
                            // bottom, unlike the left line, which stops at bounds.bottom. A double
                            // right line puts the inner copy at right - 2.
                            if (style == 6) {
                                // Right border (double)
                                BorderPainter.getInstance().drawStyledLine(canvas, p,
                                        bounds.right - 2, bounds.top - 1, bounds.right - 2, bounds.bottom + 1,
                                        color, (short) 1);
                                BorderPainter.getInstance().drawStyledLine(canvas, p,
                                        bounds.right, bounds.top - 1, bounds.right, bounds.bottom + 1,
                                        color, (short) 1);
                            } else {
                                BorderPainter.getInstance().drawStyledLine(canvas, p,
                                        bounds.right, bounds.top - 1, bounds.right, bounds.bottom + 1,
                                        color, style);
                            }
                            setRightPending(true);
                        }
                    }
                    if (isDiagonalPending()) {
                        style = 0;
                        if (defaultCellStyle != null) {
                            style = ao.A(cellStyle);
                        }
                        if (style == 0 && defaultRowStyle != null) {
                            style = ao.A(defaultRowStyle);
                        }
                        if (style == 0 && columnStyle != null) {
                            style = ao.A(columnStyle);
                        }
                        if (style == 0) {
                            setDiagonalPending(false);
                        } else {
                            color = i.a(workbook.getColor(
                                    ao.B(styleForBorders)));
                            // Bit 0x1 draws a line from top-left to bottom-right, and bit 0x2
                            // draws one from top-right to bottom-left; both bits together give a
                            // cross. Both lines reach one pixel beyond every side.
                            short diagonal = ao.C(styleForBorders);
                            if ((diagonal & 0x0001) != 0) {
                                BorderPainter.getInstance().drawStyledLine(canvas, p,
                                        bounds.left - 1, bounds.top - 1, bounds.right + 1, bounds.bottom + 1,
                                        color, style);
                            }
                            if ((diagonal & 0x0002) != 0) {
                                BorderPainter.getInstance().drawStyledLine(canvas, p,
                                        bounds.right + 1, bounds.top - 1, bounds.left - 1, bounds.bottom + 1,
                                        color, style);
                            }
                            setDiagonalPending(true);
                        }
                    }
                    // The 5 × 5 blue square in the top-right corner is drawn after the lines so
                    // that it stays on top.
                    if (cell != null && cell.bOU() != null) {
                        p.setColor(Color.BLUE);
                        canvas.drawRect(bounds.right - 5, bounds.top, bounds.right, bounds.top + 5, p);
                    }
                    // This is the only call to markDrawn. Example: on a first pass where only the
                    // left style is non-zero, the flags end as 0x80000004, and later passes
                    // examine only the left side.
                    markDrawn();
                }
            } else {
                // With no pending sides, the lines are skipped but the corner square is still
                // drawn.
                if (cell != null) {
                    if (cell.bOU() != null) {
                        p.setColor(Color.BLUE);
                        canvas.drawRect(bounds.right - 5, bounds.top, bounds.right, bounds.top + 5, p);
                    }
                }
            }
        }
    }

    /**
     * Draws a side only when the cell lies on the matching edge of the merged region: row equal to
     * bDa() or bDb(), or column equal to bCd() or bCe(). So the middle cell of a 3 × 3 region
     * draws no lines. Line styles come from the cell's own defaults with no column fallback, and
     * no pending flags are used, so every call evaluates all four sides. cell must be non-null, as
     * update guarantees when mergedRegion is set.
     */
    protected void drawMergedBorders(Canvas canvas, Paint p, Rect bounds, TableView table) {
        short style;
        int color;
        k styleForBorders = defaultCellStyle;
        if (styleForBorders == null) {
            styleForBorders = defaultRowStyle;
        }
        if (styleForBorders != null) {
            int cellRowIndex = cell.getRowIndex();
            int cellColumnIndex = cell.getColumnIndex();
            // top
            if (mergedRegion.bDa() == cellRowIndex) {
                style = 0;
                if (defaultCellStyle != null) {
                    style = ao.u(defaultCellStyle);
                }
                if (style == 0 && defaultRowStyle != null) {
                    style = ao.u(defaultRowStyle);
                }
                if (style != 0) {
                    color = i.a(workbook.getColor(
                            ao.y(styleForBorders)));

                    // Double lines use the same offsets as the unmerged path, so merged and
                    // unmerged edges line up.
                    if (style == 6) {
                        // Top border (double)
                        BorderPainter.getInstance().drawStyledLine(canvas, p,
                                bounds.left - 1, bounds.top + 1, bounds.right, bounds.top + 1,
                                color, (short) 1);
                        BorderPainter.getInstance().drawStyledLine(canvas, p,
                                bounds.left - 1, bounds.top - 1, bounds.right, bounds.top - 1,
                                color, (short) 1);
                    } else {
                        BorderPainter.getInstance().drawStyledLine(canvas, p,
                                bounds.left - 1, bounds.top - 1, bounds.right, bounds.top - 1,
                                color, style);
                    }
                }
            }

            // bottom
            if (mergedRegion.bDb() == cellRowIndex) {
                style = 0;
                if (defaultCellStyle != null) {
                    style = ao.v(defaultCellStyle);
                }
                if (style == 0 && defaultRowStyle != null) {
                    style = ao.v(defaultRowStyle);
                }
                if (style != 0) {
                    color = i.a(workbook.getColor(
                            ao.z(styleForBorders)));
                    if (style == 6) {
                        // Bottom border (double)
                        BorderPainter.getInstance().drawStyledLine(canvas, p,
                                bounds.left - 1, bounds.bottom - 2, bounds.right, bounds.bottom - 2,
                                color, (short) 1);
                        BorderPainter.getInstance().drawStyledLine(canvas, p,
                                bounds.left - 1, bounds.bottom, bounds.right, bounds.bottom,
                                color, (short) 1);
                    } else {
                        BorderPainter.getInstance().drawStyledLine(canvas, p,
                                bounds.left - 1, bounds.bottom, bounds.right, bounds.bottom,
                                color, style);
                    }
                }
            }

            // left
            if (mergedRegion.bCd() == cellColumnIndex) {
                style = 0;
                if (defaultCellStyle != null) {
                    style = ao.s(defaultCellStyle);
                }
                if (style == 0 && defaultRowStyle != null) {
                    style = ao.s(defaultRowStyle);
                }
                if (style != 0) {
                    color = i.a(workbook.getColor(
                            ao.w(styleForBorders)));
                    if (style == 6) {
                        // Left (double)
                        BorderPainter.getInstance().drawStyledLine(canvas, p,
                                bounds.left + 1, bounds.top - 1, bounds.left + 1, bounds.bottom,
                                color, (short) 1);
                        BorderPainter.getInstance().drawStyledLine(canvas, p,
                                bounds.left - 1, bounds.top - 1, bounds.left - 1, bounds.bottom,
                                color, (short) 1);
                    } else {
                        BorderPainter.getInstance().drawStyledLine(canvas, p,
                                bounds.left - 1, bounds.top - 1, bounds.left - 1, bounds.bottom,
                                color, style);
                    }
                }
            }

            // right
            if (mergedRegion.bCe() == cellColumnIndex) {
                style = 0;
                if (defaultCellStyle != null) {
                    style = ao.t(defaultCellStyle);
                }
                if (style == 0 && defaultRowStyle != null) {
                    style = ao.t(defaultRowStyle);
                }
                if (style != 0) {
                    color = i.a(workbook.getColor(
                            ao.x(styleForBorders)));
                    if (style == 6) {
                        // Right border (double)
                        BorderPainter.getInstance().drawStyledLine(canvas, p,
                                bounds.right - 2, bounds.top - 1, bounds.right - 2, bounds.bottom + 1,
                                color, (short) 1);
                        BorderPainter.getInstance().drawStyledLine(canvas, p,
                                bounds.right, bounds.top - 1, bounds.right, bounds.bottom + 1,
                                color, (short) 1);
                    } else {
                        BorderPainter.getInstance().drawStyledLine(canvas, p,
                                bounds.right, bounds.top - 1, bounds.right, bounds.bottom + 1,
                                color, style);
                    }
                }
            }

            // draw comment marker
            if (cellRowIndex == mergedRegion.bDa() && cellColumnIndex == mergedRegion.bCe()) {
                HSSFCell mergedCell = table.getCellAt(mergedRegion.bDa(), mergedRegion.bCd());
                if (mergedCell != null) {
                    if (mergedCell.bOU() != null) {
                        p.setColor(Color.BLUE);
                        canvas.drawRect(bounds.right - 5, bounds.top, bounds.right, bounds.top + 5, p);
                    }
                }
            }
        }
    }

    // State flags: while the high bit is clear all borders are drawn, afterwards only those whose bit is set
    // markDrawn should be called after all drawing operations for a cell is finished
    protected void markDrawn() {
        // This sets the sign bit, which makes stateFlags negative; the class reads it only through
        // masks, so the sign has no effect.
        stateFlags |= 0x80000000;
    }

    protected boolean hasPendingBorders() {
        // True before the first markDrawn, or afterwards while any side bit is still set. Example:
        // 0x80000000 alone gives false, and 0x80000010 gives true.
        return (stateFlags & 0x80000000) == 0 || (stateFlags & 0x7fffffff) != 0;
    }

    protected boolean isTopPending() {
        // Each is...Pending method returns true for its side until markDrawn runs; after that, it
        // returns true only while that side's bit is set.
        return (stateFlags & 0x80000000) == 0 || (stateFlags & 0x00000001) != 0;
    }

    /**
     * Side bits: top 0x1, bottom 0x2, left 0x4, right 0x8, diagonal 0x10. Each setter changes only
     * its own bit and leaves the drawn bit and the other sides as they are.
     */
    protected void setTopPending(boolean pending) {
        if (pending)
            stateFlags |= 0x00000001;
        else
            stateFlags &= (~0x00000001);
    }

    protected boolean isBottomPending() {
        return (stateFlags & 0x80000000) == 0 || (stateFlags & 0x00000002) != 0;
    }

    protected void setBottomPending(boolean pending) {
        if (pending)
            stateFlags |= 0x00000002;
        else
            stateFlags &= (~0x00000002);
    }

    protected boolean isLeftPending() {
        return (stateFlags & 0x80000000) == 0 || (stateFlags & 0x00000004) != 0;
    }

    protected void setLeftPending(boolean pending) {
        if (pending)
            stateFlags |= 0x00000004;
        else
            stateFlags &= (~0x00000004);
    }

    protected boolean isRightPending() {
        return (stateFlags & 0x80000000) == 0 || (stateFlags & 0x00000008) != 0;
    }

    protected void setRightPending(boolean pending) {
        if (pending)
            stateFlags |= 0x00000008;
        else
            stateFlags &= (~0x00000008);
    }

    protected boolean isDiagonalPending() {
        return (stateFlags & 0x80000000) == 0 || (stateFlags & 0x00000010) != 0;
    }

    protected void setDiagonalPending(boolean pending) {
        if (pending)
            stateFlags |= 0x00000010;
        else
            stateFlags &= (~0x00000010);
    }


    /**
     * Ignores both arguments and has an empty body; the per-cell state is refreshed through
     * update.
     */
    public void onSheetChanged(at workbook, ScreenMetrics metrics) {
    }

    // Draws a data bar whose length follows the cell's scaled numeric value
    protected void drawDataBar(Canvas canvas, Rect bounds, Paint p) {

        // Any failure, including a null cellStyle or a missing Rect, is swallowed and no bar is
        // drawn.
        try {
            if (cell != null) {
                // Only type 0 leads to drawing; a type-2 cell is first replaced by the type
                // reported by bOW().
                int cellType = cell.bOE();
                // formula cells use the type of their cached result
                if (cellType == 2) {
                    cellType = cell.bOW();
                }
                if (cellType == 0) {

                    double v = cell.bOK();
                    // The raw value from bOK() is passed through cellStyle.ae and then used as a
                    // fraction of the inner width.
                    v = cellStyle.ae(v);
                    int c = cellStyle.bNT();
                    // The Rect returned by bNU() is overwritten in place with the bar's box rather
                    // than copied.
                    Rect rect = cellStyle.bNU();
                    if (rect != null) {
                        rect.left = bounds.left + 2;
                        rect.top = bounds.top + 2;
                        rect.bottom = bounds.bottom - 2 - 2;
                        // Example: bounds 104 pixels wide with v = 0.5 gives a bar from left + 2
                        // to left + 2 + 50, because the inner width is 104 - 4. The cast truncates
                        // toward zero.
                        rect.right = (int) (rect.left + v * (bounds.width() - 2 - 2));
                        // Nothing is drawn when the bar is empty. Example: v <= 0 gives right <=
                        // left, and a cell 6 pixels tall gives top = bottom = bounds.top + 2,
                        // since the bottom inset is 4 pixels.
                        if (rect.left < rect.right && rect.top < rect.bottom) {
                            p.setColor(c);
                            p.setStyle(Paint.Style.FILL);
                            canvas.drawRect(rect, p);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // drawing failures are ignored
        }
    }

}
