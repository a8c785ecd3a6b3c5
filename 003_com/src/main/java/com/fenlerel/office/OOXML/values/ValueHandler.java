/*
 * Base for elements whose value sits in a val attribute: onStart reads it and calls onValue, which
 * subclasses override to build a property for target; the base onValue does nothing.
 */
package com.fenlerel.office.OOXML.values;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.PropertyListener;

import org.xml.sax.Attributes;

public class ValueHandler extends ElementHandler{

	protected PropertyListener target;

	public ValueHandler(String qname, PropertyListener target){
		super(qname);
		this.target = target;
	}

	@Override
	public void handleChild(BaseOoxmlHandler parser, String qname, Attributes attributes)
		throws OOXMLException{

		// Value elements may not have children: with assertions enabled the assert fails,
		// otherwise OOXMLException is thrown.
		assert(false);
        throw new OOXMLException();
	}

	@Override
	public void onStart(String qname, Attributes attributes, BaseOoxmlHandler parser)
		throws OOXMLException{

		super.onStart(qname, attributes, parser);
		if (attributes.getLength() == 0)
			onValue(null);
		else
		{
			// Only attribute 0 is checked, so <x w:val="1"/> yields "1", but a first attribute
			// with another local name throws even if val follows.
			String s = localName(attributes.getQName(0), parser);
			if (s.compareTo("val") != 0)
				throw new OOXMLException();
			onValue(attributes.getValue(0));
		}
	}

	protected void onValue(String v) throws OOXMLException{ }
}
