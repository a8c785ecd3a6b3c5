/*
 * Builds one default shape from an sp element and hands it to the owning parse context. One
 * ShapeBuilder and its ListState are created per handler and shared by the child handlers for
 * shape properties, body properties, list levels and style, so all of them write into the same
 * shape under construction. startElement begins the shape before any child is parsed, and
 * endElement passes the shape, its style and its level styles to addDefaultShape.
 */
package com.fenlerel.office.OOXML.drawing;

import com.fenlerel.office.OOXML.ChildHandler;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.drawing.ListState;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.drawing.shape.ShapePropertiesHandler;
import com.fenlerel.office.OOXML.drawing.shape.ShapeStyleHandler;
import com.fenlerel.office.OOXML.drawing.shape.text.BodyPropertiesHandler;
import com.fenlerel.office.OOXML.drawing.shape.text.ListLevelsHandler;
import com.fenlerel.office.powerpoint.formats.SlideShowState;
import com.fenlerel.office.powerpoint.formats.loader.ShapeBuilder;
import com.fenlerel.office.powerpoint.formats.loader.handlers.NamedElementHandler;

import org.xml.sax.Attributes;

public class ShapeHandler extends MappedElementHandler
{
	ShapeBuilder shapeContext;

	XmlParseContext owner;

	public ShapeHandler(XmlParseContext xpc)
	{
		super("sp");

		shapeContext = new ShapeBuilder();
		owner = xpc;

		// Reset here, at construction; the same ListState object is then given to both the
		// body-properties and list-levels handlers below.
		ListState listState =  shapeContext.getListState();
		listState.reset();

		// spPr is matched through NamedElementHandler and the other children through ElementRule.
		// Elements not listed here get no handler.
		childHandlers = new ChildHandler[]{
			new NamedElementHandler("spPr", new ShapePropertiesHandler(shapeContext)),
			new ElementRule("bodyPr", new BodyPropertiesHandler(listState)),
			new ElementRule("lstStyle", new ListLevelsHandler(listState)),
			new ElementRule("style", new ShapeStyleHandler(shapeContext))
		};
	}

	@Override
	public void startElement(String s, Attributes attributes, BaseOoxmlHandler parseContext)
	{
		// The parse state must be a SlideShowState, or this cast throws ClassCastException.
		// startShape runs before super.startElement so the child handlers see a shape already
		// started.
		SlideShowState slideState = (SlideShowState)parseContext.getState();
		shapeContext.startShape(owner, slideState);
		super.startElement(s, attributes, parseContext);
	}

	@Override
	protected void endElement(BaseOoxmlHandler parseContext)
	{
		// Runs before super.endElement, while the builder still holds this element's shape, style
		// and list level styles.
		owner.addDefaultShape(shapeContext.getShape(), shapeContext.getShapeStyle(), shapeContext.getListState().getLevelStyles());
		super.endElement(parseContext);
	}

}
