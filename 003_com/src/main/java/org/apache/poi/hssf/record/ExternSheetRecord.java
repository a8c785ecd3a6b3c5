/*
 * Keeps the entries as a list of three-int arrays, book index then first and last sheet, read from
 * a count-prefixed body or added through addRef, and writes them back in list order. An entry's
 * position in the list is its ref index, which the lookups take and addRef returns;
 * adjustSheetIndexes rewrites sheet numbers in place.
 */
package org.apache.poi.hssf.record;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.util.LittleEndian;

/**
 * EXTERNSHEET (0x17): the sheet references that 3D references and names use. Each entry names a
 * SUPBOOK record and a first and last sheet in that book.
 */
public final class ExternSheetRecord extends Record {

    public static final short sid = 0x17;

    private final List<int[]> refs = new ArrayList<int[]>();

    public ExternSheetRecord() {
    }

    public ExternSheetRecord(RecordInputStream in) {
        int count = in.readUShort();
        // count is unsigned, so 0 gives an empty list and up to 65535 six-byte entries are read.
        for (int i = 0; i < count; i++)
            refs.add(new int[] { in.readUShort(), in.readShort(), in.readShort() });
    }

    public int getNumOfRefs() {
        return refs.size();
    }

    /** Adds an entry; returns its index. */
    public int addRef(int extBookIndex, int firstSheetIndex, int lastSheetIndex) {
        refs.add(new int[] { extBookIndex, firstSheetIndex, lastSheetIndex });
        return refs.size() - 1;
    }

    /** The index of the entry, or -1. */
    public int getRefIxForSheet(int extBookIndex, int sheetIndex) {
        for (int i = 0; i < refs.size(); i++) {
            int[] r = refs.get(i);
            // Only an entry covering exactly that one sheet matches, and the first match wins.
            if (r[0] == extBookIndex && r[1] == sheetIndex && r[2] == sheetIndex)
                return i;
        }
        return -1;
    }

    public int getExtbookIndexFromRefIndex(int refIndex) {
        return refs.get(refIndex)[0];
    }

    public int getFirstSheetIndexFromRefIndex(int refIndex) {
        return refs.get(refIndex)[1];
    }

    /** Keeps the entries pointing at the same sheets after a sheet moved or was removed. */
    public void adjustSheetIndexes(int removedOrMovedFrom, int movedTo) {
        for (int[] r : refs) {
            for (int k = 1; k <= 2; k++) {
                int s = r[k];
                // A negative movedTo means removal: later sheets shift down by one, so removing 2
                // turns 3 into 2.
                if (movedTo < 0) {
                    if (s > removedOrMovedFrom)
                        r[k] = s - 1;
                } else if (s == removedOrMovedFrom) {
                    r[k] = movedTo;
                } else if (removedOrMovedFrom < movedTo && s > removedOrMovedFrom && s <= movedTo) {
                    r[k] = s - 1;
                } else if (removedOrMovedFrom > movedTo && s >= movedTo && s < removedOrMovedFrom) {
                    r[k] = s + 1;
                }
            }
        }
    }

    @Override
    public int serialize(int offset, byte[] data) {
        int size = getRecordSize();
        LittleEndian.putShort(data, offset, sid);
        LittleEndian.putShort(data, offset + 2, (short) (size - 4));
        LittleEndian.putUShort(data, offset + 4, refs.size());
        int pos = offset + 6;
        for (int[] r : refs) {
            LittleEndian.putUShort(data, pos, r[0]);
            LittleEndian.putShort(data, pos + 2, (short) r[1]);
            LittleEndian.putShort(data, pos + 4, (short) r[2]);
            pos += 6;
        }
        return size;
    }

    @Override
    public int getRecordSize() {
        // Header 4, count 2, then 6 per entry: two entries give 18 bytes and a length field of 14.
        return 6 + refs.size() * 6;
    }

    @Override
    public short getSid() {
        return sid;
    }
}
