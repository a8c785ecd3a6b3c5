package com.fenlerel.office.word.documentModel.properties;

import java.io.Serializable;

public abstract class ElementProperties
	extends PropertySource
    implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	static
	{
		// Registers display names for the ids shared by every property set.
		PropertyNames.putName(0, "StyleId");
		PropertyNames.putName(1, "SimpleUnknownData");
		PropertyNames.putName(2, "UnknownDataProperties");
	}
	
    @Override
    public Object clone()
    {
    	return copy();
    }

    /**
	 * Creates a completely independent copy of the object whose data is not shared in any way with the received instance.
	 */
	public ElementProperties copy()
	{
		try {
			// Object.clone copies fields shallowly. Subclasses with mutable fields must re-create
			// them, as ArrayPropertiesContainer does with its array.
			return (ElementProperties)super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			// The class implements Cloneable, so this branch is not expected to run.
			assert false;
			return null;
		}
	}
	
	public abstract void copyTo(HashMapElementProperties pp);

	public abstract boolean isEmpty();

}
