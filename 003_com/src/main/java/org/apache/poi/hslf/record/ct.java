/*
 * Wraps a time-effect behavior atom (cs) together with up to three variant children, kept in coY,
 * eoR and eoS. While a container is parsed, handleOtherChild routes each variant child by its
 * instance number and keeps it only if cs has the matching flag, so behaviorAtom must already hold
 * a cs by then. The setters j and k store a variant and raise its flag in the same step. aLG hands
 * the three slots back in the order coY, eoR, eoS.
 */
package org.apache.poi.hslf.record;

public class ct extends AbstractBehaviorContainer {
    private VariantAtom coY;
    private VariantAtom eoS;
    private VariantAtom eoR;

    public ct() {
        super(AbstractBehaviorContainer.Type.EFFECT);
    }

    protected ct(byte[] source, int start, int length) {
        super(source, start, length, AbstractBehaviorContainer.Type.EFFECT);
    }

    @Override
    protected Record[] aLG() {
        // Slots that were never filled stay null in the array; with only k called, the result is
        // [variant, null, null].
        Record[] children = new Record[3];
        children[0] = this.coY;
        children[1] = this.eoR;
        children[2] = this.eoS;
        return children;
    }

    @Override
    public long getAtomType() {
        return RecordTypes.TimeEffectBehaviorAtom.typeID;
    }

    @Override
    public RawAtom createBehaviorAtom() {
        return this.aOS();
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeEffectBehaviorContainer.typeID;
    }

    public VariantAtom aOQ() {
        return this.coY;
    }

    public VariantAtom aOR() {
        return this.eoR;
    }

    public cs aOS() {
        return new cs();
    }

    @Override
    protected void handleOtherChild(Record record) {
        if(record.getRecordType() == RecordTypes.TimeVariantAtom.typeID) {
            VariantAtom variant = (VariantAtom) record;
            // the instance number tells which variant slot the child fills
            switch(variant.getRecordInstance()) {
                case 1: {
                    // A variant is kept only when the matching flag in the cs atom is set.
                    // Unflagged or out-of-range instances are dropped. The cast expects behaviorAtom to
                    // hold a cs.
                    if(((cs) this.behaviorAtom).aOM()) {
                        this.coY = variant;
                    }
                    return;
                }
                case 2: {
                    if(((cs) this.behaviorAtom).aON()) {
                        this.eoR = variant;
                    }
                    return;
                }
                case 3: {
                    if(((cs) this.behaviorAtom).aOP()) {
                        this.eoS = variant;
                    }
                    return;
                }
                default: {
                    return;
                }
            }
        }
    }

    /**
     * j fills the instance-2 slot and sets cs flag 2 in the same call, so the flag agrees with the
     * stored variant.
     */
    public void j(VariantAtom variant) {
        this.eoR = variant;
        ((cs) this.behaviorAtom).fm(true);
    }

    public void k(VariantAtom variant) {
        this.coY = variant;
        ((cs) this.behaviorAtom).fl(true);
    }

}
