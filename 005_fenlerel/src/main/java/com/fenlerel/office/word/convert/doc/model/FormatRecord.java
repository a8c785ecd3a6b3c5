/*
 * Holds an 8-byte record made of a type short, an int value and an index short. It is either built
 * in memory with type 0x50 and index 0, or read field by field from a PoiDocumentStream, and write
 * emits the same three fields in the same order. On read, a clear 0x40000000 bit marks the record
 * as flagged with the value kept raw. Otherwise the top two bits are cleared and the value is
 * halved; for example, 0x40000010 reads as 8.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import java.io.IOException;

import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

public class FormatRecord {
    short type;
    short index;
    int value;
    boolean flagged;

    public FormatRecord(int value, boolean flagged) {
        type = 0x50;
        index = 0;
        this.value = value;
        this.flagged = false;

        if (this.flagged)
            this.value = 0x40000000 | 2*value;    
    }

    public FormatRecord(PoiDocumentStream stream) throws EOFStreamException {
        type = stream.getShort();
        value = stream.getInt();
        index = stream.getShort();

        if ((value & 0x40000000) == 0) {
            flagged = true;
        }
        else {
            flagged = false;
            value &= 0x3FFFFFFF;
            value /= 2;
        }
    }

    public int getValue()
    {
        return value;
    }

    public boolean isFlagged()
    {
        return flagged;
    }

    /**
     * Matches the bytes written by write: a 2-byte type, a 4-byte value and a 2-byte index.
     */
    public static int getSize()
    {
        return 8;
    }

    /**
     * Compares type, index and flag only, so two records with different values are still equal.
     */
    @Override
    public boolean equals(Object o) {
        FormatRecord other = (FormatRecord)o;
        return type == other.type &&
               index == other.index &&
               flagged == other.flagged;
    }

    public void write(OLEOutputStream2 stream) throws IOException
    {
            stream.writeShort(type);
            stream.writeDword(value);
            stream.writeShort(index);
    }
}
