/*
 * Serializable text buffer with character access: single characters, a span copied into a char
 * array, and substrings.
 */
package com.fenlerel.office.word.documentModel;

import java.io.Serializable;

public interface ITextContent extends TextBuffer, Serializable
{
    char charAt(int pos);

    void getChars(int start, int end, char[] dst, int dstStart);
    
    /**
     * Returns length characters from start.
     */
    String getString(int start, int length);
}
