/*
 * Represents a "$n" token, which holds the integer written after the dollar sign. The builder
 * resolves it to a FormulaParam of type 1, and the integer passes unchanged through the context's
 * identityIndex.
 */
package com.fenlerel.office.word.convert.odt.formula;

import com.fenlerel.office.word.documentModel.properties.graphics.FormulaParam;

public class ArgumentReference extends Token
{
    private static final String PREFIX = "$";
    
    protected int _value;
    
    protected ArgumentReference(String str)
    {
        if (str.startsWith(PREFIX))
            _value = Integer.parseInt(str.substring(PREFIX.length()));
        else
            throw new IllegalArgumentException();
    }
    
    public int getValue()
    {
        return _value;
    }
    
    @Override
    public String toString()
    {
        return PREFIX + _value;
    }

    public static boolean isArgumentReference(String str)
    {
        // Every character after the prefix must be a digit. A bare "$" also passes, because the
        // loop then sees no characters.
        if (str.startsWith(PREFIX)) {
            String remainder = str.substring(PREFIX.length());
            for (int i = 0; i < remainder.length(); ++i)
                if (!Character.isDigit(remainder.charAt(i)))
                    return false;
            return true;
        }
        return false;
    }
    
    public FormulaParam resolve(FormulaContext context)
    {
        return new FormulaParam((byte) 1, context.identityIndex(_value));
    }
}
