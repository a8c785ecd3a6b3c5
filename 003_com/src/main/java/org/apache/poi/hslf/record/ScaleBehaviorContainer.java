package org.apache.poi.hslf.record;

public class ScaleBehaviorContainer extends AbstractBehaviorContainer {
    public ScaleBehaviorContainer() {
        super(Type.SCALE);
    }

    protected ScaleBehaviorContainer(byte[] source, int start, int len) {
        super(source, start, len, Type.SCALE);
    }

    @Override
    protected bi[] aLG() {
        return new bi[0];
    }

    @Override
    public long aLJ() {
        return bl.TimeScaleBehaviorAtom.emy;
    }

    @Override
    public a aLL() {
        return createScaleBehaviorAtom();
    }

    @Override
    public long aLM() {
        return bl.TimeScaleBehaviorContainer.emy;
    }

    public ScaleBehaviorAtom createScaleBehaviorAtom() {
        return new ScaleBehaviorAtom();
    }
}
