package org.apache.poi.hslf.record;

public class TimeAnimateBehaviorContainer extends AbstractBehaviorContainer {

    /**
     * Value list for intermediate values between the start and end value of the animation.
     * If there is such a list, the behavior attribute is TimeAnimateBehaviorAtom.isAutoReverse()
     */
    private TimeAnimationValueList valueList;

    /**
     * additive animation operation for the animated value<br/>
     * If there is such an animation, the behavior attribute is TimeAnimateBehaviorAtom.isAdditive()
     */
    private TimeVariantAtom byAnimation;

    /**
     * accumulative animation operation for the animated value<br/>
     * If there is such an animation, the behavior attribute is TimeAnimateBehaviorAtom.isAccumulate()
     */
    private TimeVariantAtom fromAnimation;

    /**
     * transform animation operation for the animated value<br/>
     * If there is such an animation, the behavior attribute is TimeAnimateBehaviorAtom.isTransform()
     */
    private TimeVariantAtom toAnimation;

    @Override
    public a bqt() {
        return createAtom();
    }

    public TimeAnimateBehaviorContainer() {
        super(Type.ANIMATE);
    }

    protected TimeAnimateBehaviorContainer(byte[] source, int start, int len) {
        super(source, start, len, Type.ANIMATE);
    }

    @Override
    protected void f(bk child) {
        if (child.bqu() == bn.TimeVariantAtom.fcF) {
            TimeVariantAtom atom = (TimeVariantAtom) child;
            switch (atom.btD()) {
            case 1:
                if (valueList == null && ((TimeAnimateBehaviorAtom)fai).isAdditive()) byAnimation = atom;
                break;
            case 2:
                if (valueList == null && ((TimeAnimateBehaviorAtom)fai).isAccumulate()) fromAnimation = atom;
                break;
            case 3:
                if (valueList == null && ((TimeAnimateBehaviorAtom)fai).isTransform()) toAnimation = atom;
                break;
            default:
            }
        } else if (child.bqu() == bn.TimeAnimationValueList.fcF) {
            if (((TimeAnimateBehaviorAtom)fai).isAutoReverse()) valueList = (TimeAnimationValueList) child;
        }
    }

    @Override
    public long bqu() {
        return bn.TimeAnimateBehaviorContainer.fcF;
    }

    @Override
    public long bqr() {
        return bn.TimeAnimateBehaviorAtom.fcF;
    }

    /**
     * @return the byAnimation, if set
     */
    public TimeVariantAtom getBy() {
        return byAnimation;
    }

    /**
     * @return the fromAnimation, if set
     */
    public TimeVariantAtom getFrom() {
        return fromAnimation;
    }

    /**
     * @return the toAnimation, if set
     */
    public TimeVariantAtom getTo() {
        return toAnimation;
    }

    /**
     * @return the valueList or null if no value list has been set yet
     */
    public TimeAnimationValueList getValueList() {
        return valueList;
    }

    public void addValue(TimeAnimationValueList.Entry value) {
        if (valueList == null) valueList = new TimeAnimationValueList();
        valueList.addEntry(value);

        // side-effect: setting it now
        ((TimeAnimateBehaviorAtom)fai).setAutoReverse(true);
    }

    public TimeAnimateBehaviorAtom createAtom() {
        return new TimeAnimateBehaviorAtom();
    }

    public void setBy(TimeVariantAtom byAnimation) {
        this.byAnimation = byAnimation;

        // side-effect: setting it now
        ((TimeAnimateBehaviorAtom)fai).setAdditive(true);
    }

    public void setFrom(TimeVariantAtom fromAnimation) {
        this.fromAnimation = fromAnimation;

        // side-effect: setting it now
        ((TimeAnimateBehaviorAtom)fai).setAccumulate(true);
    }

    public void setTo(TimeVariantAtom toAnimation) {
        this.toAnimation = toAnimation;

        // side-effect: setting it now
        ((TimeAnimateBehaviorAtom)fai).setTransform(true);
    }

    @Override
    protected bk[] bqo() {
        return new bk[]{
            valueList, byAnimation, fromAnimation, toAnimation
        };
    }

}
