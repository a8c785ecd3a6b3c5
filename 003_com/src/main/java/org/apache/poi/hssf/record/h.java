package org.apache.poi.hssf.record;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.poi.util.LittleEndian;

/**
 * A BIFF8 string as stored in the shared string table and in rich text cells: a character count,
 * an option byte (bit 0: 16-bit characters, bit 2: extended data, bit 3: format runs), the
 * characters, the format runs (character position and font index) and any extended data.
 */
public class h implements Comparable<h> {

    private static final byte HIGH_BYTE = 0x01;
    private static final byte EXT_BIT = 0x04;
    private static final byte RICH_TEXT = 0x08;

    private String string;
    private byte options;
    private List<a> runs;
    private byte[] extended;

    /**
     * A format run: from character position bet() on, the text takes font aWB().
     */
    public static class a implements Comparable<a> {
        final short character;
        short fontIndex;

        public a(short character, short fontIndex) {
            this.character = character;
            this.fontIndex = fontIndex;
        }

        /** The first character the run covers. */
        public short bet() {
            return character;
        }

        /** The font index of the run. */
        public short aWB() {
            return fontIndex;
        }

        public int compareTo(a r) {
            if (character == r.character && fontIndex == r.fontIndex)
                return 0;
            if (character == r.character)
                return fontIndex - r.fontIndex;
            return character - r.character;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof a && compareTo((a) o) == 0;
        }

        @Override
        public int hashCode() {
            return character * 31 + fontIndex;
        }
    }

    /**
     * Size bookkeeping while strings are laid out: eym is the total length counted, eyn the room
     * left in the current record.
     */
    public static class b {
        public int eym;
        public int eyn;
        public int eyo;
    }

    public h() {
        string = "";
    }

    public h(String str) {
        setString(str);
    }

    /** Reads a string from the current position of the record stream. */
    public h(RecordInputStream in) {
        int charCount = in.readUShort();
        options = in.readByte();
        int runCount = 0;
        int extLength = 0;
        if ((options & RICH_TEXT) != 0)
            runCount = in.readUShort();
        if ((options & EXT_BIT) != 0)
            extLength = in.readInt();
        if ((options & HIGH_BYTE) == 0)
            string = in.Dj(charCount);
        else
            string = in.Di(charCount);
        if (runCount > 0) {
            runs = new ArrayList<a>(runCount);
            for (int i = 0; i < runCount; i++)
                runs.add(new a(in.readShort(), in.readShort()));
        }
        if (extLength > 0) {
            extended = new byte[extLength];
            in.readFully(extended, 0, extLength);
        }
    }

    public String getString() {
        return string;
    }

    public void setString(String str) {
        string = str == null ? "" : str;
        boolean wide = false;
        for (int i = 0; i < string.length(); i++) {
            if (string.charAt(i) > 0xFF) {
                wide = true;
                break;
            }
        }
        options = (byte) (wide ? options | HIGH_BYTE : options & ~HIGH_BYTE);
    }

    public int getCharCount() {
        return string.length();
    }

    /** True when the string has format runs. */
    public boolean beq() {
        return runs != null && !runs.isEmpty();
    }

    /** The number of format runs. */
    public int bel() {
        return runs == null ? 0 : runs.size();
    }

    /** The format run at index. */
    public a Dt(int index) {
        return runs == null || index < 0 || index >= runs.size() ? null : runs.get(index);
    }

    /** Adds a format run, replacing a run at the same position. */
    public void addRun(a run) {
        if (runs == null)
            runs = new ArrayList<a>();
        for (int i = 0; i < runs.size(); i++) {
            if (runs.get(i).character == run.character) {
                runs.remove(i);
                break;
            }
        }
        runs.add(run);
        Collections.sort(runs);
        options |= RICH_TEXT;
    }

    /** Removes all format runs. */
    public void clearRuns() {
        runs = null;
        options &= ~RICH_TEXT;
    }

    private boolean isWide() {
        return (options & HIGH_BYTE) != 0;
    }

    /** The number of bytes the string takes, option byte and header included. */
    public int getDataSize() {
        int size = 3 + string.length() * (isWide() ? 2 : 1);
        if (beq())
            size += 2 + 4 * runs.size();
        if (extended != null && extended.length > 0)
            size += 4 + extended.length;
        return size;
    }

    /** Counts the string into the running total of stats. */
    public void a(b stats) {
        stats.eym += getDataSize();
    }

