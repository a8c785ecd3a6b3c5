/*
 * Handles an arc-style shape element, registered for ellipse and circle. The shared base setup
 * collects size, position and transform attributes, and this handler adds the kind and the two
 * angle attributes to the same container. When the element closes, that container is turned into
 * an arc graphic.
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

public class ArcShape extends BaseShape {

	public ArcShape(final String elementId) {
		super(elementId);
	}

	@Override
	public void parseStart(final String uri,
			final Attributes attributes,
			final BaseOoxmlHandler parseContext) {
		String value;

		// The base call must run first because it replaces styleProps with a fresh container, and
		// anything set before it would be lost with the old one.
		super.parseStart(uri, attributes, parseContext);

		value = getAttribute(attributes, "kind", -300, parseContext);
		if ( value != null )
			styleProps.setProperty(StyleProperty.KIND, value);

		value = getAttribute(attributes, "start-angle", -300, parseContext);
		if ( value != null )
			styleProps.setProperty(StyleProperty.START_ANGLE, value);

		value = getAttribute(attributes, "end-angle", -300, parseContext);
		if ( value != null )
			styleProps.setProperty(StyleProperty.END_ANGLE, value);
	}

	@Override
	protected VectorGraphic createGraphic(final int id,
			final OdtStyleContainer styleProps,
			final StyleStack styleStack,
			final OdtDocumentWriter oWriter) {
		return OdtStyleConverter.createArcGraphic(id, this.styleProps,
				styleStack, oWriter);
	}
}
