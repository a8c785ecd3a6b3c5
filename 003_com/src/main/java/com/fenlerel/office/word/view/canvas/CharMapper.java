package com.fenlerel.office.word.view.canvas;

import android.text.GetChars;

/**
 * Text of a symbol font read through a character mapping: setSource gives the text, and the
 * characters come back mapped. toString returns the mapped text.
 */
interface CharMapper extends GetChars
{
    void setSource(CharSequence source);
}
