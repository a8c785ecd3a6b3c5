/*
 * Handles a rect element using only the base frame attributes and geometry child; at the end the
 * polyline converter builds the graphic with the textbox id.
 */
package com.fenlerel.office.word.convert.odt.shape;

import com.fenlerel.office.word.convert.odt.OdtDocumentWriter;
import com.fenlerel.office.word.convert.odt.OdtStyleContainer;
import com.fenlerel.office.word.convert.odt.StyleStack;
import com.fenlerel.office.word.convert.odt.elements.OdtStyleConverter;
import com.fenlerel.office.word.documentModel.graphics.VectorGraphic;

public class RectShape extends BaseShape {

	public RectShape() {
		super("rect");
	}

	@Override
	protected VectorGraphic createGraphic(final int id,
			final OdtStyleContainer styleProps,
			final StyleStack styleStack,
			final OdtDocumentWriter oWriter) {
		return OdtStyleConverter.createPolylineGraphic(id, this.styleProps,
				styleStack, oWriter);
	}
}
