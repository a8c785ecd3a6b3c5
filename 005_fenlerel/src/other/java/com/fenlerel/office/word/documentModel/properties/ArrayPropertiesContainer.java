/*
 * Holds properties for a contiguous range of integer names in a fixed array, where name minus the
 * base name picks the slot. A count of non-null slots is kept in step by setProperty and backs
 * isEmpty. copy duplicates both the array and the count, so the copy can be changed on its own.
 */
package com.fenlerel.office.word.documentModel.properties;

public class ArrayPropertiesContainer
	extends ElementProperties
{
	private static final long serialVersionUID = -984179215280581397L;

	@Override
	public Object clone(){return copy();}	
	
	/**
	 * With base 100 and length 5, names 100 to 104 are covered and every slot starts null.
	 */
	public ArrayPropertiesContainer(int baseName, int length)
	{
		_baseName = baseName;
		_properties = new Property[length];
	}
	
	int _baseName;
	Property[] _properties;
	int _numberOfSetProperties = 0;
	
	@Override
	public boolean isEmpty()
	{
		return _numberOfSetProperties == 0;
	}
	
    @Override
    public final Property getRawProperty(int name)
    {
    	// A name outside the range, such as 105 in that example, gives null instead of an index
    	// error.
    	if (name < _baseName || name >= _baseName + _properties.length)
    		return null;
    	
    	return _properties[name - _baseName];
    }
    
    public boolean accepts(int name, Property property)
    {
    	return name >= _baseName && name < _baseName + _properties.length;
    }
    
    public final void setProperty(int name, Property value)
    {
    	// Only the name range is checked, so a null value is allowed and clears a covered slot.
    	if (!accepts(name, value))
    		throw new IllegalArgumentException("Wrong property.");

    	// The count moves only on null-to-value and value-to-null changes; replacing one value
    	// with another leaves it unchanged.
    	if (_properties[name - _baseName] == null && value != null)
    		_numberOfSetProperties++;
    	else if (_properties[name - _baseName] != null && value == null)
    		_numberOfSetProperties--;
    	
    	_properties[name - _baseName] = value;
    }
    
   	@Override
   	public ElementProperties copy()
	{
		ArrayPropertiesContainer result = (ArrayPropertiesContainer) super.copy();
		int n = _properties.length;
		// super.copy shares the array reference, so a new array is needed here; the Property
		// objects themselves stay shared.
		result._properties = new Property[n];
		System.arraycopy(_properties, 0, result._properties, 0, n);
		result._numberOfSetProperties = _numberOfSetProperties;
		return result;
	}

	@Override
	public void copyTo(HashMapElementProperties pp)
	{
		for (int i = 0, n = _properties.length; i < n; i++)
			pp.putProperty(_baseName + i, _properties[i]);
	}
	
	@Override
	public String toString()
	{
		StringBuilder string = new StringBuilder();
		
		for (int i = 0, n = _properties.length; i < n; i++)
		{
			int name = _baseName + i;
						
			Property property = _properties[i];
   	   		if (property == null)
   	   			continue;
   	   
   	   		String propertyName = PropertyNames.nameOf(name);
   	   		if (propertyName != null) 
   	   			string.append(propertyName);
   	   		else
   	   			string.append(name);
   	   		string.append("=");
   	   		string.append(property.toString());
   	   		string.append("\n");
		}
		
		return string.toString();
	}
}
