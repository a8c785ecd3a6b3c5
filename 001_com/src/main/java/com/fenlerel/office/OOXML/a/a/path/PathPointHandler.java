/*
 * Base class for segment handlers built from pt children. Each subclass shares the ShapePath and
 * maps pt to a PointStrHandler that has this handler as its offset listener, so subclasses build
 * their segments inside setOffset.
 */
package com.fenlerel.office.OOXML.a.a.path;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.drawing.shape.PointStrHandler;
import com.fenlerel.office.OOXML.drawing.ShapePath;

public abstract class PathPointHandler extends MappedElementHandler implements PointStrHandler.StringOffsetListener {

	protected ShapePath pathBuilder;

	public PathPointHandler(ShapePath pathBuilder) {
		super(null);
		this.pathBuilder = pathBuilder;
		children = new ElementRule[]{new ElementRule(-1000, "pt", 
			new PointStrHandler(this))};
	}
}
