/*
 * Wraps a CharSequence and passes every character read through CharUtils.decode, leaving the
 * wrapped text itself unchanged. The length matches the wrapped text, subSequence wraps the slice
 * again, and toString decodes character by character. getChars copies the raw characters, then
 * decodes them in place in dst.
 */
package com.fenlerel.office.word.view.render;

import com.fenlerel.office.CharUtils;
import com.fenlerel.office.util.ArrayUtils;

public class DecodedCharSequence implements SettableCharSequence {
    /**
     * Null until the constructor or setText supplies it; every read needs it set.
     */
    CharSequence text;

    DecodedCharSequence() { }

    DecodedCharSequence(CharSequence text_) {
        text = text_;
    }

    @Override
    public void setText(CharSequence text_)
    {
        text = text_;
    }

    @Override
    public char charAt(int index) {
        return CharUtils.decode(text.charAt(index));
    }

    @Override
    public int length() {
        return text.length();
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return new DecodedCharSequence(text.subSequence(start, end));
    }

    public String toString() {
        final int len=length();

        StringBuilder result = new StringBuilder(len);

        for (int i = 0; i < len; i++)
            result.append( charAt(i));

        return result.toString();
    }

    @Override
    public void getChars(int start, int end, char dst[], int dstStart) {
        ArrayUtils.copyChars(text, dst, dstStart, start, end - start);
        for (int j = dstStart, jEnd = j + end - start; j < jEnd; j++) {
            dst[j] = CharUtils.decode(dst[j]);
        }
    }
}
