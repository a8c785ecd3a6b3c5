/*
 * Holds one fixed 12-byte position record: kind (2 bytes), content position (4), subKind (2) and
 * link (4). It can be built from a content position with fixed defaults, read from a stream, or
 * written back, and getSize gives the count that write returns.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import java.io.IOException;

import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

public class PositionEntry
{
    short kind;
    int cp;     // content position
    short subKind;
    int link;

    public PositionEntry(int contentPosition)
    {
        cp = contentPosition;
        kind = 11;
        subKind = 5;
        link = -1;
    }

    /**
     * Reads the fields in the same order and widths that write emits them, so a record survives a
     * read and write unchanged.
     */
    public PositionEntry(PoiDocumentStream data) throws EOFStreamException
    {
        kind = data.getShort();
        cp = data.getInt();
        subKind = data.getShort();
        link = data.getInt();
    }

    public int write(OLEOutputStream2 out) throws IOException
    {
        out.writeShort(kind);
        out.writeDword(cp);
        out.writeShort(subKind);
        out.writeDword(link);

        return getSize();
    }

    public static int getSize()
    {
        return 12;
    }

    public int getCp()
    {
        return cp;
    }
}
