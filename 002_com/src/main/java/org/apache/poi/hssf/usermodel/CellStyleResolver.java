/*
 * Works out the effective value of each formatting attribute of an HSSFCellStyle by choosing
 * between the style and the parent style held in its fyf field. The getters are grouped by the
 * flag they test: bNG for the XF index, font name and getStringValue, bNH for the font index, bNJ
 * for hidden and locked, bNL for the four border widths and wrap text, bNP for border colors,
 * fill, diagonal and shrink values, and bNQ for indent, rotation and getIndentGroupValue. Lookup
 * goes at most one level up, because a parent is expected to have no parent of its own. No state
 * is kept between calls, and getFontOf is the only getter that skips the flag test.
 */
package org.apache.poi.hssf.usermodel;

import org.apache.poi.hssf.comment.q;

/**
 * Each getter reads an attribute from the style itself when the style's flag
 * for that attribute group is set, otherwise from its parent style if it has one.
 */
public class CellStyleResolver
{

    /**
     * Example: a style whose bNG() is false and whose fyf points at style P returns P.bNE(); the
     * same style with fyf null returns its own bNE(), so the flag only changes the result when a
     * parent exists.
     */
    public static short getXfIndex(HSSFCellStyle cs)
    {
        short xfindex;

        // When bNG() is true the parent in fyf is ignored, even if one is set.
        if (cs.bNG())
        {
            xfindex = cs.bNE();
        }
        else
        {
            // fyf holds the parent style, or null for a style that stands alone.
            HSSFCellStyle parent = cs.fyf;
            if (parent != null)
            {
                // This check runs only when the JVM has assertions enabled; otherwise a parent
                // that has its own fyf is still read directly, and that further parent is never
                // consulted.
                assert (parent.fyf == null);
                xfindex = parent.bNE();
            }
            else
            {
                xfindex = cs.bNE();
            }
        }
        return xfindex;
    }

    /**
     * Shares the bNG flag with getXfIndex and getStringValue, so one flag moves all three between
     * the style and its parent together.
     */
    public static String getFontName(HSSFCellStyle cs)
    {
        String fontName;

        if (cs.bNG())
        {
            fontName = cs.bNF();
        }
        else
        {
            HSSFCellStyle parent = cs.fyf;
            if (parent != null)
            {
                assert (parent.fyf == null);
                fontName = parent.bNF();
            }
            else
            {
                fontName = cs.bNF();
            }
        }

        return fontName;
    }

    /**
     * The q workbook is passed unchanged to b(...) on whichever style the bNG test picks; nothing
     * else here reads it.
     */
    public static String getStringValue(HSSFCellStyle cs, q workbook)
    {
        String fontName;

        if (cs.bNG())
        {
            fontName = cs.b(workbook);
        }
        else
        {
            HSSFCellStyle parent = cs.fyf;
            if (parent != null)
            {
                assert (parent.fyf == null);
                fontName = parent.b(workbook);
            }
            else
            {
                fontName = cs.b(workbook);
            }
        }
        return fontName;
    }

    /**
     * The font index has its own flag, bNH, so a style can take its font name from itself and its
     * font index from the parent, or the other way round.
     */
    public static short getFontIndex(HSSFCellStyle cs)
    {
        short fontIndex;

        if (cs.bNH())
        {
            fontIndex = cs.bCb();
        }
        else
        {
            HSSFCellStyle parent = cs.fyf;
            if (parent != null)
            {
                assert (parent.fyf == null);
                fontIndex = parent.bCb();
            }
            else
            {
                fontIndex = cs.bCb();
            }
        }

        return fontIndex;
    }

    /**
     * Delegates straight to cs.getFont with no flag test and no parent lookup, so any parent
     * handling is left to HSSFCellStyle.
     */
    public static HSSFFont getFontOf(HSSFCellStyle cs, HSSFWorkbook workbook)
    {
        return cs.getFont(workbook);
    }

    /**
     * Example: with bNJ() false and a parent whose bCg() is true, the result is true even when the
     * style's own bCg() is false.
     */
    public static boolean isHidden(HSSFCellStyle cs)
    {
        boolean hidden;

        if (cs.bNJ())
        {
            hidden = cs.bCg();
        }
        else
        {
            HSSFCellStyle parent = cs.fyf;
            if (parent != null)
            {
                assert (parent.fyf == null);
                hidden = parent.bCg();
            }
            else
            {
                hidden = cs.bCg();
            }
        }
        return hidden;
    }

    /**
     * Uses the same bNJ test as isHidden, so both protection values always come from the same
     * style.
     */
    public static boolean isLocked(HSSFCellStyle cs)
    {
        boolean locked;

        if (cs.bNJ())
        {
            locked = cs.bNI();
        }
        else
        {
            HSSFCellStyle parent = cs.fyf;
            if (parent != null)
            {
                assert (parent.fyf == null);
                locked = parent.bNI();
            }
            else
            {
                locked = cs.bNI();
            }
        }
        return locked;
    }


