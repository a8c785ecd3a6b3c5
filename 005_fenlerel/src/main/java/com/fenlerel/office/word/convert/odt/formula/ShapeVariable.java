/*
 * Represents a named shape variable such as width or pi, stored as its position in shapeNames. The
 * builder first calls resolveShape, which returns a direct param for some names. For the other
 * names it calls resolveShapeValue, which asks the context for the index of a cached derived
 * element.
 */
package com.fenlerel.office.word.convert.odt.formula;

import com.fenlerel.office.word.documentModel.properties.graphics.FormulaParam;

public class ShapeVariable extends Token
{
    /**
     * Both switches key on these positions, so reordering the array changes what every name
     * resolves to.
     */
    public static final String[] shapeNames = { "pi", "left", "top", "right", "bottom",
            "xstretch", "ystretch", "hasstroke", "hasfill", "width", "height",
            "logwidth", "logheight" };
    
    protected int _type;
    
    protected ShapeVariable(String str)
    {
        boolean f = false;
        for (int i = 0; i < shapeNames.length; ++i) {
            if (shapeNames[i].equals(str)) {
                _type = i;
                f = true;
                break;
            }
        }
        if (!f)
            throw new IllegalArgumentException();
    }
    
    @Override
    public String toString()
    {
        return shapeNames[_type];
    }

    public FormulaParam resolveShape(FormulaContext ctx)
    {
        switch (_type)
        {
        // adj1Param and adj2Param return null when no such adjustment exists. The builder then
        // falls back to resolveShapeValue, which has no case for 5 or 6 and returns -1.
        case 5: return ctx.adj1Param();
        case 6: return ctx.adj2Param();
        case 7: return new FormulaParam((byte) 8, 0);
        case 8: return new FormulaParam((byte) 9, 0);
        case 9: return new FormulaParam((byte) 2, 0);
        case 10: return new FormulaParam((byte) 3, 0);
        }
        return null;
    }

    public int resolveShapeValue(FormulaContext ctx)
    {
        switch (_type)
        {
        case 0: return ctx.piFactor();
        case 1: return ctx.xCenterLessWidth();
        case 2: return ctx.yCenterLessHeight();
        case 3: return ctx.xCenterTimes2();
        case 4: return ctx.yCenterTimes2();
        case 11: return ctx.emuWidth36();
        case 12: return ctx.emuHeight36();
        }
        return -1;
    }

    /**
     * This matches prefixes, unlike the constructor, which needs the exact name: "he" and "l" both
     * return true.
     */
    public static boolean isShapeVariable(String str)
    {
        for (String shape : shapeNames) {
            if (shape.startsWith(str))
                return true;
        }
        return false;
    }
}
