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
    protected bi[] aLG() {
        return new bi[] { variable };
    }

    @Override
    public long aLJ() {
        return bl.TimeSetBehaviorAtom.emy;
    }

    @Override
    public a aLL() {
        return createSetBehaviorAtom();
    }

    @Override
    public long aLM() {
        return bl.TimeSetBehaviorContainer.emy;
    }

    public VariantAtom getVariable() {
        return variable;
    }

    public SetBehaviorAtom createSetBehaviorAtom() {
        return new SetBehaviorAtom();
    }

    public void updateValueType() {
        if (ekc.aOp().getVariantCount() > 0) {
            String targetAttribute = (String)ekc.aOp()
                    .getVariant(0).getValue();
            for (String element : SUPPORTED_COLOR_ATTRIBUTES) {
                if (element.equals(targetAttribute)) {
                    ((SetBehaviorAtom)ekd).setValueType(2);
                    return;
                }
            }
        }
    }

    @Override
    protected void f(bi child) {
        if (bl.TimeVariantAtom.emy == child.aLM()) {
            VariantAtom tmpAtom = (VariantAtom)child;
            if (((SetBehaviorAtom)ekd).isHasFlag() &&
                    tmpAtom.getRecordInstance() == 1) {
                variable = tmpAtom;
            }
        }
    }

    public void setVariable(VariantAtom variable) {
        this.variable = variable;
        ((SetBehaviorAtom)ekd).setHasFlag(true);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()
                + "_varTo=" + variable
                + ", atom._valueType="
                + ((SetBehaviorAtom)ekd).getValueType();
    }
}
