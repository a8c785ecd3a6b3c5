/*
 * Handles a polygon element. The points list is stored alongside the base frame attributes, and at
 * the end the filled-path converter turns the container into a graphic, keeping the textbox id.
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

public class PolygonShape extends BaseShape {

	public PolygonShape() {
		super("polygon");
	}

	@Override
	public void parseStart(final String uri,
			final Attributes attributes,
			final BaseOoxmlHandler parseContext) {

		String value;

		super.parseStart(uri, attributes, parseContext);

		// Unlike the frame attributes, points is read with the -300 argument; a polygon without it
		// reaches the converter with no POINTS property.
		value = getAttribute(attributes, "points", -300, parseContext);
		if ( value != null )
			styleProps.setProperty(StyleProperty.POINTS, value);
	}

	@Override
	protected VectorGraphic createGraphic(final int id,
			final OdtStyleContainer styleProps,
			final StyleStack styleStack,
			final OdtDocumentWriter oWriter) {

		return OdtStyleConverter.createFilledPathGraphic(id, this.styleProps,
				styleStack, oWriter);
	}
}
