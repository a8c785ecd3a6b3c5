/*
 * Handles a text body element. It resets the shared ListState, then routes the bodyPr, lstStyle
 * and p children to handlers that all write into that same ListState.
 */
package com.fenlerel.office.OOXML.a.a.text;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.drawing.ListState;

import org.xml.sax.Attributes;

public class BodyHandler extends MappedElementHandler {

	ListState host;

	public BodyHandler(ListState host) {
		
		super(null);
		this.host = host;
		this.children = new ElementRule[] {
			new ElementRule("bodyPr", new BodyPropertiesHandler(host)),
			new ElementRule("lstStyle", new ListLevelsHandler(host)),
			new ElementRule("p", new ParagraphHandler(host)) };
	}

	@Override
	public void startElement(String localName, Attributes attributes, BaseOoxmlHandler ctx) {
		// The reset comes before super.startElement, so it precedes every child handler's writes
		// to the host.
		this.host.reset();
		super.startElement(localName, attributes, ctx);
	}

	@Override
	protected void endElement(BaseOoxmlHandler ctx) {
		super.endElement(ctx);
	}
}
