/*
 * Receives range start and end events by type code and a finish signal, and answers flag queries
 * by file offset.
 */
package com.fenlerel.office.word.convert.doc;

public interface DocCallback {

    public void onRangeStart(int typeCode);
    public void onRangeEnd(int typeCode);
    public void onFinish();

    public boolean isFlagSet(int fileOffset);
}
