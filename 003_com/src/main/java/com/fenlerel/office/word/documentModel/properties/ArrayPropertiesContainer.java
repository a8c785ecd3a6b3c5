/*
 * Stores properties whose integer names form one contiguous block starting at a base name, in an
 * array indexed by name minus base. A running count of non-null slots lets isEmpty answer without
 * scanning, and setProperty keeps that count in step as slots go from null to a value and back.
 * copyTo writes every slot, null ones included, into a hash-map container under its name. copy
 * gives the copy its own array, so slots can change independently while the Property objects
 * themselves stay shared.
 */
package com.fenlerel.office.word.documentModel.properties;

public class ArrayPropertiesContainer extends ElementProperties
{
	private static final long serialVersionUID = -984179215280581397L;
	
	/**
	 * Number of non-null slots; only setProperty updates it, so writing the array directly would
	 * leave isEmpty wrong.
	 */
	int _numberOfSetProperties = 0;
	int _baseName;
	Property[] _properties;
	
	public ArrayPropertiesContainer(int baseName, int numberOfElements)
	{
		_baseName = baseName;
		_properties = new Property[numberOfElements];
	}

	@Override
	public void copyTo(HashMapElementProperties props) 
	{
		int n = _properties.length;
		for (int index = 0; index < n; ++index)
			props.setProperty(_baseName + index, _properties[index]);
	}

	@Override
	public ElementProperties copy()
	{
		ArrayPropertiesContainer res = (ArrayPropertiesContainer)super.copy();
		
		int n = _properties.length;
		res._properties = new Property[n];
		// Copies references only; both containers point at the same Property objects.
		System.arraycopy(_properties, 0, res._properties, 0, n);
		res._numberOfSetProperties = _numberOfSetProperties;
		
		return res;
	}
	
	@Override
	public Object clone() {
		return copy();
	}

	@Override
	public boolean isEmpty() { return _numberOfSetProperties == 0; }
	
	public boolean inRange(int PropertyName, Property prop)
	{
		// Accepts names in [base, base + length): with base 100 and 5 slots, names 100 to 104 pass
		// and 105 fails. The prop argument is not consulted.
		return PropertyName >= _baseName && PropertyName < _baseName + _properties.length;
	}
	 
	public final void setProperty(int PropertyName, Property prop)
	{
		if (!inRange(PropertyName, prop))
			throw new IllegalArgumentException("Wrong property.");
		
		// The count changes only on a null-to-value or value-to-null transition; replacing one
		// value with another leaves it unchanged.
		if (_properties[PropertyName - _baseName] == null && prop != null)
			++_numberOfSetProperties;
		else if (_properties[PropertyName - _baseName] != null && prop == null)
			--_numberOfSetProperties;
		
		_properties[PropertyName - _baseName] = prop;
	}
	
	@Override
	public final Property getRawProperty(int PropertyName)
	{
		// Out-of-range names return null here, whereas setProperty throws for them.
		if (PropertyName >= _baseName && PropertyName < _baseName + _properties.length)
			return _properties[PropertyName - _baseName];
		else
			return null;
	}

	@Override
	public String toString() 
	{
		StringBuilder sb = new StringBuilder();
		
		int n = _properties.length;
		
		for (int i = 0; i < n; ++i)
		{
			int propName = _baseName + i;
			Property prop = _properties[i];
			
			if (prop != null)
			{
				// Falls back to the bare number when no name is registered for it.
				String namesToStr = PropertyNameRegistry.getName(propName);
				if (namesToStr != null)
					sb.append(namesToStr);
				else	
					sb.append(propName);
				
				sb.append("=");
				sb.append(prop.toString());
				sb.append("\n");
			}
		}
		
		return sb.toString();
	}
}
