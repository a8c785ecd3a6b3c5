/*
 * Character sequence whose text can be replaced and copied out in bulk.
 */
package com.fenlerel.office.word.view.render;

import android.text.GetChars;

public interface SettableCharSequence extends GetChars, CharSequence {
    void setText(CharSequence text);
}
