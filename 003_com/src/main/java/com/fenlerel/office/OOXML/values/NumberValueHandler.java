package com.fenlerel.office.OOXML.values;

import com.fenlerel.office.OOXML.PropertyListener;
import com.fenlerel.office.OOXML.properties.DoubleProperty;

/**
 * Parses the value as a DoubleProperty; v is null when the element has no attributes.
 */
public class NumberValueHandler extends ValueHandler{

	public NumberValueHandler(String name, PropertyListener target){ super(name, target); }

	@Override
	public void onValue(String v){
		if(target != null){
			DoubleProperty dp = new DoubleProperty();
			dp.parseString(v);
			target.onProperty(dp);
		}
	}


}
