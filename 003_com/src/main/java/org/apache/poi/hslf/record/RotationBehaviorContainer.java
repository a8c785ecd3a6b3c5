package org.apache.poi.hslf.record;

public class RotationBehaviorContainer extends AbstractBehaviorContainer {
    public RotationBehaviorContainer() {
        super(Type.ROTATION);
    }

    protected RotationBehaviorContainer(byte[] source, int start, int len) {
        super(source, start, len, Type.ROTATION);
    }

    @Override
    protected bi[] aLG() {
        return new bi[0];
    }

    @Override
    public long aLJ() {
        return bl.TimeRotationBehaviorAtom.emy;
    }

    @Override
    public a aLL() {
        return createRotationBehaviorAtom();
    }

    @Override
    public long aLM() {
        return bl.TimeRotationBehaviorContainer.emy;
    }

    public cz createRotationBehaviorAtom() {
        return new cz();
    }
}
