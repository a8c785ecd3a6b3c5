/*
 * Record container for a command behavior that may hold one trigger TimeVariantAtom. Parsing keeps
 * a trigger only while the command atom's reverse flag is on, and setTrigger turns that flag on,
 * so a stored trigger and its flag agree.
 */
package org.apache.poi.hslf.record;

public class CommandBehaviorContainer extends AbstractBehaviorContainer
{
    private TimeVariantAtom trigger;

    @Override
    public ReflectiveRecord createBehaviorAtom() {
        return createCommandAtom();
    }

    public CommandBehaviorContainer()
    {
        super(Type.COMMAND);
    }

    protected CommandBehaviorContainer(byte [] source, int startIdx, int len)
    {
        super(source, startIdx, len, Type.COMMAND);
    }

    @Override
    protected void handleOtherChild(ChildRecord child)
    {
        if (RecordTypes.TimeVariantAtom.typeID == child.getRecordType()) {
            TimeVariantAtom tva = (TimeVariantAtom)child;
            CommandBehaviorAtom cba = (CommandBehaviorAtom)behaviorAtom;
            if (cba.getReverse() && tva.getVariantType() == 1) {
                trigger = tva;
            }
        }
        super.handleOtherChild(child);
    }

    @Override
    protected ChildRecord [] getChildren()
    {
        return (new ChildRecord [] {
            trigger,
        });
    }

    @Override
    public long getAtomType()
    {
        return RecordTypes.TimeCommandBehaviorAtom.typeID;
    }

    public CommandBehaviorAtom createCommandAtom()
    {
        return new CommandBehaviorAtom();
    }

    @Override
    public long getRecordType()
    {
        return RecordTypes.TimeCommandBehaviorContainer.typeID;
    }

    public void setTrigger(TimeVariantAtom trigger)
    {
        // Also sets reverse on the atom, because parsing accepts a trigger only when that flag is
        // on.
        this.trigger = trigger;
        CommandBehaviorAtom cba = (CommandBehaviorAtom)behaviorAtom;
        cba.setReverse(true);
    }

    public TimeVariantAtom getTrigger() {
        return trigger;
    }


}
