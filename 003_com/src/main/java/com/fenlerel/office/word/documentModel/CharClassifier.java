package com.fenlerel.office.word.documentModel;

/**
 * Classes of the characters of a document's text. The model marks objects and breaks (pictures,
 * note references, comments, page, column and line breaks...) with characters of the private use
 * block U+E000 to U+E0FF.
 */
public class CharClassifier
{
    /**
     * Shown where a text has no characters.
     */
    public static final CharSequence EMPTY_TEXT = "";

    /**
     * Measured in place of a note reference number that is not known yet.
     */
    public static final CharSequence PLACEHOLDER_TEXT = "0";

    /**
     * Script of a character as the language and font size properties key it: 0 for the default
     * (Latin) script, 2 for complex scripts (right to left and Indic), 3 for East Asian scripts.
     */
    public static int getScript(char c)
    {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        if (block == null)
            return 0;
        if (block == Character.UnicodeBlock.HEBREW || block == Character.UnicodeBlock.ARABIC
                || block == Character.UnicodeBlock.SYRIAC || block == Character.UnicodeBlock.THAANA
                || block == Character.UnicodeBlock.DEVANAGARI || block == Character.UnicodeBlock.BENGALI
                || block == Character.UnicodeBlock.TAMIL || block == Character.UnicodeBlock.THAI
                || block == Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_A
                || block == Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_B)
            return 2;
        if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS || block == Character.UnicodeBlock.HIRAGANA
                || block == Character.UnicodeBlock.KATAKANA || block == Character.UnicodeBlock.HANGUL_SYLLABLES
                || block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || block == Character.UnicodeBlock.BOPOMOFO || block == Character.UnicodeBlock.HANGUL_JAMO)
            return 3;
        return 0;
    }

    /**
     * A mark of an object or break in the text, not a printable character.
     */
    public static boolean isSpecialChar(char c)
    {
        return c >= '\uE000' && c <= '\uE0FF';
    }

    /**
     * Characters a word neither contains nor ends at: object marks, soft hyphens and zero width
     * characters.
     */
    public static boolean isIgnorable(char c)
    {
        return isSpecialChar(c) || c == '\u00AD' || (c >= '\u200B' && c <= '\u200F') || c == '\uFEFF';
    }

    /**
     * Characters that end a word: white space and punctuation.
     */
    public static boolean isWordSeparator(char c)
    {
        if (Character.isWhitespace(c) || Character.isSpaceChar(c))
            return true;
        switch (Character.getType(c))
        {
        case Character.CONNECTOR_PUNCTUATION:
        case Character.DASH_PUNCTUATION:
        case Character.START_PUNCTUATION:
        case Character.END_PUNCTUATION:
        case Character.INITIAL_QUOTE_PUNCTUATION:
        case Character.FINAL_QUOTE_PUNCTUATION:
        case Character.OTHER_PUNCTUATION:
        case Character.MATH_SYMBOL:
            return c != '\'' && c != '\u2019';
        }
        return false;
    }

    /**
     * Characters a file may hold as text: no object marks and no control characters other than
     * tab, line feed and carriage return.
     */
    public static boolean isValidChar(char c)
    {
        if (isSpecialChar(c))
            return false;
        return c >= 0x20 || c == '\t' || c == '\n' || c == '\r';
    }
}
