/*
 * Writes a shape as a "v" prefixed element under the oval tag name, with one ShapeLineStyleWriter
 * child ahead of the base writer's children. With pending content and non-empty stored data, that
 * data replaces the regular attributes. Otherwise the id from setShapeId, if set, precedes the
 * base attributes.
 */
package com.fenlerel.office.word.convert.docx.shapes;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.convert.docx.DocxTagNames;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;

import java.io.IOException;

public class ShapeIdWriter extends VmlShapeWriter
{
    /**
     * Field initializers run after the superclass constructor, which is why context can be used
     * here. One instance is reused for every shape.
     */
    protected ShapeLineStyleWriter positionWriter3 = new ShapeLineStyleWriter(context);
    protected String shapeId;

    public ShapeIdWriter(DocxExportContext context)
    {
        super(DocxTagNames.ovalTag, "v".getBytes(), context);
    }

    @Override
    public void writeAttributes(XmlWriter writer) throws IOException
    {
        SimpleUnknownDataProperty data = (SimpleUnknownDataProperty)shape.getPropertyInherited(GraphicsProperties.unknownPropertyOne, false);
        // True for a shape whose template lacks the stored data itself. Such shapes take the
        // regular attribute path even when data was inherited.
        boolean fromDrawingML = shape.getTemplate() != null && shape.getTemplate().getProperty(GraphicsProperties.unknownPropertyOne) == null;
        if (context.hasPendingContent() && data != null && !Property.EMPTY.isSame(data) && !fromDrawingML)
            context.writeUnknownProperty(writer, data);
        else
        {
            if (shapeId != null)
                writer.writeAttribute(null, DocxTagNames.vmlTypeTag, shapeId.getBytes());
            super.writeAttributes(writer);
        }
    }

    @Override
    public void writeChildren(XmlWriter writer) throws OOXMLCanceledException, IOException
    {
        this.positionWriter3.setShape(shape);
        this.positionWriter3.beginWrite(writer);
        super.writeChildren(writer);
    }

    public void setShapeId(String shapeId)
    {
        this.shapeId = shapeId;
    }
}
