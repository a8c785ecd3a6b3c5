/*
 * Writes an "m"-prefixed math paragraph element whose children all come from one
 * HorizontalMathContainer. writeChildren passes the container first to a MathJustificationWriter
 * for the paragraph properties element, then to a MathSpacingWriter for the equation element, so
 * the properties always come before the equation. setContainer must be called before each write.
 */
package com.fenlerel.office.word.convert.docx.math;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.math2.MathTagNames;
import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.convert.docx.body.ElementWriter;
import com.fenlerel.office.word.documentModel.math.HorizontalMathContainer;

import java.io.IOException;

/**
 * Writes the math paragraph element. Its children are the paragraph properties (justification)
 * followed by the equation element, both read from the same container.
 */
public class MathBlockWriter extends ElementWriter
{
    protected HorizontalMathContainer container;
    protected MathJustificationWriter justificationWriter;
    protected MathSpacingWriter spacingWriter;

    public MathBlockWriter(DocxExportContext context)
    {
        super(MathTagNames.O_MATH_PARA, "m".getBytes(), context);

        justificationWriter = new MathJustificationWriter(MathTagNames.O_MATH_PARA_PR, context);
        spacingWriter = new MathSpacingWriter(MathTagNames.O_MATH, context);
    }

    public void setContainer(HorizontalMathContainer container)
    {
        this.container = container;
    }

    @Override
    public void writeChildren(XmlWriter writer) throws OOXMLCanceledException, IOException
    {
        // Both conditions are only asserted. With assertions off, a null container still reaches
        // the child writers, and each of them then takes its own else branch.
        assert(context.hasPendingContent() && container != null);

        justificationWriter.setContainer(container);
        justificationWriter.beginWrite(writer);
        spacingWriter.setContainer(container);
        // The spacing writer clears its container after writing, but this class and the
        // justification writer keep theirs until the next setContainer.
        spacingWriter.beginWrite(writer); 
    }
}
