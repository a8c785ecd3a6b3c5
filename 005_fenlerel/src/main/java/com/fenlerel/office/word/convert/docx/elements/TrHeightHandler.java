/*
 * Reads the val and hRule attributes of a trHeight element and reports them to a TrHeightListener
 * through two separate calls when the element starts. Each attribute is reported only if it is
 * present.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.values.IntValue;
import com.fenlerel.office.word.documentModel.properties.IntProperty;

import org.xml.sax.Attributes;

public class TrHeightHandler extends ElementHandler
{
	///////////////////// Constructors ////////////////////

	public TrHeightHandler(TrHeightListener heightListener)
	{
		super("trHeight");
		this.heightListener = heightListener;
	}

	///////////////////// Fields ////////////////////

	protected TrHeightListener heightListener;

	///////////////////// Overrides ////////////////////

	@Override
	public void startElement(String currentElement, Attributes attr, BaseOoxmlHandler p)
	{
		super.startElement(currentElement, attr, p);

		// With a null listener the element is still started, but neither attribute is read or
		// reported.
		if (heightListener != null)
		{
			// val
			String value = getAttributeValue(attr, "val", p);
			if (value != null)
			{
				IntValue intValue = new IntValue();
				// The val string is parsed by IntValue, and the result is cast to Integer before
				// wrapping, so a height of 400 is passed as IntProperty 400.
				intValue.parse(value);
				heightListener.setHeight(IntProperty.create((Integer)intValue.getValue()));
			}

			// hRule
			value = getAttributeValue(attr, "hRule", p);
			if (value != null)
			{
				int rule = 0;
				// auto gives 0, exact gives 1 and atLeast gives 2. Any other string falls back to
				// 0, the same as auto.
				if (value.compareTo("auto") == 0)
					rule = 0;
				else if (value.compareTo("exact") == 0)
					rule = 1;
				else if (value.compareTo("atLeast") == 0)
					rule = 2;
				else
					rule = 0;

				heightListener.setHeightRule(IntProperty.create(rule));
			}
		}
	}

	///////////////////// Inner Classes ////////////////////

	public interface TrHeightListener
	{
		public void setHeight(IntProperty height);
		public void setHeightRule(IntProperty heightRule);
	}
}
