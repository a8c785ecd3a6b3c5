package org.apache.poi.hslf.record;

import java.util.Hashtable;

/**
 * A container that records its offset in the stream and the persist id it is filed under.
 */
public abstract class PositionDependentRecordContainer extends RecordContainer implements bf, bh {

    protected int eqg = -1;
    protected int eqh;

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

    @Override
    public int aNk() {
        return this.eqh;
    }

    @Override
    public void zM(int persistId) {
        this.eqh = persistId;
    }
}
