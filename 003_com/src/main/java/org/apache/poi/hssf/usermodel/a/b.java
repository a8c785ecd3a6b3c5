/*
 * Sets one border side of a range's edge cells to a line style or a colour. Each public method
 * passes `apply` a side and whether the value is a colour. `apply` then walks the edge's rows and
 * columns. For each distinct old style index it meets, it builds a record with only that border
 * changed. It then reuses an equal workbook style or adds one, and points the cell at that style's
 * index.
 */
package org.apache.poi.hssf.usermodel.a;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.record.ExtendedFormatRecord;
import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.f;
import org.apache.poi.hssf.usermodel.g;

/**
 * Sets one border side of the cells along an edge of a range: the line style (a, c, g, e for
 * left, right, top, bottom) or the colour (b, d, h, f). Only cells that exist are changed; each
 * cell keeps the rest of its style.
 */
public class b
{
    private static final int LEFT = 0;
    private static final int RIGHT = 1;
    private static final int TOP = 2;
    private static final int BOTTOM = 3;

    public static void a(short style, org.apache.poi.hssf.b.b range, aj sheet, an book)
    {
        apply(LEFT, false, style, range, sheet, book);
    }

    public static void b(short color, org.apache.poi.hssf.b.b range, aj sheet, an book)
    {
        apply(LEFT, true, color, range, sheet, book);
    }

    public static void c(short style, org.apache.poi.hssf.b.b range, aj sheet, an book)
    {
        apply(RIGHT, false, style, range, sheet, book);
    }

    public static void d(short color, org.apache.poi.hssf.b.b range, aj sheet, an book)
    {
        apply(RIGHT, true, color, range, sheet, book);
    }

    public static void e(short style, org.apache.poi.hssf.b.b range, aj sheet, an book)
    {
        apply(BOTTOM, false, style, range, sheet, book);
    }

    public static void f(short color, org.apache.poi.hssf.b.b range, aj sheet, an book)
    {
        apply(BOTTOM, true, color, range, sheet, book);
    }

    public static void g(short style, org.apache.poi.hssf.b.b range, aj sheet, an book)
    {
        apply(TOP, false, style, range, sheet, book);
    }

    public static void h(short color, org.apache.poi.hssf.b.b range, aj sheet, an book)
    {
        apply(TOP, true, color, range, sheet, book);
    }

    private static void apply(int side, boolean color, short value, org.apache.poi.hssf.b.b range, aj sheet, an book)
    {
        int firstRow = range.aXz();
        // Capping at the sheet's last row keeps the scan from looping over rows that cannot exist;
        // for example, a range ending at row 500 on a sheet whose last row is 20 stops at 20.
        int lastRow = Math.min(range.aXA(), sheet.getLastRowNum());
        int firstCol = range.aWD();
        int lastCol = range.aWE();
        // TOP keeps only the first row, and no row at all when that row lies past the sheet's last
        // row. BOTTOM takes the range's own last row, uncapped. LEFT and RIGHT keep every row.
        if (side == TOP)
            lastRow = Math.min(lastRow, firstRow);
        else if (side == BOTTOM)
            firstRow = lastRow = range.aXA();
        // One new style for each style the edge cells had.
        Map<Short, g> changed = new HashMap<Short, g>();
        for (int r = firstRow; r <= lastRow; r++)
        {
            af row = sheet.FJ(r);
            if (row == null)
                continue;
            // Columns: with range columns 2..5, LEFT scans 2..2, RIGHT scans 5..5, and TOP or
            // BOTTOM scan 2..5.
            int c0 = side == RIGHT ? lastCol : firstCol;
            int c1 = side == LEFT ? firstCol : lastCol;
            for (int c = c0; c <= c1; c++)
            {
                f cell = row.FF(c);
                if (cell == null)
                    continue;
                // Keying by the old style index lets all cells that shared a style share the new
                // one, so the workbook gains at most one style per distinct original.
                Short old = Short.valueOf(cell.bit());
                g style = changed.get(old);
                if (style == null)
                {
                    ExtendedFormatRecord xf = new ExtendedFormatRecord();
                    // The record starts from the cell's current style so that only the chosen
                    // border differs.
                    xf.e(cell.bis().biQ());
                    set(xf, side, color, value);
                    xf.ga(true);
                    style = find(book, xf);
                    changed.put(old, style);
                }
                cell.dk(style.bcU());
            }
        }
    }

    private static void set(ExtendedFormatRecord xf, int side, boolean color, short value)
    {
        switch (side)
        {
        case LEFT:
            if (color) xf.bD(value); else xf.by(value);
            break;
        case RIGHT:
            if (color) xf.bE(value); else xf.bz(value);
            break;
        case TOP:
            if (color) xf.bH(value); else xf.bA(value);
            break;
        // Only BOTTOM reaches this branch.
        default:
            if (color) xf.bI(value); else xf.bB(value);
            break;
        }
    }

    /** The workbook's style with this record, added when there is none. */
    private static g find(an book, ExtendedFormatRecord xf)
    {
        org.apache.poi.hssf.a.p workbook = book.bmp();
        int n = workbook.getNumExFormats();
        // The first workbook record equal to the new one is reused by index. Only when none
        // matches does `book.g` add the record as a new style.
        for (short i = 0; i < n; i++)
        {
            if (workbook.BK(i).equals(xf))
                return book.dM(i);
        }
        return book.g(xf);
    }
}
