/*
 * Collects the three pt children of a cubic curve element (first control point, second control
 * point, end point) into one six-string array. The segment is added to the shared ShapePath only
 * when the third point arrives through setOffset.
 */
package com.fenlerel.office.OOXML.a.a.path;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.drawing.ShapePath;

import org.xml.sax.Attributes;

public class CubicBezToHandler extends PathPointHandler {

	String[] values;

	int valueCount;

	public CubicBezToHandler(ShapePath pathBuilder) {
		super(pathBuilder);
	}

	@Override
	public void startElement(String localName, Attributes attributes, BaseOoxmlHandler ctx) {
		
		// A fresh array per element means a curve already handed to addSegment is not written into
		// by the next one.
		values = new String[6];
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
		else if (valueCount == 1) {
			values[2] = x;
			values[3] = y;
			valueCount = 2;
		}
		else {
			values[4] = x;
			values[5] = y;
			// segment type 4: cubic bezier
			pathBuilder.addSegment(4, values);
		}
	}
}
