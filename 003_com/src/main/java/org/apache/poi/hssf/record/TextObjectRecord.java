/*
 * Reads and writes a TXO record together with the two CONTINUE records that carry its characters
 * and font runs. The stream constructor reads the options word, the orientation and two lengths,
 * then the characters and the runs, and it drops any run that lies past the text. serialize emits
 * all three records in one pass, and getRecordSize must reach the same total, so both use the same
 * isWide and runCount results.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * TXO (0x1B6): the text of a text box or a cell comment: alignment, rotation and lock flags, then
 * the characters and their font runs in the two CONTINUE records that follow.
 */
public final class TextObjectRecord extends Record {

    public static final short sid = 0x1B6;

    private static final int HALIGN_MASK = 0x000E;
    private static final int VALIGN_MASK = 0x0070;
    private static final int TEXT_LOCKED = 0x0200;

    private int options;
    private int textOrientation;
    private h text = new h("");

    public TextObjectRecord() {
    }

    public TextObjectRecord(RecordInputStream in) {
        options = in.readUShort();
        textOrientation = in.readUShort();
        // The three shorts after the orientation are skipped, and serialize writes zeros into
        // these six bytes.
        in.readShort();
        in.readShort();
        in.readShort();
        int textLength = in.readUShort();
        int formattingDataLength = in.readUShort();
        // The 4-byte field and any bytes after it are read only if they are present and are then
        // dropped, so a shorter body still parses.
        if (in.available() >= 4)
            in.readInt();
        if (in.available() > 0)
            in.bcm();
        // the characters follow in a CONTINUE record that starts with an option byte
        String str = textLength > 0 ? in.Dj(textLength) : "";
        h value = new h(str);
        // Each run takes eight bytes: a character index, a font and four skipped bytes. Sixteen
        // bytes of formatting data therefore mean two runs.
        int runs = formattingDataLength / 8;
        for (int i = 0; i < runs; i++) {
            // The loop stops early once the current record is used up and bcf() does not give the
            // CONTINUE sid.
            if (in.available() == 0 && in.bcf() != ContinueRecord.sid)
                break;
            short character = in.readShort();
            short font = in.readShort();
            in.readInt();
            // The closing run that serialize writes has an index equal to the text length, so it
            // fails this test and is not added. For "Hi", a run at index 2 is dropped.
            if (character < str.length())
                value.addRun(new h.a(character, font));
        }
        text = value;
    }

    /** Sets the horizontal alignment: 1 left, 2 centered, 3 right, 4 justified. */
    public void Do(int align) {
        // The shift places the value in bits 1 to 3 and the mask clears the old bits there. An
        // align of 3 gives 6, and a value above 7 loses its high bits, so 8 becomes 0.
        options = (options & ~HALIGN_MASK) | ((align << 1) & HALIGN_MASK);
    }

    public int getHorizontalTextAlignment() {
        return (options & HALIGN_MASK) >> 1;
    }

    /** Sets the vertical alignment: 1 top, 2 centered, 3 bottom, 4 justified. */
    public void Dp(int align) {
        options = (options & ~VALIGN_MASK) | ((align << 4) & VALIGN_MASK);
    }

    public int getVerticalTextAlignment() {
        return (options & VALIGN_MASK) >> 4;
    }

    /** Sets the text rotation: 0 none, 1 stacked, 2 90 degrees left, 3 90 degrees right. */
    public void Dq(int orientation) {
        textOrientation = orientation;
    }

    public void gB(boolean locked) {
        options = locked ? options | TEXT_LOCKED : options & ~TEXT_LOCKED;
    }

    /** Sets the text with its font runs. */
    public void b(org.apache.poi.hssf.usermodel.ae str) {
        text = str.getUnicodeString().copy();
    }

    /** The text with its font runs. */
    public h getStr() {
        return text;
    }

    private boolean isWide() {
        // One character above 0xFF forces two bytes per character for the whole text; otherwise
        // each character takes one byte.
        String s = text.getString();
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > 0xFF)
                return true;
        }
        return false;
    }

    private int runCount() {
        // Empty text has no runs. Otherwise the count is one more than bel(), and the extra run is
        // the closing one that serialize adds after the Dt runs.
        return text.getString().length() == 0 ? 0 : text.bel() + 1;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        String s = text.getString();
        int pos = offset;
        LittleEndian.putShort(data, pos, sid);
        LittleEndian.putShort(data, pos + 2, (short) 18);
        LittleEndian.putUShort(data, pos + 4, options);
        LittleEndian.putUShort(data, pos + 6, textOrientation);
        for (int i = 8; i < 14; i++)
            data[pos + i] = 0;
        LittleEndian.putUShort(data, pos + 14, s.length());
        LittleEndian.putUShort(data, pos + 16, runCount() * 8);
        LittleEndian.putInt(data, pos + 18, 0);
        pos += 22;
        // With empty text no CONTINUE records follow, and the formatting length written above is
        // 0.
        if (s.length() > 0) {
            boolean wide = isWide();
            LittleEndian.putShort(data, pos, ContinueRecord.sid);
            LittleEndian.putShort(data, pos + 2, (short) (1 + s.length() * (wide ? 2 : 1)));
            data[pos + 4] = (byte) (wide ? 1 : 0);
            pos += 5;
            for (int i = 0; i < s.length(); i++) {
                if (wide) {
                    LittleEndian.putShort(data, pos, (short) s.charAt(i));
                    pos += 2;
                } else {
                    data[pos++] = (byte) s.charAt(i);
                }
            }
            int runs = runCount();
            LittleEndian.putShort(data, pos, ContinueRecord.sid);
            LittleEndian.putShort(data, pos + 2, (short) (runs * 8));
            pos += 4;
            for (int i = 0; i < runs - 1; i++) {
                h.a run = text.Dt(i);
                LittleEndian.putShort(data, pos, run.bet());
                LittleEndian.putShort(data, pos + 2, run.aWB());
                LittleEndian.putInt(data, pos + 4, 0);
                pos += 8;
            }
            // the last run marks the end of the text
            LittleEndian.putUShort(data, pos, s.length());
            LittleEndian.putShort(data, pos + 2, (short) 0);
            LittleEndian.putInt(data, pos + 4, 0);
            pos += 8;
        }
        // The total covers all three records. "Hi" with bel() giving 1 comes to 22 + 5 + 2 + 4 +
        // 16 = 49, the same value getRecordSize returns.
        return pos - offset;
    }

    @Override
    public int getRecordSize() {
        String s = text.getString();
        int size = 22;
        if (s.length() > 0)
            size += 5 + s.length() * (isWide() ? 2 : 1) + 4 + runCount() * 8;
        return size;
    }

    @Override
    public short getSid() {
        return sid;
    }
}
