/*
 * Maps the "val" attribute of a fraction "type" element to a numeric code and reports it to a
 * FractionPropsSink. A shared name-to-code table is built by the first constructor call;
 * startElement trims the value, looks it up, and calls setFractionType only on a match. A missing
 * attribute or an unknown name produces no call.
 */
package com.fenlerel.office.ooxml.math;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.math2.MathTagNames;
import com.fenlerel.office.math.constants.MathAlignment;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class FractionTypeHandler extends ElementHandler 
{
	/**
	 * Static and shared by all instances; it stays null until the first constructor fills it.
	 */
	static HashMap<String, Integer> typeCodes;
	/**
	 * get() has no null check before setFractionType, so the sink must outlive the parse.
	 */
	protected WeakReference<FractionPropsHandler.FractionPropsSink> owner;
	
	public FractionTypeHandler(FractionPropsHandler.FractionPropsSink newOwner) 
	{
		super("type");
		this.owner = new WeakReference<FractionPropsHandler.FractionPropsSink>(newOwner);
		
		// maps each fraction type name to its code, built once
		if (typeCodes==null)
		{
			typeCodes = new HashMap<String, Integer>();
			// Each key is the name stored at index code in FRACTION_TYPES, making the map the
			// inverse of that array for these four codes.
			typeCodes.put(MathTagNames.FRACTION_TYPES[MathAlignment.TYPE_DEFAULT], MathAlignment.TYPE_DEFAULT);
			typeCodes.put(MathTagNames.FRACTION_TYPES[MathAlignment.TYPE_LINEAR], MathAlignment.TYPE_LINEAR);
			typeCodes.put(MathTagNames.FRACTION_TYPES[MathAlignment.TYPE_NO_BAR], MathAlignment.TYPE_NO_BAR);
			typeCodes.put(MathTagNames.FRACTION_TYPES[MathAlignment.TYPE_SKEWED], MathAlignment.TYPE_SKEWED);
		}
	}		
	
	public void startElement(String uri, Attributes attrs, BaseOoxmlHandler handler)
		throws OOXMLException 
	{
		super.startElement(uri, attrs, handler);
		
		// Reads "val" in the namespace with id -9; null when the attribute is absent.
		String value = getAttributeValue(attrs, "val", -9, handler);
		if (value!=null)
		{
			// Leading and trailing whitespace is removed before the lookup, so padded names still
			// match.
			Integer type = typeCodes.get(value.trim());
			if (type!=null)
			{
				owner.get().setFractionType(type);
			}
		}
	}
}
