/*
 * Collects typed property values, each tagged with an int id, and serializes them into one byte
 * block written to a stream. Each add method builds an OleRecord, sets its type code and value,
 * and appends it, so records are written in call order. writeTo sizes a buffer with getSize and
 * writes a header holding the block size and record count. An index of id and offset pairs
 * follows, then each record's type header and payload. FileTime turns a millisecond timestamp into
 * the two 32-bit words written for time values.
 */
package com.fenlerel.olewriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class OleEntryTable {
    /**
     * Records in the order they were added; that order fixes both their index slot and where their
     * bodies land.
     */
    protected ArrayList<OleRecord> records = new ArrayList<OleEntryTable.OleRecord>();

    public void addBoolean(int id, boolean value) {
        OleRecord record = new OleRecord(id);
        record.setBoolean(value);
        records.add(record);
    }

    /**
     * Fills one 8-byte index slot at idOffset (the id, then the body's offset) and writes the body
     * at dataOffset, returning the body's byte count so the caller can advance to the next body.
     */
    protected int writeRecord(OleRecord record, byte [] data, int idOffset, int dataOffset) {
        if (record == null) {
            ByteUtil.putInt(data, idOffset,  2);
        } else {
            ByteUtil.putInt(data, idOffset,  record._id);
        }
        // The stored offset counts from the start of the whole block, header included, not from
        // the start of the body area.
        ByteUtil.putInt(data, idOffset + 4, dataOffset);

        // A null record is written as id 2 with a four-byte zero header and no payload.
        if (record == null) {
            ByteUtil.putShort(data, dataOffset, (short)0);
            ByteUtil.putShort(data, dataOffset + 2, (short)0);
            return 4;
        } else {
            return record.writeEntry(data, dataOffset);
        }
    }

    public void addStrings(int id, String[] strings) {
        OleRecord record = new OleRecord(id);
        record.setStrings(strings);
        records.add(record);
    }

    public void addTime(int id, long time) {
        OleRecord record = new OleRecord(id);
        record.setTime(time);
        records.add(record);
    }

    public void addShort(int id, short i) {
        OleRecord record = new OleRecord(id);
        record.setShort(i);
        records.add(record);
    }

    public void addInt(int id, int i) {
        OleRecord record = new OleRecord(id);
        record.setInt(i);
        records.add(record);
    }

    /**
     * Adds an 8-byte header (size and count), 8 index bytes per record and each record's own
     * getSize; writeTo allocates exactly this many bytes and writes them all.
     */
    protected int getSize() {
        int numRecords = records.size();
        // For example, two records give 8 + 2 * 8 = 24 bytes before any body.
        int size = 8 + numRecords * 8;
        for (int i = 0; i < numRecords; i++) {
            size += records.get(i).getSize();
        }
        return size;
    }

    protected int writeTo(OutputStream os) throws IOException {
        int size = getSize();
        int numRecords = records.size();
        byte [] data = new byte [size];
        ByteUtil.putInt(data, 0, size);
        ByteUtil.putInt(data, 4, numRecords);

        // Bodies start right after the index, so with three records the first body sits at byte
        // 32.
        int offset = 8 + numRecords * 8;
        int idOffset = 8;

        for (int i = 0; i < numRecords; i++) {
            OleRecord rec = records.get(i);
            // writeRecord returns how many bytes it wrote, which moves offset to the next body;
            // idOffset moves one 8-byte slot each time.
            offset += writeRecord(rec, data, idOffset, offset);
            idOffset += 8;
        }

        // A new byte array starts zeroed, so any bytes no record filled go out as zeros.
        os.write(data, 0, size);

        return size;
    }

    public void addText(int id, String text) {
        OleRecord record = new OleRecord(id);
        record.setText(text);
        records.add(record);
    }

    public void addPlaceholder(int id) {
        OleRecord record = new OleRecord(id);
        record.setPlaceholder();
        records.add(record);
    }

    /**
     * One typed value. type holds the variant code that picks both getSize's case and writeEntry's
     * payload writer. value holds the short, the int or the boolean (as 1 or 0), while fileTime,
     * text and strings hold the other kinds.
     */
    protected static class OleRecord {
        protected int _id = 2;
        protected short type = 0; // None

        protected FileTime fileTime = null;
        protected String text = null;
        protected int value = 0;
        protected ArrayList<String> strings = null;
        protected ArrayList<Object> objects = null;

        protected OleRecord(int id) {
            super();
            _id = id;
        }

        protected void setShort(short s) {
            type = 2;
            value = s;
        }

        /**
         * Writes a 4-byte length followed by one byte per char via ByteUtil.putByte, a terminating
         * zero and zero padding up to a multiple of 4, returning the bytes written.
         */
        protected int writeText(String t, byte [] data, int offset) {
            int stringLength = (t != null) ? t.length() : 0;

            if (stringLength > 0) {
                // The stored length counts the terminating zero, so "abc" stores 4.
                ByteUtil.putInt(data, offset, stringLength + 1);
            } else {
                ByteUtil.putInt(data, offset, stringLength);
            }

            offset += 4;

            if (stringLength != 0) {
                for (int i = 0; i < stringLength; i++) {
                    ByteUtil.putByte(data, offset, t.charAt(i));
                    offset++;
                }

                ByteUtil.putByte(data, offset, '\0');
                offset++;

                stringLength++; // includes the trailing \0

                // Pads the characters plus terminator to a 4-byte boundary: "abcd" gives 5 bytes,
                // 5 % 4 = 1, so 3 zero bytes follow and the method returns 4 + 5 + 3 = 12.
                int left = stringLength % 4;
                if (left > 0) {
                    left = 4 - left;
                }

                for (int i = 0; i < left; i++) {
                    ByteUtil.putByte(data, offset, '\0');
                    offset++;
                }

                return 4 + stringLength + left;
            }

            // A null or empty string writes only a zero length and returns 4.
            return 4 + stringLength;
        }

        protected void setPlaceholder() {
            type = 4108; // VT_VECTOR | VT_VARIANT
            objects = null;
        }

        protected void setTime(long time) {
            type = 64; // VT_FILETIME
            fileTime = new FileTime(time);
        }

        protected void setBoolean(boolean b) {
            type = 11; // VT_BOOL
            if (b) {
                value = 1;
            } else {
                value = 0;
            }
        }

        /**
         * Returns the byte count reserved for this record's body, chosen by type code; any code
         * not listed, including 0, gets 8.
         */
        protected int getSize() {
            switch (type) {
            case 11: return 8 + 4;
            case 2: return 8 + 4;
            case 3: return 8 + 4;
            case 64: return 8 + FileTime.getSize();
            case 30: return 8 + textSize(text);
            case 4126: {
                // The string vector starts from a base of 24 bytes, and the size of each string,
                // as measured by textSize, is added to it.
                int size = 8 + 4 + 4 + 4 + 4;
                if (strings != null) {
                    int len = strings.size();
                    for (int i = 0; i < len; i++) {
                        size += textSize(strings.get(i));
                    }
                }
                return size;
            }
            case 4108: return 8 + 4 + 4 + 4 + 4;
            }

            return 8;
        }

        /**
         * Writes the time as its low 32-bit word, then its high word; with no fileTime it writes
         * eight zero bytes instead. Either way the result is 8.
         */
        protected int writeTime(byte [] data, int offset) {
            if (fileTime == null) {
                ByteUtil.putInt(data, offset, 0);
                ByteUtil.putInt(data, offset + 4, 0);

                return FileTime.getSize();
            } else {
                ByteUtil.putInt(data, offset, fileTime.low);
                ByteUtil.putInt(data, offset + 4, fileTime.high);

                return FileTime.getSize();
            }
        }

        /**
         * Copies the array's elements into a new list, so changing the caller's array afterwards
         * does not change what is written. A null array leaves strings null, which writeStrings
         * writes as a count of 0.
         */
        protected void setStrings(String [] s) {
            type = 4126; // VT_VECTOR | VT_LPSTR
            if (s == null) {
                strings = null;
                return;
            }

            int len = s.length;
            strings = new ArrayList<String>();
            for (int i = 0; i < len; i++) {
                String item = s[i];
                strings.add(item);
            }
        }

        protected void setText(String s) {
            type = 30; // VT_LPSTR
            text = s;
        }

        /**
         * Measures a length-prefixed, zero-terminated string padded to 4 bytes: "abc" is 4 + 4 =
         * 8, already aligned; "abcd" is 4 + 5 = 9, rounded up to 12. A null string counts only its
         * 4-byte length.
         */
        protected int textSize(String str) {
            if (str == null) {
                return 4;
            }

            int size = 4 + (str.length() + 1);
            int left = size % 4;
            if (left > 0) {
                size += (4 - left);
            }
            return size;
        }

        /**
         * Writes the element count, then each string through writeText, and returns 4 plus the
         * bytes of every string.
         */
        protected int writeStrings(byte [] data, int offset) {
            int len = (strings != null) ? strings.size() : 0;
            ByteUtil.putInt(data, offset, len);
            offset += 4;
            int count = 4;

            if (len != 0) {
                for (int i = 0; i < len; i++) {
                    String item = strings.get(i);
                    int length = writeText(item, data, offset);
                    offset += length;
                    count += length;
                }
            }

            return count;
        }

        /**
         * Writes only an element count of zero for the placeholder vector.
         */
        protected int writePlaceholder(byte [] data, int offset) {
            ByteUtil.putInt(data, offset, 0);
            offset += 4;

            return 4;
        }

        protected int writeShort(byte [] data, int offset) {
            // The short fills the first two bytes, and two zero bytes pad the value to 4.
            ByteUtil.putShort(data, offset, (short)value);
            ByteUtil.putShort(data, offset + 2, (short)0);

            return 4;
        }

        protected int writeInt(byte [] data, int offset) {
            ByteUtil.putInt(data, offset, value);

            return 4;
        }

        protected int writeNothing(byte [] data, int offset) {
            return 0;
        }

        /**
         * True is written as 0xFFFF and false as 0 in the first two bytes, followed by two zero
         * bytes, for 4 bytes in all.
         */
        protected int writeBoolean(byte [] data, int offset) {
            if (value != 0) {
                ByteUtil.putShort(data, offset, (short)0xFFFF);
            } else {
                ByteUtil.putShort(data, offset, (short)0);
            }
            ByteUtil.putShort(data, offset + 2, (short)0);

            return 4;
        }

        /**
         * Writes the 2-byte type code and two zero bytes, then dispatches on type to the matching
         * payload writer. The result is 4 plus that writer's count, so a type-0 record writes just
         * 4.
         */
        protected int writeEntry(byte [] data, int offset) {
            ByteUtil.putShort(data, offset, type);
            ByteUtil.putShort(data, offset + 2, (short)0);

            offset += 4;

            int count = 4;

            switch(type) {
                case 0: count += writeNothing(data, offset); break;
                case 11: count += writeBoolean(data, offset); break;
                case 2: count += writeShort(data, offset); break;
                case 3: count += writeInt(data, offset); break;
                case 64: count += writeTime(data, offset); break;
                case 30: count += writeText(text, data, offset); break;
                case 4126: count += writeStrings(data, offset); break;
                case 4108: count += writePlaceholder(data, offset); break;
            }

            return count;
        }

        protected void setInt(int i) {
            type = 3; // VT_I4
            value = i;
        }
    }

    /**
     * Holds a timestamp as the low and high 32-bit halves of a 64-bit count; getSize is the 8
     * bytes those two ints take.
     */
    static class FileTime {
        protected int low = 0;
        protected int high = 0;

        protected static int getSize() {
            return 8;
        }

        protected FileTime(long unixTime) {
            super();
            set(unixTime);
        }

        // Converts milliseconds since 1970 to 100-nanosecond intervals since 1601.
        protected void set(long unixTime) {
            long t = 116444736000000000L;
            // Each millisecond is 10,000 intervals of 100 ns, so a unixTime of 1000 adds
            // 10,000,000 to the epoch offset, and a unixTime of 0 leaves t at the offset itself.
            t += (unixTime * 10000L);

            long l = t;

            // Through the int casts, low takes bits 0 to 31 of t and high takes bits 32 to 63.
            low = (int)(l & (long)0xFFFFFFFF);
            high = (int)((l >> 32) & (long)0xFFFFFFFF);
        }
    }
}
