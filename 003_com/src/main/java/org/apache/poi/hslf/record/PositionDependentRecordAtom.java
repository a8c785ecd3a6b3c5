package org.apache.poi.hslf.record;

import java.util.Hashtable;

/**
 * An atom that records its offset in the stream.
 */
public abstract class PositionDependentRecordAtom extends RecordAtom implements bf {

    protected int eqg = -1;

    @Override
    public int aMA() {
        return this.eqg;
    }

    @Override
    public void zy(int offset) {
        this.eqg = offset;
    }

    @Override
    public void a(Hashtable<Integer, Integer> oldToNew) {
    }
}
