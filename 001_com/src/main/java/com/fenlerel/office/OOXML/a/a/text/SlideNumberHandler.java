/*
 * Treats a field element as a run. When its type attribute is slidenum, it marks a pending bullet
 * on the ListState before the run's children are parsed.
 */
package com.fenlerel.office.OOXML.a.a.text;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.drawing.ListState;

import org.xml.sax.Attributes;

public class SlideNumberHandler extends RunHandler {

	public SlideNumberHandler(ListState host) {
		super(host);
	}

	@Override
	public void startElement(String localName, Attributes attributes, BaseOoxmlHandler ctx) {

		// Read directly from the attributes rather than through getAttribute.
		String attrValue = attributes.getValue("type");
		if (attrValue != null && attrValue.equals("slidenum")) {
			this.host.markBulletPending();
		}
		super.startElement(localName, attributes, ctx);
	}

	@Override
	protected void endElement(BaseOoxmlHandler ctx) {
		super.endElement(ctx);
	}
}
