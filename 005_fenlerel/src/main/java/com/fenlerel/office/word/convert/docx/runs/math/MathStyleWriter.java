/*
 * Writes the math style of a container as one empty m-prefixed element whose value attribute comes
 * from MathCharTable.STYLE_VALUES. setContainer must come first.
 */
package com.fenlerel.office.word.convert.docx.runs.math;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.math.MathCharTable;
import com.fenlerel.office.word.convert.docx.ExportContext;
import com.fenlerel.office.word.convert.docx.runs.ElementWriter;
import com.fenlerel.office.word.documentModel.math.HorizontalMathContainer;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;

public class MathStyleWriter extends ElementWriter {

	protected HorizontalMathContainer container;

	public MathStyleWriter(byte[] elementName, ExportContext exportContext) {
		super(elementName, "m".getBytes(), exportContext);
	}

	public void setContainer(HorizontalMathContainer container) {
		this.container = container;
	}

	@Override
	public void write(XmlWriter writer) {
		if (container != null) {
			IntProperty style = (IntProperty) container.getProperty(MathProperties.STYLE);

			// Only styles 1 to 3 are written, for example 2 becomes STYLE_VALUES[2]; a missing
			// property, 0, or any value of 4 or more writes nothing.
			if (style != null && style.getValue() > 0 && style.getValue() < 4) {
				String styleValue = MathCharTable.STYLE_VALUES[style.getValue()];

				writer.openPrefixedElement("m".getBytes(), MathCharTable.STYLE_ELEMENT);
				writer.writeAttribute("m".getBytes(), MathCharTable.VALUE_ATTRIBUTE, styleValue.getBytes());
				writer.closeEmptyElement();
			}

		} else {
			assert false;
		}

	}
}
