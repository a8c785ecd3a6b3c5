/*
 * Writes the object element through the base drawing writer. It then adds the graphic's child size
 * as the dxaOrig and dyaOrig integer attributes.
 */
package com.fenlerel.office.word.convert.docx.shapes;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.convert.docx.DocxTagNames;
import com.fenlerel.office.word.convert.docx.body.DrawingWriter;
import com.fenlerel.office.word.documentModel.properties.SizeProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;

import java.io.IOException;

public class SizeWriter extends DrawingWriter
{
    public SizeWriter(DocxExportContext context)
    {
        super(DocxTagNames.objectTag, context);
    }

    @Override
    public void writeAttributes(XmlWriter writer) throws IOException
    {
        super.writeAttributes(writer);

        SizeProperty size = (SizeProperty)graphic.getProperty(GraphicsProperties.childSize);
        if (size != null)
        {
            int width = size.getWidth(), height = size.getHeight();
            // Both attributes are written together, only when the size exists and neither
            // dimension is negative. Zero is allowed, so a 0 by 0 size is still written.
            if (width >= 0 && height >= 0)
            {
                writer.writeIntAttr(DocxTagNames.dxaOrigTag, width);
                writer.writeIntAttr(DocxTagNames.dyaOrigTag, height);
            }
        }
    }
}
