package com.fenlerel.office.word.view.canvas;

import com.fenlerel.office.util.TextUtils2;

/**
 * Shows text of the Symbol font with the Unicode characters that look like its glyphs, since the
 * font itself is not on the device.
 */
class SymbolMapper implements CharMapper
{
    private CharSequence sourceText;

    SymbolMapper()
    {
    }

    SymbolMapper(CharSequence text)
    {
        sourceText = text;
    }

    public void setSource(CharSequence source)
    {
        sourceText = source;
    }

    private static char map(char c)
    {
        // The font keeps its glyphs at U+F020..U+F0FF; text may hold them there or as Latin-1.
        return com.fenlerel.office.CharMapper.mapForFont(com.fenlerel.office.CharMapper.toFontChar(com.fenlerel.office.CharMapper.toFallbackChar(c)), "Symbol");
    }

    public char charAt(int index)
    {
        return map(sourceText.charAt(index));
    }

    public void getChars(int sourceBegin, int sourceEnd, char[] destination, int destinationBegin)
    {
        TextUtils2.getChars(sourceText, destination, destinationBegin, sourceBegin, sourceEnd - sourceBegin);
        for (int i = destinationBegin, e = destinationBegin + sourceEnd - sourceBegin; i < e; i++)
            destination[i] = map(destination[i]);
    }

    public int length()
    {
        return sourceText.length();
    }

    public CharSequence subSequence(int start, int end)
    {
        return new SymbolMapper(sourceText.subSequence(start, end));
    }

    @Override
    public String toString()
    {
        char[] chars = new char[length()];
        getChars(0, chars.length, chars, 0);
        return new String(chars);
    }
}
