/*
 * Handles a line element, adding its two end points to the base frame attributes and building the
 * graphic with the rect-graphic converter.
 */
package com.fenlerel.office.word.convert.odt.shape;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.odf.styles.StyleProperty;
import com.fenlerel.office.word.convert.odt.OdtDocumentWriter;
import com.fenlerel.office.word.convert.odt.OdtStyleContainer;
import com.fenlerel.office.word.convert.odt.StyleStack;
import com.fenlerel.office.word.convert.odt.elements.OdtStyleConverter;
import com.fenlerel.office.word.documentModel.graphics.VectorGraphic;

import org.xml.sax.Attributes;

public class LineShape extends BaseShape {

	public LineShape() {
		super("line");
	}

	@Override
	public void parseStart(final String uri,
			final Attributes attributes,
			final BaseOoxmlHandler parseContext) {

		String value;

		// The base call runs first because it creates the fresh container these end points must go
		// into.
		super.parseStart(uri, attributes, parseContext);

		value = getAttribute(attributes, "x1", -400, parseContext);
		if ( value != null )
			styleProps.setProperty(StyleProperty.X1, value);

		value = getAttribute(attributes, "x2", -400, parseContext);
		if ( value != null )
			styleProps.setProperty(StyleProperty.X2, value);

		value = getAttribute(attributes, "y1", -400, parseContext);
		if ( value != null )
			styleProps.setProperty(StyleProperty.Y1, value);

		value = getAttribute(attributes, "y2", -400, parseContext);
		if ( value != null )
			styleProps.setProperty(StyleProperty.Y2, value);
	}

	/**
	 * The id parameter is not forwarded: the base endElement still registers a textbox and sets
	 * its id property, but the converter is given -1 regardless.
	 */
	@Override
	protected VectorGraphic createGraphic(final int id,
			final OdtStyleContainer styleProps,
			final StyleStack styleStack,
			final OdtDocumentWriter oWriter) {
		// Lines are built without a textbox id.
		return OdtStyleConverter.createRectGraphic(-1, this.styleProps,
				styleStack, oWriter);
	}
}
