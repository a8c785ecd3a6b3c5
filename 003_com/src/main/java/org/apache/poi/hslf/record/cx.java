/*
 * Wraps a time-motion behavior atom (cw) with at most one variant child. handleOtherChild keeps
 * the last variant child seen, whatever its instance number and without checking any flag. l
 * stores a variant and raises flag 4 in cw through fn. aLG returns that single slot, which is null
 * when none was set.
 */
package org.apache.poi.hslf.record;

public class cx extends AbstractBehaviorContainer {

    private VariantAtom epj;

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
    public long getAtomType() {
        return RecordTypes.TimeMotionBehaviorAtom.typeID;
    }

    @Override
    public RawAtom createBehaviorAtom() {
        return this.aPh();
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeMotionBehaviorContainer.typeID;
    }

    public VariantAtom aPg() {
        return this.epj;
    }

    public cw aPh() {
        return new cw();
    }

    @Override
    protected void handleOtherChild(Record record) {
        if(record.getRecordType() == RecordTypes.TimeVariantAtom.typeID) {
            this.epj = ((VariantAtom) record);
        }
    }

    /**
     * Also sets the flag in the motion atom. The cast expects behaviorAtom to hold a cw.
     */
    public void l(VariantAtom variant) {
        this.epj = variant;
        ((cw) this.behaviorAtom).fn(true);
    }

}
