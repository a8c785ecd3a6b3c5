package org.apache.poi.hslf.record;

public class TimeColorBehaviorContainer extends AbstractBehaviorContainer {

    public TimeColorBehaviorContainer() {
        super(Type.COLOR);
    }

    /**
     * Create a new <tt>TimeColorBehaviorContainer</tt> record
     *
     * @param source the source data as a <tt>byte</tt> array
     * @param start  the start offset into the byte array
     * @param len    the length of the slice in the byte array
     */
    protected TimeColorBehaviorContainer(byte[] source, int start, int len) {
        super(source, start, len, Type.COLOR);
    }

    @Override
    protected Record[] aLG() {
        return new Record[0];
    }

    @Override
    public long getAtomType() {
        return RecordTypes.TimeColorBehaviorAtom.typeID;
    }

    @Override
    public RawAtom createBehaviorAtom() {
        return createAtom();
    }

    /**
     * Returns the type of this record
     *
     * @return the type of this record
     */
    @Override
    public long getRecordType() {
        return RecordTypes.TimeColorBehaviorContainer.typeID;
    }

    public TimeColorBehaviorAtom createAtom() {
        return new TimeColorBehaviorAtom();
    }
}
