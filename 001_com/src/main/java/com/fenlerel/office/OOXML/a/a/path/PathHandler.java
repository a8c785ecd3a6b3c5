/*
 * Handles one path element. It reads the path size and the fill and stroke flags, then opens a new
 * path on the shared ShapePath. After that, the six segment handlers registered in the constructor
 * add segments as child elements arrive. Every child handler gets the same ShapePath, so startPath
 * must run before any child adds a segment.
 */
package com.fenlerel.office.OOXML.a.a.path;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.drawing.ShapePath;
import com.fenlerel.office.OOXML.util.ValueParser;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class PathHandler extends MappedElementHandler {

	ShapePath pathBuilder;

	public PathHandler(ShapePath pathBuilder) {
		
		super(-1000, "path");
		this.pathBuilder = pathBuilder;
		// Child local names are registered under the same key that was passed to the super
		// constructor.
		HashMap handlerMap = new HashMap();
		handlerMap.put("close", new CloseHandler(pathBuilder));
		handlerMap.put("moveTo", new MoveToHandler(pathBuilder));
		handlerMap.put("lnTo", new LineToHandler(pathBuilder));
		handlerMap.put("arcTo", new ArcToHandler(pathBuilder));
		handlerMap.put("quadBezTo", new QuadBezToHandler(pathBuilder));
		handlerMap.put("cubicBezTo", new CubicBezToHandler(pathBuilder));
		childHandlers.put(-1000, handlerMap);
	}

	@Override
	public void startElement(String localName, Attributes attributes, BaseOoxmlHandler ctx) {
		
		String str = getAttribute(attributes, "w", ctx);
		String str2 = getAttribute(attributes, "h", ctx);
		int width, height;
		if (str != null) {
			width = Integer.parseInt(str);
		}
		else {
			// An absent w or h defaults to 21600000 / 1000 = 21600. A present value goes through
			// Integer.parseInt, which throws on non-numeric text.
			width = 21600000;
			width /= 1000;
		}
		if (str2 != null) {
			height = Integer.parseInt(str2);
		}
		else {
			height = 21600000;
			height /= 1000;
		}
		// fill and stroke default to true and change only when their attribute is present.
		boolean fill = true;
		str = getAttribute(attributes, "fill", ctx);
		if (str != null) {
			fill = ValueParser.parseBoolean(str);
		}
		boolean stroke = true;
		str2 = getAttribute(attributes, "stroke", ctx);
		if (str2 != null) {
			stroke = ValueParser.parseBoolean(str2);
		}
		pathBuilder.startPath(width, height, fill, stroke);
		super.startElement(localName, attributes, ctx);
	}
}
