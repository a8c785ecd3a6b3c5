/*
 * Record container for an effect behavior with up to three trigger TimeVariantAtoms: entry, exit
 * and hold. Each slot is filled during parsing only when the matching flag on the effect atom is
 * set. The entry and exit setters turn that flag on, so a stored trigger and its flag agree.
 * getChildren returns all three slots, and any of them may be null.
 */
package org.apache.poi.hslf.record;

public class EffectBehaviorContainer extends AbstractBehaviorContainer
{
    private TimeVariantAtom entryTrigger, exitTrigger, holdTrigger;

    @Override
    public ReflectiveRecord createBehaviorAtom() {
        return createEffectAtom();
    }

    public EffectBehaviorContainer()
    {
        super(Type.EFFECT);
    }

    protected EffectBehaviorContainer(byte [] source, int startIdx, int len)
    {
        super(source, startIdx, len, Type.EFFECT);
    }

    @Override
    protected void handleOtherChild(ChildRecord child)
    {
        // The variant type picks the slot: 1 is entry if autoReverse is set, 2 is exit if smooth
        // is set, and 3 is hold if accumulate is set. Other types, or a clear flag, drop the atom.
        // A later match overwrites an earlier one, and children are not forwarded to the base
        // handler.
        if (child.getRecordType() == RecordTypes.TimeVariantAtom.typeID) {
            TimeVariantAtom tva = (TimeVariantAtom)child;
            EffectBehaviorAtom eba = (EffectBehaviorAtom)behaviorAtom;
            switch (tva.getVariantType()) {
                case 1:
                    if (eba.getAutoReverse()) {
                        entryTrigger = tva;
                    }
                    break;
                case 2:
                    if (eba.getSmooth()) {
                        exitTrigger = tva;
                    }
                    break;
                case 3:
                    if (eba.getAccumulate()) {
                        holdTrigger = tva;
                    }
                    break;
                default: break;
            }
        }
    }

    @Override
    public long getRecordType()
    {
        return RecordTypes.TimeEffectBehaviorContainer.typeID;
    }

    public TimeVariantAtom getEntryTrigger()
    {
        return entryTrigger;
    }

    public TimeVariantAtom getExitTrigger()
    {
        return exitTrigger;
    }

    @Override
    public long getAtomType() {
        return RecordTypes.TimeEffectBehaviorAtom.typeID;
    }

    public EffectBehaviorAtom createEffectAtom()
    {
        return new EffectBehaviorAtom();
    }

    public void setExitTrigger(TimeVariantAtom exitTrigger) {
        this.exitTrigger = exitTrigger;
        ((EffectBehaviorAtom)behaviorAtom).setSmooth(true);
    }
    public void setEntryTrigger(TimeVariantAtom entryTrigger) {
        this.entryTrigger = entryTrigger;
        ((EffectBehaviorAtom)behaviorAtom).setAutoReverse(true);
    }

    @Override
    protected ChildRecord[] getChildren()
    {
        return new ChildRecord[] { entryTrigger, exitTrigger, holdTrigger };
    }
}