    /**
     * Writes the string at offset. With continueAware, stats.eyn holds the room left in the
     * current record; where the string does not fit, a CONTINUE record header is written and the
     * characters go on after a fresh option byte. Returns the bytes written.
     */
    public int a(b stats, int offset, byte[] data, boolean continueAware) {
        if (!continueAware) {
            int pos = writeHeader(offset, data);
            pos = writeChars(0, string.length(), pos, data);
            pos = writeTail(pos, data);
            return pos - offset;
        }
        int pos = offset;
        int headerSize = 3 + (beq() ? 2 : 0) + (extended != null && extended.length > 0 ? 4 : 0);
        if (stats.eyn < headerSize + (isWide() ? 2 : 1)) {
            pos = writeContinueHeader(pos, data, stats);
        }
        int start = pos;
        pos = writeHeader(pos, data);
        stats.eyn -= pos - start;
        int charSize = isWide() ? 2 : 1;
        int done = 0;
        while (done < string.length()) {
            int fit = stats.eyn / charSize;
            if (fit <= 0) {
                pos = writeContinueHeader(pos, data, stats);
                data[pos++] = (byte) (options & HIGH_BYTE);
                stats.eyn--;
                continue;
            }
            int n = Math.min(fit, string.length() - done);
            pos = writeChars(done, done + n, pos, data);
            stats.eyn -= n * charSize;
            done += n;
        }
        int tailStart = pos;
        int tail = (beq() ? 4 * runs.size() : 0) + (extended != null ? extended.length : 0);
        if (tail > 0) {
            byte[] tmp = new byte[tail];
            writeTail(0, tmp);
            int t = 0;
            while (t < tail) {
                if (stats.eyn <= 0)
                    pos = writeContinueHeader(pos, data, stats);
                int n = Math.min(stats.eyn, tail - t);
                System.arraycopy(tmp, t, data, pos, n);
                pos += n;
                t += n;
                stats.eyn -= n;
            }
        }
        stats.eym += pos - offset;
        return pos - offset;
    }

    private int writeContinueHeader(int pos, byte[] data, b stats) {
        // a new CONTINUE record; its length is patched by the writer through eyo
        if (stats.eyo >= 0)
            LittleEndian.putShort(data, stats.eyo + 2, (short) (pos - stats.eyo - 4));
        LittleEndian.putShort(data, pos, ContinueRecord.sid);
        stats.eyo = pos;
        stats.eyn = RecordInputStream.MAX_RECORD_DATA_SIZE;
        return pos + 4;
    }

    private int writeHeader(int pos, byte[] data) {
        LittleEndian.putUShort(data, pos, string.length());
        data[pos + 2] = options;
        pos += 3;
        if (beq()) {
            LittleEndian.putUShort(data, pos, runs.size());
            pos += 2;
        }
        if (extended != null && extended.length > 0) {
            LittleEndian.putInt(data, pos, extended.length);
            pos += 4;
        }
        return pos;
    }

    private int writeChars(int from, int to, int pos, byte[] data) {
        if (isWide()) {
            for (int i = from; i < to; i++) {
                LittleEndian.putShort(data, pos, (short) string.charAt(i));
                pos += 2;
            }
        } else {
            for (int i = from; i < to; i++)
                data[pos++] = (byte) string.charAt(i);
        }
        return pos;
    }

    private int writeTail(int pos, byte[] data) {
        if (beq()) {
            for (a r : runs) {
                LittleEndian.putShort(data, pos, r.character);
                LittleEndian.putShort(data, pos + 2, r.fontIndex);
                pos += 4;
            }
        }
        if (extended != null && extended.length > 0) {
            System.arraycopy(extended, 0, data, pos, extended.length);
            pos += extended.length;
        }
        return pos;
    }

    public h copy() {
        h copy = new h();
        copy.string = string;
        copy.options = options;
        if (runs != null)
            copy.runs = new ArrayList<a>(runs);
        if (extended != null)
            copy.extended = extended.clone();
        return copy;
    }

    public int compareTo(h other) {
        int result = string.compareTo(other.string);
        if (result != 0)
            return result;
        int n = bel() - other.bel();
        if (n != 0)
            return n;
        for (int i = 0; i < bel(); i++) {
            result = runs.get(i).compareTo(other.runs.get(i));
            if (result != 0)
                return result;
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof h && compareTo((h) o) == 0;
    }

    @Override
    public int hashCode() {
        return string.hashCode();
    }

    @Override
    public String toString() {
        return string;
    }
}
