/*
 * Represents a "?name" token that refers to another formula by name. The constructor strips the
 * prefix and rejects any character that is not a letter or digit. resolve turns the name into a
 * type-0 param carrying the context's index for it.
 */
package com.fenlerel.office.word.convert.odt.formula;

import com.fenlerel.office.word.documentModel.properties.graphics.FormulaParam;

public class NamedReference extends Token
{
    private static final String PREFIX = "?";
    
    protected String _value = null;
    
    protected NamedReference(String str)
    {
        if (str.startsWith(PREFIX))
            _value = str.substring(PREFIX.length());
        else
            throw new IllegalArgumentException();
        
        // Character.isLetterOrDigit accepts any Unicode letter or digit. A bare "?" gives an empty
        // name, which passes this check.
        for (int i = 0; i < _value.length(); ++i)
            if (!Character.isLetterOrDigit(_value.charAt(i)))
                throw new IllegalArgumentException();
    }
    
    public String getValue() { return _value; }
    
    @Override
    public String toString()
    {
        return PREFIX.concat(_value);
    }

    public static boolean isNamedReference(String str)
    {
        if (str.startsWith(PREFIX)) {
            String remainder = str.substring(PREFIX.length());
            for (int i = 0; i < remainder.length(); ++i)
                if (!Character.isLetterOrDigit(remainder.charAt(i)))
                    return false;
            return true;
        }
        return false;
    }
    
    /**
     * For a name the context does not know, the param carries -1, so resolve this only after the
     * name has been defined.
     */
    public FormulaParam resolve(FormulaContext context)
    {
        return new FormulaParam((byte) 0, context.indexOfName(_value));
    }
}