    /**
     * The four border widths and wrap text all follow bNL, so that flag moves all five between the
     * style and its parent at once.
     */
    public static short getLeftBorder(HSSFCellStyle cs)
    {
        short leftBorder;

        if (cs.bNL())
        {
            leftBorder = cs.bDw();
        }
        else
        {
            HSSFCellStyle parent = cs.fyf;
            if (parent != null)
            {
                assert (parent.fyf == null);
                leftBorder = parent.bDw();
            }
            else
            {
                leftBorder = cs.bDw();
            }
        }

        return leftBorder;
    }

    /**
     * Returns the boolean from JT, chosen by the bNL test shared with the border widths rather
     * than by a flag of its own.
     */
    public static boolean isWrapText(HSSFCellStyle cs)
    {
        boolean wrapText;

        if (cs.bNL())
        {
            wrapText = cs.JT();
        }
        else
        {
            HSSFCellStyle parent = cs.fyf;
            if (parent != null)
            {
                assert (parent.fyf == null);
                wrapText = parent.JT();
            }
            else
            {
                wrapText = cs.JT();
            }
        }

        return wrapText;
    }


    public static short getRightBorder(HSSFCellStyle cs)
    {
        short rightBorder;

        if (cs.bNL())
        {
            rightBorder = cs.bDx();
        }
        else
        {
            HSSFCellStyle parent = cs.fyf;
            if (parent != null)
            {
                assert (parent.fyf == null);
                rightBorder = parent.bDx();
            }
            else
            {
                rightBorder = cs.bDx();
            }
        }

        return rightBorder;
    }

    public static short getTopBorder(HSSFCellStyle cs)
    {
        short topBorder;

        if (cs.bNL())
        {
            topBorder = cs.bDz();
        }
        else
        {
            HSSFCellStyle parent = cs.fyf;
            if (parent != null)
            {
                assert (parent.fyf == null);
                topBorder = parent.bDz();
            }
            else
            {
                topBorder = cs.bDz();
            }
        }
        return topBorder;
    }

    public static short getBottomBorder(HSSFCellStyle cs)
    {
        short bottomBorder;

        if (cs.bNL())
        {
            bottomBorder = cs.bNK();
        }
        else
        {
            HSSFCellStyle parent = cs.fyf;
            if (parent != null)
            {
                assert (parent.fyf == null);
                bottomBorder = parent.bNK();
            }
            else
            {
                bottomBorder = cs.bNK();
            }
        }
        return bottomBorder;
    }

    /**
     * When bNP is clear, bDM is read through the fyc field, of the parent or of the style itself
     * when there is no parent, rather than called on the style object as it is when the flag is
     * set.
     */
    public static short getLeftBorderColor(HSSFCellStyle cs)
    {
        short leftBorderColor;
        if (cs.bNP())
        {
            leftBorderColor = cs.bDM();
        }
        else
        {
            HSSFCellStyle parent = cs.fyf;
            if (parent != null)
            {
                assert (parent.fyf == null);
                leftBorderColor = parent.fyc.bDM();
            }
            else
            {
                leftBorderColor = cs.fyc.bDM();
            }
        }
        return leftBorderColor;
    }

    /**
     * Takes the same route as getLeftBorderColor with bDN: called on the style directly when bNP
     * is set, and reached through fyc otherwise.
     */
    public static short getRightBorderColor(HSSFCellStyle cs)
    {
        short rightBorderColor;
        if (cs.bNP())
        {
            rightBorderColor = cs.bDN();
        }
        else
        {
            HSSFCellStyle parent = cs.fyf;
            if (parent != null)
            {
                assert (parent.fyf == null);
                rightBorderColor = parent.fyc.bDN();
            }
            else
            {
                rightBorderColor = cs.fyc.bDN();
            }
        }
        return rightBorderColor;
    }

    /**
     * Top and bottom border colors, unlike left and right, call the accessor directly on the
     * chosen style on every path, with no fyc step.
     */
    public static short getTopBorderColor(HSSFCellStyle cs)
    {
        short topBorderColor;
        if (cs.bNP())
        {
            topBorderColor = cs.bDO();
        }
        else
        {
            HSSFCellStyle parent = cs.fyf;
            if (parent != null)
            {
                assert (parent.fyf == null);
                topBorderColor = parent.bDO();
            }
            else
            {
                topBorderColor = cs.bDO();
            }
        }
        return topBorderColor;
    }

    public static short getBottomBorderColor(HSSFCellStyle cs)
    {
        short bottomBorderColor;
        if (cs.bNP())
        {
            bottomBorderColor = cs.bDP();
        }
        else
        {
            HSSFCellStyle parent = cs.fyf;
            if (parent != null)
            {
                assert (parent.fyf == null);
                bottomBorderColor = parent.bDP();
            }
            else
            {
                bottomBorderColor = cs.bDP();
            }
        }
        return bottomBorderColor;
    }

