/*
 * Writes the math properties element of a HorizontalMathContainer by delegating to two child
 * writers, one for style and one for spacing, which share the same container. setContainer must
 * precede write.
 */
package com.fenlerel.office.word.convert.docx.runs.math;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.math.MathCharTable;
import com.fenlerel.office.word.convert.docx.ExportContext;
import com.fenlerel.office.word.convert.docx.runs.ElementWriter;
import com.fenlerel.office.word.documentModel.math.HorizontalMathContainer;

public class MathWriter extends ElementWriter {

	protected HorizontalMathContainer container;

	protected MathStyleWriter styleWriter;

	protected MathSpacingWriter spacingWriter;

	public MathWriter(ExportContext exportContext) {
		super(MathCharTable.PROPERTIES_ELEMENT, "m".getBytes(), exportContext);
		styleWriter = new MathStyleWriter(MathCharTable.STYLE_PROPERTIES_ELEMENT, exportContext);
		spacingWriter = new MathSpacingWriter(MathCharTable.SPACING_ELEMENT, exportContext);
	}

	public void setContainer(HorizontalMathContainer container) {
		this.container = container;
	}

	@Override
	public void write(XmlWriter writer) {
		assert exportContext.isImageExportEnabled() && container != null;

		// The container is handed to each child before its writeElement, and the style is written
		// before the spacing. The spacing writer clears its copy, but this writer keeps its own.
		styleWriter.setContainer(container);
		styleWriter.writeElement(writer);

		spacingWriter.setContainer(container);
		spacingWriter.writeElement(writer);
	}

}
