/*
 * Writes the spacing values of a math container. setContainer supplies a HorizontalMathContainer,
 * and write passes its SPACING_BEFORE and SPACING_AFTER values to exportContext.writeSpacing, but
 * only when image export is enabled and both are present. The container is cleared after each
 * write, so it must be set again before the next one.
 */
package com.fenlerel.office.word.convert.docx.runs.math;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.ExportContext;
import com.fenlerel.office.word.convert.docx.runs.ElementWriter;
import com.fenlerel.office.word.documentModel.math.HorizontalMathContainer;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;

public class MathSpacingWriter extends ElementWriter {

	protected HorizontalMathContainer container;

	public MathSpacingWriter(byte[] elementName, ExportContext exportContext) {
		super(elementName, "m".getBytes(), exportContext);
	}

	public void setContainer(HorizontalMathContainer container) {
		this.container = container;
	}

	@Override
	public void write(XmlWriter writer) {
		if (container != null) {
			IntProperty spacingBefore = (IntProperty) container.getProperty(MathProperties.SPACING_BEFORE);
			IntProperty spacingAfter = (IntProperty) container.getProperty(MathProperties.SPACING_AFTER);

			// If either property is missing or image export is disabled, nothing is written; the
			// assertion fires only when assertions are enabled.
			if (exportContext.isImageExportEnabled() && spacingBefore != null && spacingAfter != null) {
				exportContext.writeSpacing(writer, spacingBefore.getValue(), spacingAfter.getValue());
			} else {
				assert false;
			}
			container = null;
		} else {
			assert false;
		}
	}
}
