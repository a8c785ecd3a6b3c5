/*
 * Writes a size element with integer width and height attributes. The values come from the SIZE
 * property of the element held by the inherited VectorWriter and are written after the inherited
 * attributes.
 */
package com.fenlerel.office.word.convert.docx.shape;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxAttributeValues;
import com.fenlerel.office.word.convert.docx.ExportContext;
import com.fenlerel.office.word.convert.docx.runs.VectorWriter;
import com.fenlerel.office.word.documentModel.properties.SizeProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;

public class VmlSizeWriter extends VectorWriter
{
    public VmlSizeWriter(ExportContext context)
    {
        super(DocxAttributeValues.SIZE_ELEMENT, context);
    }

    @Override
    public void writeAttributes(XmlWriter writer)
    {
        super.writeAttributes(writer);

        SizeProperty sizeProperty = (SizeProperty)this.element.getProperty(GraphicsProperties.SIZE);
        if (sizeProperty != null)
        {
            int width = sizeProperty.getWidth();
            int height = sizeProperty.getHeight();

            // Both values are written together or not at all. Width 0 and height 100 give both
            // attributes, while a width of -1 drops both.
            if (width >= 0 && height >= 0)
            {
                writer.writeIntAttribute(DocxAttributeValues.WIDTH, width);
                writer.writeIntAttribute(DocxAttributeValues.HEIGHT, height);
            }
        }
    }
}
