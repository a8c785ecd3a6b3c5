/*
 * Holds 16-bit values next to the indices inherited from CountedRecord and writes them after the
 * base record. One constructor presizes the array for a count that add then fills in order. The
 * other reads getLength() shorts from a PoiDocumentStream.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.EOFStreamException;
import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.IOException;
import java.util.Arrays;

public class ShortArrayRecord extends CountedRecord {
    short[] values;

    public ShortArrayRecord(int count) {
        this.values = new short[count];
    }

    public ShortArrayRecord(PoiDocumentStream stream, int size) throws EOFStreamException {
        super(stream, size);
        int length = getLength();
        // The array starts at no more than 1024 entries and doubles when full, capped at length.
        // For example, length 3000 grows 1024 to 2048 to 3000, so a large declared length is not
        // allocated before the data is read.
        this.values = new short[Math.min(length, 1024)];
        for (int i = 0; i < length; i++) {
            if (i == this.values.length) {
                this.values = Arrays.copyOf(this.values, (int) Math.min((long) length, 2L * this.values.length));
            }
            this.values[i] = stream.getShort();
        }
    }

    public void add(int index, short sCP) {
        // The value goes into the slot matching the new index count, keeping values and indices
        // paired. The assert needs the array from the count constructor to be large enough.
        this.indices.add(index);
        assert this.indices.size() <= this.values.length;
        this.values[this.indices.size() - 1] = sCP;
    }

    @Override
    public int write(OLEOutputStream2 writer) throws IOException {
        int base = super.write(writer);
        for (int i = 0; i < this.values.length; i++) {
            writer.writeShort(this.values[i]);
        }
        // Returns the bytes written: the base size plus two per value, e.g. 5 values add 10.
        return (this.values.length * getDataSize()) + base;
    }

    @Override
    public int getDataSize() {
        return 2;
    }

    public void addIndex(int i) {
        this.indices.add(i);
    }
}
