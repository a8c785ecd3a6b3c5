/*
 * Rotation variant of the behavior container: it fixes the container and atom record types,
 * creates a RotationBehaviorAtom as its behavior atom and passes Type.ROTATION to the shared
 * superclass logic.
 */
package org.apache.poi.hslf.record;

public class RotationBehaviorContainer extends AbstractBehaviorContainer {

    @Override
    public ReflectiveRecord createBehaviorAtom() {
        return createRotationAtom();
    }

    public RotationBehaviorContainer() {
        super(Type.ROTATION);
    }

    protected RotationBehaviorContainer(byte[] source, int start, int len) {
        super(source, start, len, Type.ROTATION);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeRotationBehaviorContainer.typeID;
    }

    @Override
    public long getAtomType() {
        return RecordTypes.TimeRotationBehaviorAtom.typeID;
    }

    public RotationBehaviorAtom createRotationAtom() {
        return new RotationBehaviorAtom();
    }

    /**
     * An empty array, so this container adds no children of its own to the written output.
     */
    @Override
    protected ChildRecord[] getChildren() {
        return new ChildRecord[0];
    }
}
