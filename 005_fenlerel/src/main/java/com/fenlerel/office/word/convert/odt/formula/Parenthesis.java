/*
 * Represents an opening or closing parenthesis as index 0 or 1 in PARENTHESES; tokenizing and
 * postfix conversion call isOpen to tell them apart.
 */
package com.fenlerel.office.word.convert.odt.formula;

public class Parenthesis extends Token {

    public static final String OPEN = String.valueOf('(');
    public static final String CLOSE = String.valueOf(')');
    public static final String[] PARENTHESES = { OPEN, CLOSE };

    protected int _type;

    /**
     * Only "(" and ")" are accepted; anything else throws IllegalArgumentException.
     */
    protected Parenthesis(String signature) {
        for (int i = 0; i < PARENTHESES.length; i++) {
            if (PARENTHESES[i].equals(signature)) {
                _type = i;
                return;
            }
        }
        throw new IllegalArgumentException();
    }

    @Override
    public String toString() {
        return PARENTHESES[_type];
    }

    public boolean isOpen() {
        return (_type == 0);
    }

    public static boolean isParenthesis(String s) {
        boolean b = false;
        for (String par : PARENTHESES) {
            // Requires an exact match, unlike the prefix tests used for function names.
            if (par.equals(s)) {
                b = true;
                break;
            }
        }
        return b;
    }

}
