/*
 * Rotation form of AbstractBehaviorContainer: it reports TimeRotationBehaviorContainer as its
 * record type and TimeRotationBehaviorAtom as its atom type, and createBehaviorAtom hands back a
 * new cz.
 */
package org.apache.poi.hslf.record;

public class RotationBehaviorContainer extends AbstractBehaviorContainer {
    public RotationBehaviorContainer() {
        super(Type.ROTATION);
    }

    protected RotationBehaviorContainer(byte[] source, int start, int len) {
        super(source, start, len, Type.ROTATION);
    }

    @Override
    protected Record[] aLG() {
        return new Record[0];
    }

    @Override
    public long getAtomType() {
        return RecordTypes.TimeRotationBehaviorAtom.typeID;
    }

    @Override
    public RawAtom createBehaviorAtom() {
        return createRotationBehaviorAtom();
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeRotationBehaviorContainer.typeID;
    }

    public cz createRotationBehaviorAtom() {
        return new cz();
    }
}
