/*
 * Writes a math properties element with one optional m:jc child. Its val is looked up in
 * MathTagNames.ALIGNMENT_LEGEND by the container's justification value. The container is kept
 * after writing, so repeated writes reuse it until setContainer replaces it.
 */
package com.fenlerel.office.word.convert.docx.math;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.math2.MathTagNames;
import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.convert.docx.body.ElementWriter;
import com.fenlerel.office.word.documentModel.math.HorizontalMathContainer;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;

import java.io.IOException;

public class MathJustificationWriter extends ElementWriter
{
    protected HorizontalMathContainer container;

    public MathJustificationWriter(byte[] tag, DocxExportContext context)
    {
        super(tag, "m".getBytes(), context);
    }

    public void setContainer(HorizontalMathContainer container)
    {
        this.container = container;
    }

    @Override
    public void writeChildren(XmlWriter writer) throws IOException
    {
        if(container != null)
        {
            IntProperty justProperty = (IntProperty)container.getProperty(MathProperties.JUSTIFICATION);
            // Only values 1 to 3 produce a jc child, and index 0 of the legend is never used. A
            // missing property, 0, a negative value, or 4 and above leave the element with no
            // children. For example, value 2 writes val=ALIGNMENT_LEGEND[2].
            if(justProperty != null && justProperty.getValue() > 0 && justProperty.getValue() < 4)
            {
                String val = MathTagNames.ALIGNMENT_LEGEND[justProperty.getValue()];
                writer.writeOpenTagStart("m".getBytes(), MathTagNames.JC);
                writer.writeAttribute("m".getBytes(), MathTagNames.VAL, val.getBytes());            
                writer.writeEmptyTagEnd();
            }
        }
        else
            assert false;
    }
}
