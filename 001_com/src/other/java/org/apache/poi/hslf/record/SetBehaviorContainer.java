/*
 * Set variant of the behavior container. Besides the SetBehaviorAtom it may hold one
 * TimeVariantAtom, kept when parsed and written back through getChildren. applyColorAttribute
 * marks the atom's value as a color when the behavior's first attribute name is in a fixed list.
 */
package org.apache.poi.hslf.record;

public class SetBehaviorContainer extends AbstractBehaviorContainer {

    /**
     * Attribute names that applyColorAttribute matches exactly, case-sensitive.
     */
    private static final String[] COLOR_ATTRIBUTE_NAMES = {"ppt_c", "fillcolor",
        "style.color", "imageData.chromakey", "fill.color", "fill.color2",
        "stroke.color", "stroke.color2", "shadow.color", "shadow.color2",
        "extrusion.color"};

    /**
     * Null unless a qualifying variant was parsed or setVariant was called.
     */
    private TimeVariantAtom variant;

    @Override
    public ReflectiveRecord createBehaviorAtom() {
        return createSetAtom();
    }

    public SetBehaviorContainer() {
        super(Type.SET);
    }

    protected SetBehaviorContainer(byte[] source, int start, int len) {
        super(source, start, len, Type.SET);
    }

    @Override
    protected void handleOtherChild(ChildRecord child) {
        if (RecordTypes.TimeVariantAtom.typeID == child.getRecordType()) {
            TimeVariantAtom variantAtom = (TimeVariantAtom) child;
            if (((SetBehaviorAtom) behaviorAtom).isReverse()
                    && variantAtom.getVariantType() == 1) {
                variant = variantAtom;
            }
        }
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeSetBehaviorContainer.typeID;
    }

    @Override
    public long getAtomType() {
        return RecordTypes.TimeSetBehaviorAtom.typeID;
    }

    public TimeVariantAtom getVariant() {
        return variant;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "_varTo=" + variant
                + ", atom._valueType=" + ((SetBehaviorAtom) behaviorAtom).getValueType();
    }

    public SetBehaviorAtom createSetAtom() {
        return new SetBehaviorAtom();
    }

    /**
     * Also sets the atom's reverse flag, which the parsing rule above needs before it will keep
     * the variant again.
     */
    public void setVariant(TimeVariantAtom variant) {
        this.variant = variant;
        ((SetBehaviorAtom) behaviorAtom).setReverse(true);
    }

    /**
     * Only the first attribute name is checked. For example, "fill.color" sets value type 2 and
     * flag bit 1 in the atom, while an empty name list or an unlisted name changes nothing.
     */
    public void applyColorAttribute() {
        if (timeBehavior.getAttributeNames().getCount() > 0) {
            String name = (String) timeBehavior.getAttributeNames().getItem(0).getValue();
            for (String s : COLOR_ATTRIBUTE_NAMES) {
                if (s.equals(name)) {
                    ((SetBehaviorAtom) behaviorAtom).setValueType(2);
                    break;
                }
            }
        }
    }

    @Override
    protected ChildRecord[] getChildren() {
        // Holds the variant even when it is null.
        return new ChildRecord[]{variant};
    }
}
