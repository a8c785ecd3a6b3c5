package com.fenlerel.util;

/**
 * A reusable CharSequence that reads through to the text last set on it.
 */
public class TextHolder implements CharSequence
{
    private CharSequence text = "";

    public void set(CharSequence text)
    {
        this.text = text;
    }

    @Override
    public int length()
    {
        return text.length();
    }

    @Override
    public char charAt(int index)
    {
        return text.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end)
    {
        return text.subSequence(start, end);
    }

    @Override
    public String toString()
    {
        return text.toString();
    }
}
