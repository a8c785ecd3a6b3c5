/*
 * Records a close segment on the shared ShapePath when a close element starts. A close carries no
 * coordinates, so null is passed where other segments pass a string array.
 */
package com.fenlerel.office.OOXML.a.a.path;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.drawing.ShapePath;

import org.xml.sax.Attributes;

public class CloseHandler extends MappedElementHandler {

	ShapePath pathBuilder;

	public CloseHandler(ShapePath pathBuilder) {
		super(null);
		this.pathBuilder = pathBuilder;
	}

	@Override
	public void startElement(String localName, Attributes attributes, BaseOoxmlHandler ctx) {
		
		// segment type 1: close
		pathBuilder.addSegment(1, null);
		super.startElement(localName, attributes, ctx);
	}
}
