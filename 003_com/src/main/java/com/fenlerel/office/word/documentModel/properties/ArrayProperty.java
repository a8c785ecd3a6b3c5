/*
 * Wraps an ordered list of elements as one property value. Equality checks sizes first, then
 * compares elements pairwise in order with equals; hashCode hashes the whole list with a fixed
 * seed. The constructor keeps the list it is given rather than copying it, so later changes to
 * that list show through this property.
 */
package com.fenlerel.office.word.documentModel.properties;

import com.fenlerel.util.HashCodeUtil;

import java.util.ArrayList;
import java.util.Iterator;

/*
 * An ArrayProperty contains a list of elements. 
 * The class parameter must implement the IArrayPropertyElement interface.
 */
public class ArrayProperty<T extends IArrayPropertyElement> extends Property
{
	private static final long serialVersionUID = -6064899620691623830L;
	
	protected ArrayList<T> _elements;
	
	public ArrayProperty(ArrayList<T> elements)
	{
		assert elements != null;
		_elements = elements;
	}
	
	@Override
	public boolean isEqualTo(Property prop)
	{
		if (!(prop instanceof ArrayProperty<?>))
			return false;
		
		ArrayProperty<?> arrProp = (ArrayProperty<?>)prop;
		
		// Checking sizes first lets the loop below advance both iterators together without either
		// running out.
		if (_elements.size() != arrProp.size())
			return false;
		
		Iterator<T> it1 = _elements.iterator();
		Iterator<?> it2 = arrProp._elements.iterator();
		
		while (it1.hasNext())
			if (!it1.next().equals(it2.next()))
				return false;
		
		return true;
	}
	
    @Override
	public int hashCode() {
    	return HashCodeUtil.hash(23, _elements);
    }
    
    public int size() {
    	return _elements.size();
    }
    
    public T getElement(int index) {
    	return _elements.get(index);
    }

	@Override
	public String toString()
	{
		// Uses the runtime class name, so the output reads like "ArrayProperty[a, b]", with ", "
		// only between elements.
		String prefix = this.getClass().getSimpleName() + "[";
		String res = prefix;
		
		Iterator<T> it = _elements.iterator();
		while (it.hasNext())
		{
			res += it.next().toString();
			if (it.hasNext())
				res += ", ";
		}
		
		return res + "]";
	}
}
