/*
 * Turns an arc element into a path segment. It reads the wR, hR, stAng and swAng attributes as raw
 * strings and passes them, in that order, to the shared ShapePath.
 */
package com.fenlerel.office.OOXML.a.a.path;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.drawing.ShapePath;

import org.xml.sax.Attributes;

public class ArcToHandler extends ElementHandler {

	private ShapePath pathBuilder;

	public ArcToHandler(ShapePath pathBuilder) {
		super(null);
		this.pathBuilder = pathBuilder;
	}

	@Override
	public void startElement(String localName, Attributes attributes, BaseOoxmlHandler ctx) {
		
		// The values stay unparsed strings, and the segment is added before super.startElement
		// runs.
		String[] values = new String[]{getAttribute(attributes, "wR", ctx),
									   getAttribute(attributes, "hR", ctx),
									   getAttribute(attributes, "stAng", ctx),
									   getAttribute(attributes, "swAng", ctx)};
		// segment type 5: arc
		pathBuilder.addSegment(5, values);
		super.startElement(localName, attributes, ctx);
	}
}
