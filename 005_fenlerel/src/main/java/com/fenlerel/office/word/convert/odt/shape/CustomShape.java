/*
 * Handles the custom-shape element, whose path and formulas arrive through the base class's
 * geometry child; at the end the poly-path converter builds the graphic, receiving the textbox id.
 */
package com.fenlerel.office.word.convert.odt.shape;

import com.fenlerel.office.word.convert.odt.OdtDocumentWriter;
import com.fenlerel.office.word.convert.odt.OdtStyleContainer;
import com.fenlerel.office.word.convert.odt.StyleStack;
import com.fenlerel.office.word.convert.odt.elements.OdtStyleConverter;
import com.fenlerel.office.word.documentModel.graphics.VectorGraphic;

public class CustomShape extends BaseShape {

	public CustomShape() {
		super("custom-shape");
	}

	@Override
	protected VectorGraphic createGraphic(final int id,
			final OdtStyleContainer styleProps,
			final StyleStack styleStack,
			final OdtDocumentWriter oWriter) {

		return OdtStyleConverter.createPolyPathGraphic(id, this.styleProps,
					styleStack, oWriter);
	}
}
