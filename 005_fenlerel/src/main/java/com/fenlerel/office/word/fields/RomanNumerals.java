package com.fenlerel.office.word.fields;

/**
 * Static class for managing Roman Numerals
 */
public class RomanNumerals
{
    /**
     * Class to hold symbol and value
     */
    static class RomanSymbol
    {
        /**
         * holds the display text
         */
        protected String _text;
        /**
         * the integer value
         */
        protected int numericValue;

        /**
         * Constructor
         * @param text the display text
         * @param val the integer value
         */
        public RomanSymbol(String text, int val)
        {
            _text = text;
            numericValue = val;
        }

        /**
         * Returns the integer
         */
        public int value() { return numericValue; }
        /**
         * Returns the display text
         */
        public String getText() { return _text; }
    }

    /**
     * Table of roman numbers.  Sorted highest to lowest for arabic to roman conversion
     */
    private static RomanSymbol ROMAN_TABLE[] = new RomanSymbol[] {
        new RomanSymbol("m", 1000),
        new RomanSymbol("cm", 900),
        new RomanSymbol("d", 500),
        new RomanSymbol("cd", 400),
        new RomanSymbol("c", 100),
        new RomanSymbol("xc", 90),
        new RomanSymbol("l", 50),
        new RomanSymbol("xl", 40),
        new RomanSymbol("x", 10),
        new RomanSymbol("ix", 9),
        new RomanSymbol("v", 5),
        new RomanSymbol("iv", 4),
        new RomanSymbol("i", 1)
    };

    /**
     * Converts an arabic number to a Roman Numeral
     * @param n integer value
     * @return the Roman Numeral
     */
    public static String toRoman(int n)
    {
        // Greedy subtraction from the highest symbol down, producing lowercase text. For example,
        // 1994 takes m, cm, xc, iv and gives "mcmxciv". Zero or a negative n gives an empty
        // string.
        int i, l;
        StringBuffer sb = new StringBuffer("");

        for (i = 0, l = ROMAN_TABLE.length; i < l; i++)
        {
            // while we can use the current symbol
            while (n >= ROMAN_TABLE[i].value())
            {
                sb.append(ROMAN_TABLE[i].getText());
                n -= ROMAN_TABLE[i].value();
            }
        }
        return sb.toString();
    }
}
