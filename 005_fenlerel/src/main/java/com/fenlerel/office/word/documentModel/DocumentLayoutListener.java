/*
 * Notified when a layout pass starts and again when it ends.
 */
package com.fenlerel.office.word.documentModel;

public interface DocumentLayoutListener
{
    void onLayoutStart();

    void onLayoutEnd();
}
