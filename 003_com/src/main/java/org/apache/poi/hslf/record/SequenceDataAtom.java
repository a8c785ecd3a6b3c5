/*
 * Holds a sequence-data atom made of an 8-byte header and a body. In the body, concurrency,
 * nextAction and previousAction are little-endian ints at offsets 0, 4 and 8, with presence flags
 * at offset 16, indices 0 to 2. Parsing reads each int only when its flag is set and leaves it 0
 * otherwise, and each setter writes the field, the int and the flag. writeOut and getSize use the
 * stored bytes as they are.
 */
package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

public class SequenceDataAtom extends RecordAtom {
    private byte[] header;

    private byte[] _data;

    private boolean concurrencySet;

    private boolean nextActionSet;

    private boolean previousActionSet;

    private int concurrency;

    private int nextAction;

    private int previousAction;

    public SequenceDataAtom() {
        header = createAtomHeader(0, 0, (int)getRecordType(), 20);
        _data = new byte[20];
    }

    /**
     * len must be at least 8; the body is everything after the header, and it must reach past
     * offset 16 for the flag reads.
     */
    protected SequenceDataAtom(byte[] source, int start, int len) {
        header = new byte[8];
        System.arraycopy(source, start, header,0,8);
        _data = new byte[len-8];
        System.arraycopy(source, start+8, _data,0,len-8);

        // the "is set" flags live in the value at offset 16
        concurrencySet = getFlag(_data, 16, 0);
        nextActionSet = getFlag(_data, 16, 1);
        previousActionSet = getFlag(_data, 16, 2);

        if (concurrencySet) {
            concurrency = LittleEndian.getInt(_data);
        }
        if (nextActionSet) {
            nextAction = LittleEndian.getInt(_data, 4);
        }
        if (previousActionSet) {
            previousAction = LittleEndian.getInt(_data, 8);
        }
    }

    /**
     * Setters only ever turn a flag on; no method clears one, and no getter reports whether a
     * value was set, so an unset value reads as 0.
     */
    public void setNextAction(int newTarget) {
        nextAction = newTarget;
        nextActionSet = true;
        LittleEndian.putInt(_data, 4, nextAction);
        setFlag(_data, 16, 1, nextActionSet);
    }

    public void setPreviousAction(int newPrevious) {
        previousAction = newPrevious;
        previousActionSet = true;
        LittleEndian.putInt(_data, 8, previousAction);
        setFlag(_data, 16, 2, previousActionSet);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeSequenceDataAtom.typeID;
    }

    public int getNextAction() {
        return nextAction;
    }

    public int getPreviousAction() {
        return previousAction;
    }

    public int getConcurrency() {
        return concurrency;
    }

    @Override
    public int getSize() {
        return this.header.length + this._data.length;
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        out.write(header);
        out.write(_data);
    }

    public void setConcurrency(int concurrency) {
        this.concurrency = concurrency;
        concurrencySet = true;
        // The two-argument putInt writes at offset 0, the same place the constructor reads
        // concurrency from.
        LittleEndian.putInt(_data, this.concurrency);
        setFlag(_data, 16, 0, concurrencySet);
    }

    @Override
    public String toString() {
        return "_concurrency=" + concurrency + ", _nextAction=" + nextAction
                + ", _previousAction=" + previousAction;
    }
}
