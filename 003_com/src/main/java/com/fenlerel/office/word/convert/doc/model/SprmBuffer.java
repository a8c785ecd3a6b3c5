/*
 * Packs operand blocks into the inherited data array and remembers each entry's code and start
 * offset, so they can later be appended to a PositionList. Each entry is a 16-bit little-endian
 * length followed by its bytes, within 512 bytes in total. Callers check canFit before addEntry.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.list.IntArrayList;
import com.fenlerel.util.DynamicByteArray;

import org.apache.poi.util.LittleEndian;

public class SprmBuffer extends SectorBuffer {
    IntArrayList codes;
    int size;
    IntArrayList offsets;

    public SprmBuffer() {
        this.offsets = new IntArrayList();
        this.codes = new IntArrayList();
        this.size = 0;
    }

    public void addEntry(int sprm, DynamicByteArray data) {
        assert canFit(data.getLength());
        int startOffset = this.size;
        LittleEndian.putShort(this.data, this.size, (short) data.getLength());
        this.size += 2;
        System.arraycopy(data.getData(), 0, this.data, this.size, data.getLength());
        this.size += data.getLength();
        this.offsets.add(startOffset);
        this.codes.add(sprm);
    }

    public void appendTo(PositionList dst, int baseOffset) {
        assert this.codes.size() == this.offsets.size();
        for (int i = 0; i < this.offsets.size(); i++) {
            // Offsets are relative to this buffer; baseOffset moves them into the destination, so
            // an entry at 10 with base 1024 is appended at 1034.
            dst.append(this.codes.get(i), this.offsets.get(i) + baseOffset);
        }
    }

    public boolean isEmpty() {
        return this.size == 0;
    }

    public boolean canFit(int dataLength) {
        // The 2-byte length prefix counts too: with 500 bytes used, a 10-byte entry reaches
        // exactly 512 and fits, while an 11-byte one does not.
        return this.size + dataLength + 2 <= 512;
    }

    @Override
    public void reset() {
        // Size, offsets and codes are cleared together so that appendTo never pairs old codes with
        // new data.
        super.reset();
        this.size = 0;
        this.offsets.clear();
        this.codes.clear();
    }
}