    /**
     * bNP governs the largest group, eleven getters: the four border colors, the fill pattern and
     * two fill colors, the three diagonal values and shrink to fit.
     */
    public static short getFillPattern(HSSFCellStyle cs)
    {
        short fillPattern;
        if (cs.bNP())
        {
            fillPattern = cs.bLE();
        }
        else
        {
            HSSFCellStyle parent = cs.fyf;
            if (parent != null)
            {
                assert (parent.fyf == null);
                fillPattern = parent.bLE();
            }
            else
            {
                fillPattern = cs.bLE();
            }
        }

        return fillPattern;
    }

    public static short getFillForeground(HSSFCellStyle cs)
    {
        short fillForeground;
        if (cs.bNP())
        {
            fillForeground = cs.bLF();
        }
        else
        {
            HSSFCellStyle parent = cs.fyf;
            if (parent != null)
            {
                assert (parent.fyf == null);
                fillForeground = parent.bLF();
            }
            else
            {
                fillForeground = cs.bLF();
            }
        }
        return fillForeground;
    }

    public static short getFillBackground(HSSFCellStyle cs)
    {
        short fillBackground;
        if (cs.bNP())
        {
            fillBackground = cs.bLG();
        }
        else
        {
            HSSFCellStyle parent = cs.fyf;
            if (parent != null)
            {
                assert (parent.fyf == null);
                fillBackground = parent.bLG();
            }
            else
            {
                fillBackground = cs.bLG();
            }
        }
        return fillBackground;
    }

    public static short getDiagonalBorder(HSSFCellStyle cs)
    {
        short diagonalBorder;
        if (cs.bNP())
        {
            diagonalBorder = cs.bLH();
        }
        else
        {
            HSSFCellStyle parent = cs.fyf;
            if (parent != null)
            {
                assert (parent.fyf == null);
                diagonalBorder = parent.bLH();
            }
            else
            {
                diagonalBorder = cs.bLH();
            }
        }
        return diagonalBorder;
    }

    public static short getDiagonalBorderColor(HSSFCellStyle cs)
    {
        short diagonalBorderColor;
        if (cs.bNP())
        {
            diagonalBorderColor = cs.bNM();
        }
        else
        {
            HSSFCellStyle parent = cs.fyf;
            if (parent != null)
            {
                assert (parent.fyf == null);
                diagonalBorderColor = parent.bNM();
            }
            else
            {
                diagonalBorderColor = cs.bNM();
            }
        }
        return diagonalBorderColor;
    }

    public static short getDiagonalBorderStyle(HSSFCellStyle cs)
    {
        short diagonalBorderStyle;
        if (cs.bNP())
        {
            diagonalBorderStyle = cs.bNN();
        }
        else
        {
            HSSFCellStyle parent = cs.fyf;
            if (parent != null)
            {
                assert (parent.fyf == null);
                diagonalBorderStyle = parent.bNN();
            }
            else
            {
                diagonalBorderStyle = cs.bNN();
            }
        }
        return diagonalBorderStyle;
    }

    /**
     * The short from bNO is returned as it is, with no conversion to a boolean.
     */
    public static short getShrinkToFit(HSSFCellStyle cs)
    {
        short shrinkToFit;
        if (cs.bNP())
        {
            shrinkToFit = cs.bNO();
        }
        else
        {
            HSSFCellStyle parent = cs.fyf;
            if (parent != null)
            {
                assert (parent.fyf == null);
                shrinkToFit = parent.bNO();
            }
            else
            {
                shrinkToFit = cs.bNO();
            }
        }
        return shrinkToFit;
    }

    /**
     * Indent, rotation angle and getIndentGroupValue share bNQ; with the flag clear and a parent
     * present, all three come from the parent.
     */
    public static short getIndent(HSSFCellStyle cs)
    {
        short indent;
        if (cs.bNQ())
        {
            indent = cs.bLZ();
        }
        else
        {
            HSSFCellStyle parent = cs.fyf;
            if (parent != null)
            {
                assert (parent.fyf == null);
                indent = parent.bLZ();
            }
            else
            {
                indent = cs.bLZ();
            }
        }
        return indent;
    }

    /**
     * The short from bMa is returned unchanged; no range check or conversion is done here.
     */
    public static short getRotationAngle(HSSFCellStyle cs)
    {
        short rotationAngle;
        if (cs.bNQ())
        {
            rotationAngle = cs.bMa();
        }
        else
        {
            HSSFCellStyle parent = cs.fyf;
            if (parent != null)
            {
                assert (parent.fyf == null);
                rotationAngle = parent.bMa();
            }
            else
            {
                rotationAngle = cs.bMa();
            }
        }
        return rotationAngle;
    }

    /**
     * Returns the short from bMb, chosen by the same bNQ test as getIndent.
     */
    public static short getIndentGroupValue(HSSFCellStyle cs)
    {
        short value;
        if (cs.bNQ())
        {
            value = cs.bMb();
        }
        else
        {
            HSSFCellStyle parent = cs.fyf;
            if (parent != null)
            {
                assert (parent.fyf == null);
                value = parent.bMb();
            }
            else
            {
                value = cs.bMb();
            }
        }
        return value;
    }

}
