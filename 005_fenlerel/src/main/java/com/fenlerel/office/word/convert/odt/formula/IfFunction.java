/*
 * Represents the three-argument conditional function, recognised only by the exact name "if", and
 * builds its FormulaElement from the three operand parameters.
 */
package com.fenlerel.office.word.convert.odt.formula;

import com.fenlerel.office.word.documentModel.properties.graphics.FormulaElement;
import com.fenlerel.office.word.documentModel.properties.graphics.FormulaParam;

public class IfFunction extends FormulaOperator {

    public static final String[] NAMES = { "if" };

    protected int _type;

    protected IfFunction(String function) {
        arity = 3;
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

    public static boolean matchesPrefix(String s) {
        boolean b = false;
        for (String fun : NAMES) {
            // True when a name starts with s, so "", "i" and "if" all match; the tokenizer relies
            // on this to keep growing a partial name.
            if (fun.startsWith(s)) {
                b = true;
                break;
            }
        }
        return b;
    }

    public FormulaElement createElement(FormulaParam param1, FormulaParam param2, FormulaParam param3) {
        FormulaElement ans = null;
        switch (_type) {
            case 0: // if
                // The parameters go in reverse order, param3 first and param1 last.
                ans = new FormulaElement(6, param3, param2, param1);
                break;
        }
        return ans;
    }

}
