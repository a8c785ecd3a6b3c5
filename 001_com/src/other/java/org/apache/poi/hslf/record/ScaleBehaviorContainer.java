/*
 * Scale variant of the behavior container: it fixes the container and atom record types, creates a
 * ScaleBehaviorAtom as its behavior atom and passes Type.SCALE to the superclass.
 */
package org.apache.poi.hslf.record;

public class ScaleBehaviorContainer extends AbstractBehaviorContainer {

    @Override
    public ReflectiveRecord createBehaviorAtom() {
        return createScaleAtom();
    }

    public ScaleBehaviorContainer() {
        super(Type.SCALE);
    }

    protected ScaleBehaviorContainer(byte[] source, int start, int len) {
        super(source, start, len, Type.SCALE);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeScaleBehaviorContainer.typeID;
    }

    @Override
    public long getAtomType() {
        return RecordTypes.TimeScaleBehaviorAtom.typeID;
    }

    public ScaleBehaviorAtom createScaleAtom() {
        return new ScaleBehaviorAtom();
    }

    /**
     * Returns no extra children, so only what the superclass adds is written.
     */
    @Override
    protected ChildRecord[] getChildren() {
        return new ChildRecord[0];
    }
}
