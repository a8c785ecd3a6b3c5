/*
 * Turns a width element's w and type attributes into a WidthProperty and reports it to a
 * WidthListener, together with the element's local name. Any element with this shape can use it.
 * Because the name is passed along, one listener can take widths from several sibling elements and
 * tell them apart.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.values.IntValue;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class WidthHandler extends ElementHandler
{
	///////////////////// Constructors ////////////////////

	public WidthHandler(WidthListener listener)
	{
		// This form passes null as the base element name. The second form names the owning
		// element.
		super(null);
		assert listener != null;
		this.widthListener = new WeakReference(listener);
	}

	public WidthHandler(WidthListener listener, String ownerName)
	{
		super(ownerName);
		assert listener != null;
		this.widthListener = new WeakReference(listener);
	}

	///////////////////// Fields ////////////////////

	protected WeakReference<WidthListener> widthListener;

	///////////////////// Overrides ////////////////////

	@Override
	public void startElement(java.lang.String currentelement, Attributes attr, BaseOoxmlHandler p)
	{
		super.startElement(currentelement, attr, p);

		// unknown:0 absolute:2 relative:1 auto:3
		final String attrPrefix = p.getOpenElement(-1).getPrefix();

		localName = getLocalName(currentelement, p);
		String wValue = attr.getValue(attrPrefix + "w");
		// A missing w leaves the width at 0.
		int w = 0;
		if (wValue != null)
		{
			IntValue intValue = new IntValue(wValue);
			w = (Integer)intValue.getValue();
		}
		String typeValue = attr.getValue(attrPrefix + "type");
		int type = 0;
		// auto gives 3, dxa 2, nil 0 and pct 1. A missing or unrecognised type becomes 3, so an
		// element with neither attribute yields type 3 and width 0.
		if (typeValue != null)
		{
			if (typeValue.compareTo("auto") == 0)
				type = 3;
			else if (typeValue.compareTo("dxa") == 0)
				type = 2;
			else if (typeValue.compareTo("nil") == 0)
				type = 0;
			else if (typeValue.compareTo("pct") == 0)
				type = 1;
			else
				type = 3;
		}
		else
		{
			type = 3;
		}

		WidthProperty width = new WidthProperty(type, w);
		// The local name lets a listener such as TblBorderWidthHandler pick its id by side, for
		// example top or left.
		widthListener.get().onWidth(width, localName);
	}

	///////////////////// Other Methods ////////////////////

	public interface WidthListener
	{
		public void onWidth(WidthProperty width, String elementName);
	}
}
