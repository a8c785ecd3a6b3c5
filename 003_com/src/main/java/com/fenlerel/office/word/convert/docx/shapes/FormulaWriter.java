/*
 * Writes one formula as a childless element in the "v" prefix, with the formula's toString text as
 * its "eqn" attribute. Callers set the formula before each beginWrite, so one instance can be
 * reused for many formulas.
 */
package com.fenlerel.office.word.convert.docx.shapes;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.convert.docx.DocxTagNames;
import com.fenlerel.office.word.convert.docx.body.ElementWriter;
import com.fenlerel.office.word.documentModel.properties.graphics.FormulaElement;

import java.io.IOException;

public class FormulaWriter extends ElementWriter
{
    protected FormulaElement formula;
    public FormulaWriter(DocxExportContext context)
    {
        super(DocxTagNames.fTag, "v".getBytes(), context);
    }

    @Override
    public void writeAttributes(XmlWriter writer) throws IOException
    {
        super.writeAttributes(writer);
        // setFormula must be called before writing. The text is encoded with the platform default
        // charset by getBytes.
        writer.writeAttribute(null, "eqn".getBytes(), formula.toString().getBytes());
    }

    @Override
    public boolean hasChildren()
    {
        return false;
    }

    @Override
    public void writeChildren(XmlWriter writer)
    {
    }

    public void setFormula(FormulaElement formula)
    {
        this.formula = formula;
    }
}
