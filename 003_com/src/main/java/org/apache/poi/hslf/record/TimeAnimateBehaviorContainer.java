/*
 * Animate-type behavior container that pairs a TimeAnimateBehaviorAtom with an optional value list
 * and three optional variant atoms: calc mode, from and to. When parsing, handleOtherChild keeps a
 * child only if the atom's matching flag is set. When building, each setter stores its record and
 * sets that flag on the atom. aLG hands the four records back in a fixed order, so the atom's
 * flags and the records it lists stay in step.
 */
package org.apache.poi.hslf.record;

public class TimeAnimateBehaviorContainer extends AbstractBehaviorContainer {
    private TimeAnimationValueList valueList;
    private VariantAtom calcModeValue;
    private VariantAtom fromValue;
    private VariantAtom toValue;

    public TimeAnimateBehaviorContainer() {
        super(Type.ANIMATE);
    }

    /**
     * Create a new <tt>TimeAnimateBehaviorContainer</tt> record
     *
     * @param source the source data as a <tt>byte</tt> array
     * @param start  the start offset into the byte array
     * @param len    the length of the slice in the byte array
     */
    protected TimeAnimateBehaviorContainer(byte[] source, int start, int len) {
        super(source, start, len, Type.ANIMATE);
    }

    /**
     * Returns the records in the order valueList, calcModeValue, fromValue, toValue. Any of them
     * is null until it is parsed or set.
     */
    @Override
    protected Record[] aLG() {
        return new Record[] {
                valueList, calcModeValue, fromValue, toValue
        };
    }

    @Override
    public long getAtomType() {
        return RecordTypes.TimeAnimateBehaviorAtom.typeID;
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
        return RecordTypes.TimeAnimateBehaviorContainer.typeID;
    }

    public VariantAtom getCalcModeValue() {
        return calcModeValue;
    }

    public VariantAtom getFromValue() {
        return fromValue;
    }

    public VariantAtom getToValue() {
        return toValue;
    }

    public TimeAnimationValueList getValueList() {
        return valueList;
    }

    public TimeAnimateBehaviorAtom createAtom() {
        return new TimeAnimateBehaviorAtom();
    }

    /**
     * Creates the list lazily on the first entry and then sets the atom's additive flag.
     * handleOtherChild checks that flag before it accepts a parsed value list.
     */
    public void addValueEntry(TimeAnimationValueList.ValueEntry value) {
        if(valueList == null) {
            valueList = new TimeAnimationValueList();
        }
        valueList.addEntry(value);
        ((TimeAnimateBehaviorAtom)behaviorAtom).setAdditiveFlag(true);
    }


    /**
     * This setter and the two below cast the inherited behaviorAtom to TimeAnimateBehaviorAtom, so
     * they rely on that atom already being in place.
     */
    public void setCalcModeValue(VariantAtom calcModeValue) {
        this.calcModeValue = calcModeValue;
        ((TimeAnimateBehaviorAtom)behaviorAtom).setCalcModeFlag(true);
    }

    public void setFromValue(VariantAtom fromValue) {
        this.fromValue = fromValue;
        ((TimeAnimateBehaviorAtom)behaviorAtom).setFromFlag(true);
    }


    public void setToValue(VariantAtom toValue) {
        this.toValue = toValue;
        ((TimeAnimateBehaviorAtom)behaviorAtom).setToFlag(true);
    }

    @Override
    protected void handleOtherChild(Record r) {
        // Variants are told apart by record instance: 1 is calc mode, 2 is from and 3 is to, and
        // other instances are ignored. A variant is kept only while no value list has been
        // assigned and the atom's matching flag is set. A value list that appears earlier among
        // the children therefore suppresses later variants.
        if(r.getRecordType() == RecordTypes.TimeVariantAtom.typeID) {
            VariantAtom variant = (VariantAtom)r;
            switch (variant.getRecordInstance()) {
                case 0x01:
                    if(valueList == null && ((TimeAnimateBehaviorAtom)behaviorAtom).getCalcModeFlag()) {
                        calcModeValue = variant;
                    }
                    break;
                case 0x02:
                    if(valueList == null && ((TimeAnimateBehaviorAtom)behaviorAtom).getFromFlag()) {
                        fromValue = variant;
                    }
                    break;
                case 0x03:
                    if(valueList == null && ((TimeAnimateBehaviorAtom)behaviorAtom).getToFlag()) {
                        toValue = variant;
                    }
                    break;
            }
        } else if (r.getRecordType() == RecordTypes.TimeAnimationValueList.typeID) {
            // The value list is kept only when the atom's additive flag is set, the same flag that
            // addValueEntry sets.
            if(((TimeAnimateBehaviorAtom)behaviorAtom).getAdditiveFlag()) {
                valueList = (TimeAnimationValueList) r;
            }
        }
    }
}
