/*
 * Holds a text ruler record as an 8-byte header and a raw body; when built from a source array it
 * also decodes the body into a left margin, an indent, tab stops and five per-level margins and
 * indents. writeOut and getSize use only the raw arrays, which decoding never changes, so a record
 * that fails to parse is still written back byte for byte.
 */
package org.apache.poi.hslf.record;

import java.io.OutputStream;
import java.util.Arrays;

import org.apache.poi.util.LittleEndian;

/**
 * A TextRuler, which gives off details of tabs and indents etc
 */
public class TextRulerAtom extends RecordAtom {
    private byte[] _header;

    private int leftMargin;
    private int indent;
    private int[] tabStops;
    /**
     * Slots 0 to 4 take mask bits 3 to 7 here and bits 8 to 12 in levelIndents; after parsing, a
     * level whose bit is clear reads -1, but the no-argument constructor leaves zeros.
     */
    private int[] levelMargins = new int[5];
    private int[] levelIndents = new int[5];

    private byte[] _data;

    /**
     * Create a new TextRulerAtom, from scratch
     */
    public TextRulerAtom() {
        _data = new byte[0];

        // Set the header
        _header = new byte[8];
        LittleEndian.putShort(_header,2,(short)getRecordType());
        LittleEndian.putInt(_header,4,_data.length);
    }

    protected TextRulerAtom(byte[] source, int start, int len) {
        // Grab the header
        _header = new byte[8];
        System.arraycopy(source,start,_header,0,8);

        // Grab the data - list may be empty
        _data = new byte[len-8];
        System.arraycopy(source,start+8,_data,0,len-8);

        // Parse the rules
        try {
            parseRulers();
        } catch(Exception e) {
            org.apache.poi.util.l.i(getClass()).f(7, "Failed to parse TextRulerAtom: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public long getRecordType() { return RecordTypes.TextRulerAtom.typeID; }

    @Override
    public void writeOut(OutputStream out) {
        try {
            out.write(_header);
            out.write(_data);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private void parseRulers() {
        // Fill in levels with -1
        Arrays.fill(levelIndents, -1);
        Arrays.fill(levelMargins, -1);

        // Bitmask
        short incl = LittleEndian.getShort(_data);

        // Parse based on the Bitmask
        int[] offsets = { 
                // In order
                1, 0, 2, 3, 8, 4, 9, 5, 10, 6, 11, 7, 12
        };
        // Mask bytes 2 and 3 are skipped. Present fields take two bytes each in the order of
        // offsets, not bit order: for mask 0x0003, leftMargin (bit 1) is bytes 4-5 and indent (bit
        // 0) is bytes 6-7; bits above 12 are ignored.
        int pos = 4;
        for(int i=0; i<offsets.length; i++) {
            if ( (incl & (1 << offsets[i])) != 0) {
                switch (offsets[i]) {
                    case 0:
                        indent = LittleEndian.getShort(_data, pos); pos += 2;
                        break;
                    case 1:
                        leftMargin = LittleEndian.getShort(_data, pos); pos += 2;
                        break;
                    case 2:
                        short numTabs = LittleEndian.getShort(_data, pos); pos += 2;
                        // A count of 2 gives four unsigned entries and moves pos by 8; a negative
                        // count throws here.
                        tabStops = new int[numTabs * 2];
                        for(int tabNum=0; tabNum<tabStops.length; tabNum++) {
                            tabStops[tabNum] = LittleEndian.getUShort(_data, pos); pos += 2;
                        }
                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        short val = LittleEndian.getShort(_data, pos); pos += 2;
                        levelMargins[offsets[i]-3] = val;
                        break;
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        val = LittleEndian.getShort(_data, pos); pos += 2;
                        levelIndents[offsets[i]-8] = val;
                        break;
                }
            }
        }
    }

    public int[] getLevelIndents() {
        // Returns the internal array itself, so changes by a caller show here but never reach the
        // written bytes.
        return levelIndents;
    }

    public int[] getLevelMargins() {
        return levelMargins;
    }

    @Override
    public int getSize() {
        return _header.length + _data.length;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
