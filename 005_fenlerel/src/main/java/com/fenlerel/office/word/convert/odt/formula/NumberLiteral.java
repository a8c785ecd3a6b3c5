/*
 * Represents a numeric literal parsed as a double. It converts to a type-17 FormulaParam by
 * truncation. The static checks scan the text for digits, at most one '.', at most one exponent
 * letter, and signs only at the start or right after the exponent.
 */
package com.fenlerel.office.word.convert.odt.formula;

import com.fenlerel.office.word.documentModel.properties.graphics.FormulaParam;

public class NumberLiteral extends Token
{
    protected Double value;
    
    protected NumberLiteral(String str)
    {
        value = Double.parseDouble(str);
    }
    
    public static boolean isNumber(String str)
    {
        return matchesNumber(str, true);
    }
    
    /**
     * intValue truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
     */
    public FormulaParam toFormulaParam()
    {
        return new FormulaParam((byte) 17, value.intValue());
    }
    
    public int getIntValue()
    {
        return value.intValue();
    }
    
    @Override
    public String toString()
    {
        return "N: " + value.toString();
    }
    
    public static boolean isNumberStrict(String str)
    {
        return matchesNumber(str, false);
    }

    /**
     * f is the result for text that stops right after '.', 'e' or a sign, so isNumber accepts such
     * prefixes and isNumberStrict rejects them. Example "1e-": the '1' sets sign to 0, the 'e'
     * sets sign back to 1, and the final '-' returns f. "--1" fails at the second '-' because sign
     * is 0 by then. "1.2.3" fails at the second '.'.
     */
    private static boolean matchesNumber(String str, boolean f)
    {
        int N = str.length();
        if (N == 0)
            f = false;
        else {
            // sign != 0 while a leading '+' or '-' may follow
            int sign = 1;
            int hasEpsilon = 0;
            int fraction = 0;
            for (int i = 0; i < N; ++i) {
                char c = str.charAt(i);
                if ('0' <= c && '9' >= c)
                    sign = 0;
                else if (fraction == 0 && c == '.') {
                    // a number that is cut off at the end gives the caller's default
                    if (i == N-1)
                        return f;
                    fraction = 1;
                    sign = 0;
                }
                else if (hasEpsilon == 0 && (c == 'e' || c == 'E')) {
                    if (i == N-1)
                        return f;
                    hasEpsilon = 1;
                    sign = 1;
                }
                else if (sign == 0 || (c != '+' && c != '-')) {
                    f = false;
                    return f;
                }
                else {
                    if (i == N-1)
                        return f;
                    sign = 0;
                }
            }
            f = true;
        }
        return f;
    }
}
