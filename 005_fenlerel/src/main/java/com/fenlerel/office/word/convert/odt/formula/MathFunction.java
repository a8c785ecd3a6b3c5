/*
 * Represents a one-argument math function, chosen by exact name from NAMES, and converts it to a
 * FormulaElement. The FormulaContext supplies the constant one parameter and rescales the
 * trigonometric argument.
 */
package com.fenlerel.office.word.convert.odt.formula;

import com.fenlerel.office.word.documentModel.properties.graphics.FormulaElement;
import com.fenlerel.office.word.documentModel.properties.graphics.FormulaParam;

public class MathFunction extends FormulaOperator {

    public static final String[] NAMES = { "abs", "sqrt", "sin", "cos", "tan", "atan" };

    protected int _type;

    protected MathFunction(String function) {
        // Every name in this class takes exactly one argument.
        arity = 1;
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(function)) {
                _type = i;
                return;
            }
        }
        throw new IllegalArgumentException();
    }

    @Override
    public String toString() {
        return NAMES[_type];
    }

    public static boolean matchesPrefix(String prefix) {
        boolean b = false;
        for (String fun : NAMES) {
            // Matches any name that begins with the prefix: "a" matches abs and atan, and "s"
            // matches sqrt and sin. This lets the tokenizer extend a partial name.
            if (fun.startsWith(prefix)) {
                b = true;
                break;
            }
        }
        return b;
    }

    public FormulaElement createElement(FormulaParam param, FormulaContext ctx) {
        FormulaElement ans = null;
        switch (_type) {
            case 0: // abs
                ans = new FormulaElement(3, param, null, null);
                break;
            case 1: // sqrt
                ans = new FormulaElement(13, param, null, null);
                break;
            case 2: // sin
                // Sine and cosine wrap the scaled-down argument in a new FormulaParam of type byte
                // 0, with the one parameter placed first.
                ans = new FormulaElement(9, ctx.oneParam(), new FormulaParam((byte) 0, ctx.scaleDown(param)), null);
                break;
            case 3: // cos
                ans = new FormulaElement(10, ctx.oneParam(), new FormulaParam((byte) 0, ctx.scaleDown(param)), null);
                break;
            case 4: // tan
                // Tangent differs from sine and cosine only in scaling the argument up instead of
                // down.
                ans = new FormulaElement(16, ctx.oneParam(), new FormulaParam((byte) 0, ctx.scaleUp(param)), null);
                break;
            case 5: // atan
                // Arctangent passes the argument unscaled, followed by the one parameter.
                ans = new FormulaElement(8, param, ctx.oneParam(), null);
                break;
        }
        return ans;
    }

}
