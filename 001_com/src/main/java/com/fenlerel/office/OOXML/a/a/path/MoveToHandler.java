/*
 * Adds a move segment for each point reported to setOffset, holding the raw x and y strings in a
 * new two-element array.
 */
package com.fenlerel.office.OOXML.a.a.path;

import com.fenlerel.office.OOXML.drawing.ShapePath;

public class MoveToHandler extends PathPointHandler {

	public MoveToHandler(ShapePath pathBuilder) {
		super(pathBuilder);
	}

	@Override
	public void setOffset(String x, String y) {
		
		String[] values = new String[]{x, y};
		// segment type 0: move
		pathBuilder.addSegment(0, values);
	}
}
