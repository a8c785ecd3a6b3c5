package com.fenlerel.office.OOXML.values;

import com.fenlerel.office.OOXML.PropertyListener;
import com.fenlerel.office.OOXML.properties.BooleanProperty2;

/**
 * The value is parsed as a BooleanProperty2; v is null when the element has no
 * attributes.
 */
public class BooleanValueHandler extends ValueHandler{

	public BooleanValueHandler(String name, PropertyListener target){ super(name, target); }

	@Override
	public void onValue(String v){
		if(target != null){
			BooleanProperty2 bp = new BooleanProperty2();
			bp.parseString(v);
			target.onProperty(bp);
		}
	}


}
