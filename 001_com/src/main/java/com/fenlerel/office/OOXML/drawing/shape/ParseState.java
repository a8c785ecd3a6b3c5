/*
 * Holds a start and an end index, each -1 until assigned, plus a flag and a name.
 */
package com.fenlerel.office.OOXML.drawing.shape;

public class ParseState {

    public int      start = -1;
    public int      end = -1;
    public boolean  flag;
    public String   name;
}
