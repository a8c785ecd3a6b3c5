/*
 * Record container for a color behavior. The constructors pass the color type to the shared base,
 * and the record and atom type IDs identify the container and its TimeColorBehaviorAtom.
 */
package org.apache.poi.hslf.record;

public class ColorBehaviorContainer extends AbstractBehaviorContainer
{
    @Override
    public ReflectiveRecord createBehaviorAtom()
    {
        return createColorAtom();
    }

    public ColorBehaviorContainer()
    {
        super(Type.COLOR);
    }

    protected ColorBehaviorContainer(byte [] source, int startIdx, int len)
    {
        super(source, startIdx, len, Type.COLOR);
    }

    @Override
    public long getRecordType()
    {
        return RecordTypes.TimeColorBehaviorContainer.typeID;
    }

    @Override
    public long getAtomType()
    {
        return RecordTypes.TimeColorBehaviorAtom.typeID;
    }

    public TimeColorBehaviorAtom createColorAtom()
    {
        return new TimeColorBehaviorAtom();
    }

    @Override
    protected ChildRecord [] getChildren()
    {
        return new ChildRecord[0];
    }
}
