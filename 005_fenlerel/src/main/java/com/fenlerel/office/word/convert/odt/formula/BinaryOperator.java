/*
 * Represents one of five binary operator symbols, stored as its index in OPERATORS, and turns it
 * into a FormulaElement once both operands exist. The index also sets the precedence used by the
 * postfix conversion. The comma is singled out because it separates function arguments instead of
 * combining operands.
 */
package com.fenlerel.office.word.convert.odt.formula;

import com.fenlerel.office.word.documentModel.properties.graphics.FormulaElement;
import com.fenlerel.office.word.documentModel.properties.graphics.FormulaParam;

public class BinaryOperator extends Token {

    public static final String[] OPERATORS = { "+", "-", "*", "/", "," };

    protected int _type;

    /**
     * Stores the position of op in OPERATORS; any string not listed there throws
     * IllegalArgumentException.
     */
    protected BinaryOperator(String op) {
        for (int i = 0; i < OPERATORS.length; i++) {
            if (OPERATORS[i].equals(op)) {
                _type = i;
                return;
            }
        }
        throw new IllegalArgumentException();
    }

    public int getPriority() {
        // Indices 0 and 1 (+, -) get priority 1; *, / and the comma get 2.
        return (_type < 2) ? 1 : 2;
    }

    @Override
    public String toString() {
        return OPERATORS[_type];
    }

    public FormulaElement createElement(FormulaParam param1, FormulaParam param2, FormulaContext context) {
        // Addition and multiplication put param2 before param1 and the context's zero or one
        // parameter last; subtraction and division put that parameter first. The comma, index 4,
        // has no case and yields null.
        FormulaElement ans = null;
        switch (_type) {
            case 0: // +
                ans = new FormulaElement(0, param2, param1, context.zeroParam());
                break;
            case 1: // -
                ans = new FormulaElement(0, context.zeroParam(), param2, param1);
                break;
            case 2: // *
                ans = new FormulaElement(1, param2, param1, context.oneParam());
                break;
            case 3: // /
                ans = new FormulaElement(1, context.oneParam(), param2, param1);
                break;
        }
        return ans;
    }

    public boolean isComma() {
        return (_type == 4);
    }

    public static boolean isOperator(String s) {
        boolean b = false;
        for (String op : OPERATORS) {
            if (op.equals(s)) {
                b = true;
                break;
            }
        }
        return b;
    }

}
