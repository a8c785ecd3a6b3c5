/*
 * Holds the raw bytes of a sequence data record and decodes three ints from it: concurrency at
 * offset 0, next action at 4 and previous action at 8, each read only when its bit in the flags
 * int at offset 16 is set. writeTo copies the header and data bytes back unchanged apart from what
 * the setters wrote.
 */
package org.apache.poi.hslf.record;

import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

public class SequenceDataAtom extends BinaryRecord {

    private byte[] header;
    private byte[] _data;

    /**
     * bit 0 in the "flags" integer at offset 16 of the data
     */
    private boolean hasConcurrency;

    /**
     * bit 1 in the "flags" integer at offset 16 of the data
     */
    private boolean hasNextAction;

    /**
     * bit 2 in the "flags" integer at offset 16 of the data
     */
    private boolean hasPreviousAction;


    /**
     * These stay 0 when their flag bit is clear, and toString prints them either way.
     */
    private int concurrency;
    private int nextAction;
    private int previousAction;


    public SequenceDataAtom() {
        super();
        header = createHeader(0, 0, (int) getRecordType(), 20);
        _data = new byte[20];
    }

    /**
     * len counts the 8 header bytes, so the data is len - 8 bytes; a len below 8 gives a negative
     * array size and throws.
     */
    protected SequenceDataAtom(byte[] source, int start, int len) {
        header = new byte[8];
        System.arraycopy(source, start, header, 0, 8);

        _data = new byte[len - 8];
        System.arraycopy(source, start + 8, _data, 0, _data.length);

        // The flags are the fifth int, 4 * 4 = 16 bytes into the data; bytes 12 to 15 are never
        // read or written here.
        hasConcurrency = getFlag(_data, 4 * 4, 0);
        hasNextAction = getFlag(_data, 4 * 4, 1);
        hasPreviousAction = getFlag(_data, 4 * 4, 2);

        if (hasConcurrency) concurrency = LittleEndian.getInt(_data);
        if (hasNextAction) nextAction = LittleEndian.getInt(_data, 4);
        if (hasPreviousAction) previousAction = LittleEndian.getInt(_data, 4 * 2);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeSequenceDataAtom.typeID;
    }

    @Override
    public void writeTo(OutputStream out) {
        try {
            out.write(header);
            out.write(_data);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public int getSize() {
        // Header plus data; for a new atom this is 8 + 20 = 28.
        return header.length + _data.length;
    }

    public int getConcurrency() {
        return concurrency;
    }

    public int getNextAction() {
        return nextAction;
    }

    public int getPreviousAction() {
        return previousAction;
    }

    @Override
    public String toString() {
        return "_concurrency=" + concurrency + ", _nextAction=" + nextAction
                + ", _previousAction=" + previousAction;
    }

    /**
     * Each setter writes the int at its offset and sets the matching flag bit, keeping the bytes
     * in step with the field.
     */
    public void setConcurrency(int concurrency) {
        this.concurrency = concurrency;
        hasConcurrency = true;
        LittleEndian.putInt(_data, this.concurrency);
        setFlag(_data, 4 * 4, 0, hasConcurrency);
    }

    public void setNextAction(int nextAction) {
        this.nextAction = nextAction;
        hasNextAction = true;
        LittleEndian.putInt(_data, 4, this.nextAction);
        setFlag(_data, 4 * 4, 1, hasNextAction);
    }

    /**
     * Writes the int at offset 8 and sets flag bit 2.
     */
    public void setPreviousAction(int previousAction) {
        this.previousAction = previousAction;
        hasNextAction = true;
        LittleEndian.putInt(_data, 4 * 2, this.previousAction);
        setFlag(_data, 4 * 4, 2, hasNextAction);
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is not checked at runtime, so the original Throwable propagates;
        // declaring a RuntimeException return lets a caller write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
