/*
 * Set form of AbstractBehaviorContainer, tied to TimeSetBehaviorContainer and TimeSetBehaviorAtom,
 * whose behavior atom is a SetBehaviorAtom. It also holds one VariantAtom, variable, which aLG
 * returns and which stays null until handleOtherChild or setVariable assigns it. updateValueType
 * switches the atom's value type to 2 when the first variant in timeBehavior names a color
 * attribute from the list.
 */
package org.apache.poi.hslf.record;

public class SetBehaviorContainer extends AbstractBehaviorContainer {
    private static final String[] SUPPORTED_COLOR_ATTRIBUTES = {
            "ppt_c",
            "fillcolor",
            "style.color",
            "imageData.chromakey",
            "fill.color",
            "fill.color2",
            "stroke.color",
            "stroke.color2",
            "shadow.color",
            "shadow.color2",
            "extrusion.color",
    };

    private VariantAtom variable;

    public SetBehaviorContainer() {
        super(Type.SET);
    }

    protected SetBehaviorContainer(byte[] source, int start, int len) {
        super(source, start, len, Type.SET);
    }

    @Override
    protected Record[] aLG() {
        return new Record[] { variable };
    }

    @Override
    public long getAtomType() {
        return RecordTypes.TimeSetBehaviorAtom.typeID;
    }

    @Override
    public RawAtom createBehaviorAtom() {
        return createSetBehaviorAtom();
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeSetBehaviorContainer.typeID;
    }

    public VariantAtom getVariable() {
        return variable;
    }

    public SetBehaviorAtom createSetBehaviorAtom() {
        return new SetBehaviorAtom();
    }

    public void updateValueType() {
        if (timeBehavior.getVariantList().getVariantCount() > 0) {
            // The first variant's value must be a String or the cast fails. Matching is exact and
            // case-sensitive, so "fill.color" sets type 2 while "Fill.Color" leaves it unchanged.
            String targetAttribute = (String)timeBehavior.getVariantList()
                    .getVariant(0).getValue();
            for (String element : SUPPORTED_COLOR_ATTRIBUTES) {
                if (element.equals(targetAttribute)) {
                    ((SetBehaviorAtom)behaviorAtom).setValueType(2);
                    return;
                }
            }
        }
    }

    @Override
    protected void handleOtherChild(Record child) {
        if (RecordTypes.TimeVariantAtom.typeID == child.getRecordType()) {
            VariantAtom tmpAtom = (VariantAtom)child;
            // A variant is taken only if behaviorAtom is already set with hasFlag on and the
            // variant's record instance is 1; a later match replaces an earlier one.
            if (((SetBehaviorAtom)behaviorAtom).isHasFlag() &&
                    tmpAtom.getRecordInstance() == 1) {
                variable = tmpAtom;
            }
        }
    }

    public void setVariable(VariantAtom variable) {
        this.variable = variable;
        ((SetBehaviorAtom)behaviorAtom).setHasFlag(true);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()
                + "_varTo=" + variable
                + ", atom._valueType="
                + ((SetBehaviorAtom)behaviorAtom).getValueType();
    }
}
