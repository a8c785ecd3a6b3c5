/*
 * Callbacks to test, set and clear marks for each context, and to signal end of data.
 */
package com.fenlerel.office.word.convert.doc;

public interface PieceHandler
{
    boolean isMarked(int context);

    void setMark(int context);

    void clearMark(int context);

    void onEndOfData() throws EOFStreamException;
}
