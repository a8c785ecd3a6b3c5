/*
 * Holds the type, location and length of a data block as three values fixed at construction.
 * getOffset and getLength are aliases for the location and length getters.
 */
package com.fenlerel.office.word.documentModel.properties;

public class UnknownDataElement implements IArrayPropertyElement
{
	private static final long serialVersionUID = 7208025722405592864L;
	
    protected int _dataType;
    protected int _dataLocation;
    protected int _dataLength;

    public UnknownDataElement(int type, int location, int length)
	{
        _dataType = type;
        _dataLocation = location;
        _dataLength = length;
    }

    public int getDataType()
	{
        return _dataType;
    }

    public int getDataLocation()
	{
        return _dataLocation;
    }

    public int getDataLength()
	{
        return _dataLength;
    }

    @Override
    public Object clone()
	{
        // Builds a new element from the three fields instead of calling super.clone.
        return new UnknownDataElement(_dataType, _dataLocation, _dataLength);
    }

    /** Same as getDataLocation. */
    public int getOffset()
    {
        return getDataLocation();
    }

    /** Same as getDataLength. */
    public int getLength()
    {
        return getDataLength();
    }
}
