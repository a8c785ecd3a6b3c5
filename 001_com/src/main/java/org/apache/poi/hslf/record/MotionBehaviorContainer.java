/*
 * Record container for a motion behavior that holds at most one trigger TimeVariantAtom. The
 * trigger is returned as its only extra child and may be null.
 */
package org.apache.poi.hslf.record;

public class MotionBehaviorContainer extends AbstractBehaviorContainer
{
    private TimeVariantAtom trigger;

    @Override
    public ReflectiveRecord createBehaviorAtom() {
        return createMotionAtom();
    }

    public MotionBehaviorContainer()
    {
        super(Type.MOTION);
    }

    protected MotionBehaviorContainer(byte [] source, int startIdx, int len)
    {
        super(source, startIdx, len, Type.MOTION);
    }

    @Override
    protected void handleOtherChild(ChildRecord child)
    {
        // Any variant atom is taken, whatever its variant type or the motion atom's reverse flag.
        // A later one replaces an earlier one, and children are not forwarded to the base handler.
        if (child.getRecordType() == RecordTypes.TimeVariantAtom.typeID) {
            trigger = (TimeVariantAtom)child;
        }
    }

    @Override
    public long getRecordType()
    {
        return RecordTypes.TimeMotionBehaviorContainer.typeID;
    }

    @Override
    public long getAtomType() {
        return RecordTypes.TimeMotionBehaviorAtom.typeID;
    }

    public TimeVariantAtom getTrigger() {
        return trigger;
    }
    public void setTrigger(TimeVariantAtom trigger) {
        this.trigger = trigger;
        // Setting a trigger also sets reverse on the motion atom, so behaviorAtom must already be
        // a MotionBehaviorAtom.
        MotionBehaviorAtom mba = (MotionBehaviorAtom)behaviorAtom;
        mba.setReverse(true);
    }

    public MotionBehaviorAtom createMotionAtom() {
        return new MotionBehaviorAtom();
    }
    

    @Override
    protected ChildRecord [] getChildren()
    {
        return (new ChildRecord [] {
            trigger,
        });
    }
 
}
