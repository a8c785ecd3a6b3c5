/*
 * Holds a named span given by a start and an end position.
 */
package com.fenlerel.office.word.convert.doc.model;

public class NamedRange
{
    public int start;
    public int end;
    public String name;
}
