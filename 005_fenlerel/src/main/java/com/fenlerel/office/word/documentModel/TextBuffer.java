package com.fenlerel.office.word.documentModel;

/**
 * Text that can be measured and appended to; the base of the text stores.
 */
public interface TextBuffer
{
    int getLength();

    void appendText(CharSequence text);
}
