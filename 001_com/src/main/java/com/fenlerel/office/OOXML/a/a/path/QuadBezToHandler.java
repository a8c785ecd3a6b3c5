/*
 * Collects the two pt children of a quadratic curve element, control point then end point, into a
 * four-string array. The segment is added when the second point arrives.
 */
package com.fenlerel.office.OOXML.a.a.path;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.drawing.ShapePath;

import org.xml.sax.Attributes;

public class QuadBezToHandler extends PathPointHandler {

	String[] values;

	int valueCount;

	public QuadBezToHandler(ShapePath pathBuilder) {
		super(pathBuilder);
	}

	@Override
	public void startElement(String localName, Attributes attributes, BaseOoxmlHandler ctx) {
		
		// Reset per element, so each curve starts filling at slot 0 in its own array.
		values = new String[4];
		valueCount = 0;
		super.startElement(localName, attributes, ctx);
	}

	@Override
	public void setOffset(String x, String y) {
		
		if (valueCount == 0) {
			values[0] = x;
			values[1] = y;
			valueCount = 1;
		}
		else {
			values[2] = x;
			values[3] = y;
			// segment type 3: quadratic bezier
			pathBuilder.addSegment(3, values);
		}
	}
}
