/*
 * Holds two ints, the constructor's first and second arguments.
 */
package org.apache.poi.hssf.usermodel;

class h
{
    int fxO;
    int fxP;

    h(int _first, int _second)
    {
        fxO = _first;
        fxP = _second;
    }
}
