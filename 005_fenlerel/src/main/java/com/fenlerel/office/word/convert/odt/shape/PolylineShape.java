/*
 * Handles a polyline element, storing its points list with the base frame attributes; at the end
 * the open-path converter builds the graphic, receiving the registered textbox id.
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

public class PolylineShape extends BaseShape {

	public PolylineShape() {
		super("polyline");
	}

	@Override
	public void parseStart(final String uri,
			final Attributes attributes,
			final BaseOoxmlHandler parseContext) {

		String value;

		super.parseStart(uri, attributes, parseContext);

		// Read exactly like the polygon's points; the two handlers differ only in the converter
		// called at the end.
		value = getAttribute(attributes, "points", -300, parseContext);
		if ( value != null )
			styleProps.setProperty(StyleProperty.POINTS, value);
	}

	@Override
	protected VectorGraphic createGraphic(final int id,
			final OdtStyleContainer styleProps,
			final StyleStack styleStack,
			final OdtDocumentWriter oWriter) {

		return OdtStyleConverter.createOpenPathGraphic(id, this.styleProps,
				styleStack, oWriter);
	}
}
