/*
 * Writes a shape's formula list, found by an inherited lookup, as a formulas element in the "v"
 * prefix with one child per entry. Each entry goes through a single FormulaWriter that is created
 * on first use. setShape must be called before beginWrite. The shape reference is dropped once
 * writing ends, while the list stays in a field for writeChildren.
 */
package com.fenlerel.office.word.convert.docx.shapes;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.convert.docx.DocxTagNames;
import com.fenlerel.office.word.convert.docx.body.ElementWriter;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.FormulaElement;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;

import java.io.IOException;

public class FormulasWriter extends ElementWriter
{
    protected FormulaWriter formulaWriter;
    protected ArrayProperty<FormulaElement> _formulas;
    protected Shape shape;

    public FormulasWriter(DocxExportContext context)
    {
        super(DocxTagNames.formulasTag, "v".getBytes(), context);
    }

    @Override
    public void beginWrite(XmlWriter writer) throws OOXMLCanceledException, IOException
    {
        // If no list is found, nothing at all is written, not even an empty formulas element.
        _formulas = (ArrayProperty)shape.getPropertyInherited(GraphicsProperties.formulas, false);
        if (_formulas != null)
            super.beginWrite(writer);
        this.shape = null;
    }

    @Override
    public void writeChildren(XmlWriter writer) throws OOXMLCanceledException, IOException
    {
        if (formulaWriter == null)
            formulaWriter = new FormulaWriter(context);
        // The same FormulaWriter is reset for each entry, so the entries come out in list order,
        // one element each.
        for (int i = 0; i < _formulas.size(); i++)
        {
            FormulaElement formula = _formulas.getElement(i);
            formulaWriter.setFormula(formula);
            formulaWriter.beginWrite(writer);
        }
    }

    public void setShape(Shape shape)
    {
        this.shape = shape;
    }
}
