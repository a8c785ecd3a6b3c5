package com.fenlerel.office.word.documentModel.properties;

/**
 * Records a data item by type, location and length only. No payload is held by this class.
 */
public class SimpleUnknownDataProperty extends Property
{
	private static final long serialVersionUID = -3584883900929677861L;
	/**
	 * These shared defaults are public and non-final, so any code can change them at run time.
	 */
	public static int defaultDataType = 0;
	public static int defaultDataLocation = 1000;
	/**
	 * The first of the data type numbers that the importers give the data they keep.
	 */
	public static final int BASE_ID = 0, FIRST_ID = BASE_ID;
	
	protected int _dataType;
	protected int _dataLocation;
	protected int _dataLength;
	
	public SimpleUnknownDataProperty(int dataType, int dataLocation, int dataLength)
	{
		_dataType = dataType;
		_dataLocation = dataLocation;
		_dataLength = dataLength;
	}
	
	/**
	 * @return the dataType
	 */
	public int getDataType()
	{
		return _dataType;
	}

	/**
	 * @return the dataLocation
	 */
	public int getDataLocation()
	{
		return _dataLocation;
	}

	/**
	 * @return the dataLength
	 */
	public int getDataLength()
	{
		return _dataLength;
	}

	@Override
	public boolean isEqualTo(Property property)
	{
		if (!(property instanceof SimpleUnknownDataProperty))
			return false;
		SimpleUnknownDataProperty p = (SimpleUnknownDataProperty)property;
		// Equal only when all three fields match. The instanceof check also admits subclasses.
		if (_dataType != p._dataType)
			return false;
		if (_dataLocation != p._dataLocation)
			return false;
		if (_dataLength != p._dataLength)
			return false;
		return true;
	}

	@Override
	public String toString()
	{
		return "UnknownData(" + _dataType + ", " + _dataLocation + ", " + _dataLength + ")";
	}

	/** Offset of the recorded data (same as getDataLocation). */
	public int getOffset()
	{
		return getDataLocation();
	}

	/** Length of the recorded data (same as getDataLength). */
	public int getLength()
	{
		return getDataLength();
	}

	/** For data kept inline as a number: the value held in the location field. */
	public int getIntData()
	{
		return getDataLocation();
	}
}
