package org.apache.poi.hslf.record;

/**
 * Motion behavior container with a single variant child.
 */
public class cx extends AbstractBehaviorContainer {

    private dg epj;

    public cx() {
        super(Type.MOTION);
    }

    protected cx(byte[] source, int start, int length) {
        super(source, start, length, Type.MOTION);
    }

    @Override
    protected Record[] aLG() {
        Record[] children = new Record[1];
        children[0] = this.epj;
        return children;
    }

    @Override
    public long aLJ() {
        return RecordTypes.TimeMotionBehaviorAtom.typeID;
    }

    @Override
    public a aLL() {
        return this.aPh();
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeMotionBehaviorContainer.typeID;
    }

    public dg aPg() {
        return this.epj;
    }

    public cw aPh() {
        return new cw();
    }

    @Override
    protected void f(Record record) {
        if(record.getRecordType() == RecordTypes.TimeVariantAtom.typeID) {
            // Every variant record replaces the previous one, so the last one wins.
            this.epj = ((dg) record);
        }
    }

    /**
     * Also sets the flag in the motion atom. The cast expects ekd to hold a cw.
     */
    public void l(dg variant) {
        this.epj = variant;
        ((cw) this.ekd).fn(true);
    }

}
