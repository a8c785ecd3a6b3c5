package org.apache.poi.hslf.record;

/**
 * Effect behavior container holding up to three variant children, picked by instance numbers 1, 2
 * and 3 in f.
 */
public class ct extends AbstractBehaviorContainer {
    private dg coY;
    private dg eoS;
    private dg eoR;

    public ct() {
        super(AbstractBehaviorContainer.Type.EFFECT);
    }

    protected ct(byte[] source, int start, int length) {
        super(source, start, length, AbstractBehaviorContainer.Type.EFFECT);
    }

    @Override
    protected Record[] aLG() {
        // Order follows instance numbers 1, 2, 3. Unset slots stay null.
        Record[] children = new Record[3];
        children[0] = this.coY;
        children[1] = this.eoR;
        children[2] = this.eoS;
        return children;
    }

    @Override
    public long aLJ() {
        return RecordTypes.TimeEffectBehaviorAtom.typeID;
    }

    @Override
    public a aLL() {
        return this.aOS();
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeEffectBehaviorContainer.typeID;
    }

    public dg aOQ() {
        return this.coY;
    }

    public dg aOR() {
        return this.eoR;
    }

    public cs aOS() {
        return new cs();
    }

    @Override
    protected void f(Record record) {
        if(record.getRecordType() == RecordTypes.TimeVariantAtom.typeID) {
            dg variant = (dg) record;
            // the instance number tells which variant slot the child fills
            switch(variant.aOK()) {
                case 1: {
                    // A variant is kept only when the matching flag in the cs atom is set.
                    // Unflagged or out-of-range instances are dropped. The cast expects ekd to
                    // hold a cs.
                    if(((cs) this.ekd).aOM()) {
                        this.coY = variant;
                    }
                    return;
                }
                case 2: {
                    if(((cs) this.ekd).aON()) {
                        this.eoR = variant;
                    }
                    return;
                }
                case 3: {
                    if(((cs) this.ekd).aOP()) {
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
     * Also sets the flag, so f keeps this variant when the bytes are read again.
     */
    public void j(dg variant) {
        this.eoR = variant;
        ((cs) this.ekd).fm(true);
    }

    /**
     * Same as j for the instance-1 slot and its flag.
     */
    public void k(dg variant) {
        this.coY = variant;
        ((cs) this.ekd).fl(true);
    }

}
