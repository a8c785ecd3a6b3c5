/*
 * Wraps an ordered list of array elements as one property value, compared element by element and
 * printed as a bracketed list.
 */
package com.fenlerel.office.word.documentModel.properties;

import com.fenlerel.util.HashUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class ArrayProperty<T extends IArrayPropertyElement> extends Property
{
	private static final long serialVersionUID = -6064899620691623830L;
	
	protected ArrayList<T> _elements;
	
	public ArrayProperty(ArrayList<T> elements)
	{
		assert (elements != null);
		// The caller's list is kept, not copied, so later changes to it show in this property.
		_elements = elements;
	}
	
	public int size()
	{
		return _elements.size();
	}
	
	public T getElement(int index)
	{
		return _elements.get(index);
	}

	@Override
	public boolean isEqualTo(Property property)
	{
		// Any ArrayProperty passes the type check, whatever its element type; equal sizes and then
		// pairwise equals in list order decide the result.
		if (!(property instanceof ArrayProperty<?>))
			return false;
		ArrayProperty<T> othArrayProperty = (ArrayProperty<T>)property;
		
		// Compare number of elements
		if (_elements.size() != othArrayProperty.size())
			return false;
		
		// Compare elements
		Iterator<T> itElements = _elements.iterator();
		Iterator<T> itOthElements = othArrayProperty._elements.iterator();
		
		T element, othElement;
		while (itElements.hasNext())
		{
			element = itElements.next();
			othElement = itOthElements.next();
			if (!element.equals(othElement))
				return false;
		}
		
		return true;
	}
	
	@Override
	public int hashCode()
	{
		return HashUtils.hash(23, _elements);
	}
	
	@Override
	public String toString()
	{
		// With two ColumnElements this gives, for example, "ArrayProperty[(1, 2), (3, 4)]", using
		// the runtime class's simple name.
		String result = getClass().getSimpleName() + "[";
		
		Iterator<T> itElements = _elements.iterator();
		while (itElements.hasNext())
		{
			T element = itElements.next();
			
			result += element.toString();
			
			// Add a comma if there is another element
			if (itElements.hasNext())
				result += ", ";
		}
		
		result += "]";
		
		return result;
	}
}
