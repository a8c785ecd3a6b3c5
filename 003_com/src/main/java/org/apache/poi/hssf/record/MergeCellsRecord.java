/*
 * Writes a window of a shared array of ranges as one record, so several records can cover one
 * large array. startIndex and numberOfRegions pick the slice, and getAreaAt, serialize and aUk all
 * add startIndex to the index they use. A record read from a stream owns its array and starts at
 * 0.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * MERGEDCELLS (0xE5): a list of merged cell ranges; a sheet may need several of these records.
 */
public final class MergeCellsRecord extends Record {

    public static final short sid = 0xE5;

    /** Excel puts at most this many ranges in one record. */
    public static final int MAX_RANGES = 1027;

    /**
     * The array reference is stored as given, so a record built with the first constructor sees
     * later changes the caller makes to it.
     */
    private final org.apache.poi.hssf.b.b[] regions;
    private final int startIndex;
    private final int numberOfRegions;

    public MergeCellsRecord(org.apache.poi.hssf.b.b[] regions, int startIndex, int numberOfRegions) {
        this.regions = regions;
        this.startIndex = startIndex;
        this.numberOfRegions = numberOfRegions;
    }

    public MergeCellsRecord(RecordInputStream in) {
        int count = in.readUShort();
        regions = new org.apache.poi.hssf.b.b[count];
        for (int i = 0; i < count; i++)
            regions[i] = new org.apache.poi.hssf.b.b(in);
        startIndex = 0;
        numberOfRegions = count;
    }

    public int getNumAreas() {
        return numberOfRegions;
    }

    public org.apache.poi.hssf.b.b getAreaAt(int index) {
        // The index is relative to the slice: with startIndex 1027, getAreaAt(0) returns
        // regions[1027].
        return regions[startIndex + index];
    }

    @Override
    public int serialize(int offset, byte[] data) {
        int size = getRecordSize();
        LittleEndian.putShort(data, offset, sid);
        LittleEndian.putShort(data, offset + 2, (short) (size - 4));
        // The count comes from numberOfRegions, not regions.length, since only the slice is
        // written.
        LittleEndian.putUShort(data, offset + 4, numberOfRegions);
        int pos = offset + 6;
        for (int i = 0; i < numberOfRegions; i++)
            pos += regions[startIndex + i].g(pos, data);
        return size;
    }

    @Override
    public int getRecordSize() {
        // the header, the count of ranges, then the ranges
        return 4 + 2 + org.apache.poi.hssf.b.b.FU(numberOfRegions);
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public MergeCellsRecord aUk() {
        org.apache.poi.hssf.b.b[] copy = new org.apache.poi.hssf.b.b[numberOfRegions];
        for (int i = 0; i < numberOfRegions; i++)
            copy[i] = regions[startIndex + i].bmO();
        // The copy starts at 0 and holds only the slice, so it no longer depends on the shared
        // array.
        return new MergeCellsRecord(copy, 0, numberOfRegions);
    }
}
