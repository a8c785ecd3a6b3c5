/*
 * Represents one of the two-operand named functions min, max and atan2 in a formula tree. The
 * constructor records the position of the name in functionNames. When FormulaBuilder meets this
 * token, it resolves both children and calls apply, which returns the FormulaElement to append for
 * that function.
 */
package com.fenlerel.office.word.convert.odt.formula;

import com.fenlerel.office.word.documentModel.properties.graphics.FormulaElement;
import com.fenlerel.office.word.documentModel.properties.graphics.FormulaParam;

public class BinaryFunction extends FormulaOperator
{
    /**
     * The position in this array becomes _type, and apply's switch keys on it, so reordering the
     * names changes which element kind each function emits.
     */
    public static final String[] functionNames = { "min", "max", "atan2" };
    
    protected int _type;
    
    protected BinaryFunction(String str)
    {
        arity = 2;
        for (int i = 0; i < functionNames.length; ++i)
            if (functionNames[i].equals(str)) {
                _type = i;
                return;
            }
        throw new IllegalArgumentException();
    }
    
    @Override
    public String toString()
    {
        return functionNames[_type];
    }

    public FormulaElement apply(FormulaParam p1, FormulaParam p2, FormulaContext ctx)
    {
        FormulaElement result = null;
        switch (_type)
        {
        // min and max pass their operands to the element in swapped order, second child first.
        case 0: result = new FormulaElement(4, p2, p1, null); break;
        case 1: result = new FormulaElement(5, p2, p1, null); break;
        // atan2 calls atan22 with its operands swapped, and atan22 swaps them again when it builds
        // its element of kind 8, so that element gets (p1, p2). The result wraps the index of the
        // scaled value in a new element of kind 17.
        case 2: result = new FormulaElement(17, new FormulaParam((byte) 0, ctx.atan22(p2, p1)), null, null); break;
        }
        return result;
    }
    
    /**
     * This is true when str starts any function name, so "ma", "at" and the empty string are all
     * true.
     */
    public static boolean isOperatorPrefix(String str)
    {
        boolean f = false;
        for (String name : functionNames)
        {
            if (name.startsWith(str))
            {
                f = true;
                break;
            }
        }
        return f;
    }
}
