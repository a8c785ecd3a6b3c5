/*
 * Scale form of AbstractBehaviorContainer: it reports TimeScaleBehaviorContainer as its record
 * type and TimeScaleBehaviorAtom as its atom type, and createBehaviorAtom returns a fresh
 * ScaleBehaviorAtom with a 32-byte zero body.
 */
package org.apache.poi.hslf.record;

public class ScaleBehaviorContainer extends AbstractBehaviorContainer {
    public ScaleBehaviorContainer() {
        super(Type.SCALE);
    }

    protected ScaleBehaviorContainer(byte[] source, int start, int len) {
        super(source, start, len, Type.SCALE);
    }

    @Override
    protected Record[] aLG() {
        return new Record[0];
    }

    @Override
    public long getAtomType() {
        return RecordTypes.TimeScaleBehaviorAtom.typeID;
    }

    @Override
    public RawAtom createBehaviorAtom() {
        return createScaleBehaviorAtom();
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeScaleBehaviorContainer.typeID;
    }

    public ScaleBehaviorAtom createScaleBehaviorAtom() {
        return new ScaleBehaviorAtom();
    }
}
