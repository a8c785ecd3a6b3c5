package com.fenlerel.util;

/**
 * A reusable view of a range of another CharSequence read backwards: index 0 is the last
 * character of the range. A forward search over it searches the range from its end. set() only
 * records the range; the characters are read from the source on each access, so the source must
 * stay unchanged while the view is in use.
 */
public class CharSequenceBuffer implements CharSequence
{
    private CharSequence source = "";
    private int start;
    private int length;

    public void set(CharSequence text, int start, int length)
    {
        if (start < 0 || length < 0 || start + length > text.length())
            throw new IndexOutOfBoundsException();
        this.source = text;
        this.start = start;
        this.length = length;
    }

    @Override
    public int length()
    {
        return length;
    }

    @Override
    public char charAt(int index)
    {
        if (index < 0 || index >= length)
            throw new IndexOutOfBoundsException();
        return source.charAt(start + length - 1 - index);
    }

    @Override
    public CharSequence subSequence(int from, int to)
    {
        if (from < 0 || to > length || from > to)
            throw new IndexOutOfBoundsException();
        return new StringBuilder(to - from).append(this, from, to).toString();
    }

    @Override
    public String toString()
    {
        return new StringBuilder(source.subSequence(start, start + length)).reverse().toString();
    }
}
