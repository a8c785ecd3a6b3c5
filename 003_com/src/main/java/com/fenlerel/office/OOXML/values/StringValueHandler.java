/*
 * Wraps the element's val text, or null for an element without attributes, in a StringProperty2
 * and passes it to target when one is set.
 */
package com.fenlerel.office.OOXML.values;

import com.fenlerel.office.OOXML.PropertyListener;
import com.fenlerel.office.OOXML.properties.StringProperty2;

public class StringValueHandler extends ValueHandler {

	public StringValueHandler(String qname, PropertyListener target){
		super(qname, target);
	}

	@Override
	public void onValue(String v){
		if(target != null)
			target.onProperty(new StringProperty2(v));
	}
}
