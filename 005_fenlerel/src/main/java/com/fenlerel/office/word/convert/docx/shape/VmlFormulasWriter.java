/*
 * Writes a VML formulas element with one formula child for each entry in the shape's pathList
 * array. resetState reads that array from the shape, calls the base only when it exists, and then
 * clears the shape. writeChildren reuses a single VmlFormulaWriter, created on first use, and
 * calls setFormula then resetState for each entry in order.
 */
package com.fenlerel.office.word.convert.docx.shape;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxAttributeValues;
import com.fenlerel.office.word.convert.docx.ExportContext;
import com.fenlerel.office.word.convert.docx.runs.ElementWriter;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.FormulaElement;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;

public class VmlFormulasWriter extends ElementWriter
{
	protected Shape shape;
	protected ArrayProperty<FormulaElement> _formulas;
	protected VmlFormulaWriter formulaWriter;
	
	public VmlFormulasWriter(ExportContext context)
	{
		super(DocxAttributeValues.elementFormulas, "v".getBytes(), context);
	}
	
	public void setShape(Shape shape)
	{
		this.shape = shape;
	}
	
	@Override
	public void resetState(XmlWriter writer)
	{
		// setShape must come before every call, because the shape is dereferenced here and cleared
		// again below.
		_formulas = (ArrayProperty<FormulaElement>)shape.getProperty(GraphicsProperties.pathList, false);
		if (_formulas != null)
			super.resetState(writer);
		shape = null;
	}

	public void writeChildren(XmlWriter writer)
	{	
		if (formulaWriter == null)
			formulaWriter = new VmlFormulaWriter(context);
		
		// _formulas is non-null here only if resetState found the array, so this loop depends on
		// the base calling writeChildren only after that check.
		for (int i = 0; i < _formulas.size(); i++) 
		{
			FormulaElement f = _formulas.getElement(i);
			formulaWriter.setFormula(f);
			formulaWriter.resetState(writer);
		}
	}
}
