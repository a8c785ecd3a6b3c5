package org.apache.poi.hslf.record;

public class TimeCommandBehaviorContainer extends AbstractBehaviorContainer {

    private VariantAtom command;

    public TimeCommandBehaviorContainer() {
        super(Type.COMMAND);
    }

    /**
     * Create a new <tt>TimeCommandBehaviorContainer</tt> record
     *
     * @param source the source data as a <tt>byte</tt> array
     * @param start  the start offset into the byte array
     * @param len    the length of the slice in the byte array
     */
    protected TimeCommandBehaviorContainer(byte[] source, int start, int len) {
        super(source, start, len, Type.COMMAND);
    }

    @Override
    protected Record[] aLG() {
        return new Record[] {
                command
        };
    }

    @Override
    public long getAtomType() {
        return RecordTypes.TimeCommandBehaviorAtom.typeID;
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
        return RecordTypes.TimeCommandBehaviorContainer.typeID;
    }

    public TimeCommandBehaviorAtom createAtom() {
        return new TimeCommandBehaviorAtom();
    }

    public VariantAtom getCommand() {
        return command;
    }

    @Override
    protected void handleOtherChild(Record r) {
        if(RecordTypes.TimeVariantAtom.typeID == r.getRecordType()) {
            VariantAtom variant = (VariantAtom) r;
            if(((TimeCommandBehaviorAtom)behaviorAtom).getBehaviorFlag() &&
                    variant.getRecordInstance() == 0x1) {
                command = variant;
            }
        }
        super.handleOtherChild(r);
    }

    public void setCommand(VariantAtom command) {
        this.command = command;
        ((TimeCommandBehaviorAtom)behaviorAtom).setBehaviorFlag(true);
    }
}
