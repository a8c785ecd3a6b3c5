package com.fenlerel.office.word.convert.docx.util;

/**
 * Whole numbers of attribute values.
 */
public class NumberParser
{
    /**
     * The number the text holds, or def when it holds none.
     */
    public static int parseIntOrDefault(String text, int def)
    {
        try
        {
            return Integer.parseInt(text.trim());
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }
}
