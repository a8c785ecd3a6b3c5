package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

public class SequenceDataAtom extends bj {
    private byte[] header;

    private byte[] _data;

    private boolean concurrencySet;

    private boolean nextActionSet;

    private boolean previousActionSet;

    private int concurrency;

    private int nextAction;

    private int previousAction;

    public SequenceDataAtom() {
        header = y(0, 0, (int)aLM(), 20);
        _data = new byte[20];
    }

    protected SequenceDataAtom(byte[] source, int start, int len) {
        header = new byte[8];
        System.arraycopy(source, start, header,0,8);
        _data = new byte[len-8];
        System.arraycopy(source, start+8, _data,0,len-8);

        // the "is set" flags live in the value at offset 16
        concurrencySet = w(_data, 16, 0);
        nextActionSet = w(_data, 16, 1);
        previousActionSet = w(_data, 16, 2);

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

    public void setNextAction(int newTarget) {
        nextAction = newTarget;
        nextActionSet = true;
        LittleEndian.putInt(_data, 4, nextAction);
        a(_data, 16, 1, nextActionSet);
    }

    public void setPreviousAction(int newPrevious) {
        previousAction = newPrevious;
        nextActionSet = true;
        LittleEndian.putInt(_data, 8, previousAction);
        a(_data, 16, 2, nextActionSet);
    }

    @Override
    public long aLM() {
        return bl.TimeSequenceDataAtom.emy;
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
    public void l(OutputStream out) throws IOException {
        out.write(header);
        out.write(_data);
    }

    public void setConcurrency(int concurrency) {
        this.concurrency = concurrency;
        concurrencySet = true;
        LittleEndian.putInt(_data, this.concurrency);
        a(_data, 16, 0, concurrencySet);
    }

    @Override
    public String toString() {
        return "_concurrency=" + concurrency + ", _nextAction=" + nextAction
                + ", _previousAction=" + previousAction;
    }
}
