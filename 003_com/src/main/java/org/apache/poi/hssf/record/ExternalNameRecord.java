/*
 * Holds one external name, either read from a record stream or built from a function name, and
 * writes it back. The output is the header, the options, the reserved int, a length and flag pair,
 * the name as 16-bit characters and then the bytes kept in rest.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * EXTERNNAME (0x23): a name in the SUPBOOK before it, here the name of an add-in function.
 */
public final class ExternalNameRecord extends Record {

    public static final short sid = 0x23;

    private final int options;
    private final int reserved;
    private final String name;
    /**
     * Bytes after the name, which serialize copies unchanged after the characters; the
     * function-name constructor fills them with four fixed bytes.
     */
    private final byte[] rest;

    /** An add-in function name; its formula is #REF!, as Excel writes it. */
    public ExternalNameRecord(String functionName) {
        options = 0;
        reserved = 0;
        name = functionName;
        rest = new byte[] { 0x02, 0x00, 0x1C, 0x17 };
    }

    public ExternalNameRecord(RecordInputStream in) {
        options = in.readUShort();
        reserved = in.readInt();
        // The length is an unsigned byte, so the & 0xFF turns a stored byte of -56 into 200 rather
        // than a negative count.
        int length = in.readByte() & 0xFF;
        int flags = in.readByte();
        // Bit 0 of the flags byte picks which reader decodes the name; the flags are not kept,
        // since serialize writes its own.
        name = (flags & 0x01) == 0 ? in.Dj(length) : in.Di(length);
        rest = in.bcm();
    }

    public String getText() {
        return name;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        int size = getRecordSize();
        LittleEndian.putShort(data, offset, sid);
        LittleEndian.putShort(data, offset + 2, (short) (size - 4));
        LittleEndian.putUShort(data, offset + 4, options);
        LittleEndian.putInt(data, offset + 6, reserved);
        // The length byte is the low 8 bits of the name length, and flag 1 marks 16-bit
        // characters, which the loop always writes however the name was read.
        data[offset + 10] = (byte) name.length();
        data[offset + 11] = 1;
        int pos = offset + 12;
        for (int i = 0; i < name.length(); i++) {
            LittleEndian.putShort(data, pos, (short) name.charAt(i));
            pos += 2;
        }
        System.arraycopy(rest, 0, data, pos, rest.length);
        return size;
    }

    @Override
    public int getRecordSize() {
        // 4 header + 2 options + 4 reserved + 2 length and flag bytes = 12, then 2 bytes per
        // character; e.g. a 5-character name with the 4-byte rest gives 12 + 10 + 4 = 26.
        return 12 + name.length() * 2 + rest.length;
    }

    @Override
    public short getSid() {
        return sid;
    }
}
