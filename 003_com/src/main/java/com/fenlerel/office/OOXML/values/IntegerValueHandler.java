/*
 * Turns the element's val text into an IntegerProperty via parseString and passes it to target;
 * with a null target the value is ignored.
 */
package com.fenlerel.office.OOXML.values;

import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.PropertyListener;
import com.fenlerel.office.OOXML.properties.IntegerProperty;

public class IntegerValueHandler extends ValueHandler
{

	public IntegerValueHandler(String name, PropertyListener target)
	{
		super(name, target);
	}

	@Override
	public void onValue(String v) throws OOXMLException{
		if (target != null)
		{
			IntegerProperty value = new IntegerProperty();
			value.parseString(v);
			target.onProperty(value);
		}
	}

}
