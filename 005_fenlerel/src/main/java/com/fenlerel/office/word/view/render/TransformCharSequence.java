/*
 * Presents another CharSequence with each char passed through CharUtils.mapWingdingsChar, without
 * copying the text. setText swaps the source so one instance can be reused, and a source must be
 * set before any read. subSequence wraps a slice in a new view, while toString and getChars give
 * the mapped chars.
 */
package com.fenlerel.office.word.view.render;

import com.fenlerel.office.CharUtils;
import com.fenlerel.office.util.ArrayUtils;

public class TransformCharSequence implements SettableCharSequence
{
    CharSequence source;

    TransformCharSequence()
    {
    }
    
    TransformCharSequence(CharSequence seq) 
    {
        source = seq;
    }
    
    public void setText(CharSequence seq)
    {
        source = seq;
    }
    
    public char charAt(int index)
    {
        char ch = source.charAt(index);
        ch = CharUtils.mapWingdingsChar(ch);
        return ch;
    }

    public int length()
    {
        return source.length();
    }

    public CharSequence subSequence(int start, int end)
    {
        return new TransformCharSequence(source.subSequence(start, end));
    }
    
    public String toString()
    {
        int len = length();
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
        {
            sb.append(charAt(i));
        }
        return sb.toString();
    }

    public void getChars(int srcBegin, int srcEnd, char[] dst, int dstBegin)
    {
        // Copies the raw range first, then maps it in place, so only dst[dstBegin, dstBegin +
        // srcEnd - srcBegin) is touched.
        ArrayUtils.copyChars(source, dst, dstBegin, srcBegin, srcEnd - srcBegin);
        for (int i = dstBegin, e = dstBegin + srcEnd - srcBegin; i < e; i++)
        {
            dst[i] = CharUtils.mapWingdingsChar(dst[i]);
        }
    }
}
