/*
 * Writes an "m"-prefixed equation element whose content comes from context.writeImage, called with
 * the container's OMATH_START and OMATH_END values. Content is written only when the context has
 * pending content and both properties exist; otherwise the element stays empty and an assertion
 * fires if assertions are enabled.
 */
package com.fenlerel.office.word.convert.docx.math;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.convert.docx.body.ElementWriter;
import com.fenlerel.office.word.documentModel.math.HorizontalMathContainer;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;

import java.io.IOException;

/**
 * Writes the equation element of a math container: the context copies the equation's content
 * from the imported file, between the container's start and end positions.
 */
public class MathSpacingWriter extends ElementWriter
{
    protected HorizontalMathContainer container;

    public MathSpacingWriter(byte[] tag, DocxExportContext context)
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
            // The two variables hold the OMATH_START and OMATH_END values that are passed on as
            // positions, not spacing amounts.
            IntProperty spacingBefore = (IntProperty)container.getProperty(MathProperties.OMATH_START); 
            IntProperty spacingAfter = (IntProperty)container.getProperty(MathProperties.OMATH_END);

            if(context.hasPendingContent() && spacingBefore != null && spacingAfter != null)
            {
                context.writeImage(writer, spacingBefore.getValue(), spacingAfter.getValue());
            }
            else
                assert false;
            
            // The container is cleared after every write, so it must be set again before the next
            // beginWrite, as MathBlockWriter does; otherwise the outer else branch is taken.
            container = null;
        }
        else
            assert false;
    }
}
