package com.fenlerel.office.OOXML.values;

import com.fenlerel.office.OOXML.PropertyListener;
import com.fenlerel.office.OOXML.properties.DoubleProperty2;

/**
 * Parses the value as a DoubleProperty2; v is null when the element has no attributes.
 */
public class NumberValueHandler extends ValueHandler{

	public NumberValueHandler(String name, PropertyListener target){ super(name, target); }

	@Override
	public void onValue(String v){
		if(target != null){
			DoubleProperty2 dp = new DoubleProperty2();
			dp.parseString(v);
			target.onProperty(dp);
		}
	}


}
