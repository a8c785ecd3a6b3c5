/*
 * Handles path-like elements, registered for both path and connector. It reads the path data
 * attribute and the two end points on top of the base frame attributes. The closing element builds
 * the graphic with the custom-shape converter, passing the textbox id through.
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

public class PathShape extends BaseShape {

	public PathShape(final String elementId) {
		super(elementId);
	}

	@Override
	public void parseStart(final String uri,
			final Attributes attributes,
			final BaseOoxmlHandler parseContext) {

		String value;

		// Must come before the reads below, since the base call replaces styleProps and anything
		// set earlier would stay in the discarded container.
		super.parseStart(uri, attributes, parseContext);

		// A path given only by d leaves X1 through Y2 unset, and a connector with only end points
		// leaves PATH_DATA unset.
		value = getAttribute(attributes, "d", -400, parseContext);
		if ( value != null )
			styleProps.setProperty(StyleProperty.PATH_DATA, value);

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

	@Override
	protected VectorGraphic createGraphic(final int id,
			final OdtStyleContainer styleProps,
			final StyleStack styleStack,
			final OdtDocumentWriter oWriter) {
		return OdtStyleConverter.createCustomShapeGraphic(id, this.styleProps,
				styleStack, oWriter);
	}
}
