/*
 * Writes a single VML formula element whose "eqn" attribute holds the text form of the
 * FormulaElement set before each pass.
 */
package com.fenlerel.office.word.convert.docx.shape;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxAttributeValues;
import com.fenlerel.office.word.convert.docx.ExportContext;
import com.fenlerel.office.word.convert.docx.runs.ElementWriter;
import com.fenlerel.office.word.documentModel.properties.graphics.FormulaElement;

public class VmlFormulaWriter extends ElementWriter
{
	protected FormulaElement formula;
	
	public VmlFormulaWriter(ExportContext context)
	{
		super(DocxAttributeValues.elementFormula, "v".getBytes(), context);
	}
	
	public void setFormula(FormulaElement formula)
	{
		this.formula = formula;
	}

	public boolean hasOutput()
	{
		return false;
	}
	
	public void writeChildren(XmlWriter writer)
	{
	}
	
	@Override
	public void writeAttributes(XmlWriter writer)
	{
		super.writeAttributes(writer);
		// setFormula must be called before each pass, because this line reads formula directly.
		writer.writeAttribute(null, "eqn".getBytes(), formula.toString().getBytes());
	}
}
