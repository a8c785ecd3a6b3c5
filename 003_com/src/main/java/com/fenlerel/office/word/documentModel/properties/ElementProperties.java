/*
 * Base for property containers. copyTo writes a container's properties into a hash-map container,
 * applyTo is a fixed alias for it, and copy/clone produce a shallow field-by-field copy that
 * subclasses extend for their own mutable state. The static block registers display names for
 * names 0, 1 and 2.
 */
package com.fenlerel.office.word.documentModel.properties;

import java.io.Serializable;

public abstract class ElementProperties extends PropertySource implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;
	
	public abstract void copyTo(HashMapElementProperties props);

	public final void applyTo(HashMapElementProperties props)
	{
		copyTo(props);
	}
	
	public abstract boolean isEmpty();


	public ElementProperties copy()
	{
		// do a shallow copy of this object and return the result
		try
		{
			// Shallow copy: arrays and maps stay shared until a subclass replaces them, as
			// ArrayPropertiesContainer.copy does with its array.
			return (ElementProperties)super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			// should not happen.
			assert false;
			// This class implements Cloneable, so super.clone does not throw here.
			return null;
		}
	}
	
	@Override
	public Object clone() {
		// Routing clone through copy means a subclass that overrides copy changes clone too.
		return copy();
	}
	
	static
	{
		PropertyNameRegistry.put(0, "StyleId");
		PropertyNameRegistry.put(1, "SimpleUnknownData");
		PropertyNameRegistry.put(2, "UnknownDataProperties");
	}
		
}
