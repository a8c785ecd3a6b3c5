/*
 * Adds a line segment to the shared ShapePath for each point reported to setOffset, using a new
 * array of the raw x and y strings.
 */
package com.fenlerel.office.OOXML.a.a.path;

import com.fenlerel.office.OOXML.drawing.ShapePath;

public class LineToHandler extends PathPointHandler {

	public LineToHandler(ShapePath pathBuilder) {
		super(pathBuilder);
	}

	@Override
	public void setOffset(String x, String y) {
		
		String[] values = new String[]{x, y};
		// segment type 2: line
		pathBuilder.addSegment(2, values);
	}
}
