package com.fenlerel.office.word.convert.rtf;

/**
 * One tab stop being read: alignment and leader arrive before the position that commits it.
 */
class TabStop
{
    // A tab without tqr, tqc, tqdec or tb is left aligned (1).
    int _alignment = 1;
    int _position;
    int _leader;
}
