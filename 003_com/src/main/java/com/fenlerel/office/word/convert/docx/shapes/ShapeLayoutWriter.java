/*
 * Writes a shape as a "v" prefixed element under the line tag name. Its from and to attributes
 * come from the shape's offset and size values, and a ShapeLineStyleWriter child precedes the base
 * writer's children. Stored data replaces all regular attributes under the same pending-content
 * and template test that ShapeIdWriter uses.
 */
package com.fenlerel.office.word.convert.docx.shapes;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.util.UnitConverter;
import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.convert.docx.DocxTagNames;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;

import java.io.IOException;

public class ShapeLayoutWriter extends VmlShapeWriter
{
    /**
     * Created by a field initializer after the superclass constructor, and reused for every shape.
     */
    protected ShapeLineStyleWriter positionWriter2 = new ShapeLineStyleWriter(context);

    public ShapeLayoutWriter(DocxExportContext context)
    {
        super(DocxTagNames.lineTag, "v".getBytes(), context);
    }

    @Override
    public void writeAttributes(XmlWriter writer) throws IOException
    {
        SimpleUnknownDataProperty data = (SimpleUnknownDataProperty)shape.getPropertyInherited(GraphicsProperties.unknownPropertyOne, false);
        boolean fromDrawingML = shape.getTemplate() != null && shape.getTemplate().getProperty(GraphicsProperties.unknownPropertyOne) == null;
        if (context.hasPendingContent() && data != null && !Property.EMPTY.isSame(data) && !fromDrawingML)
            context.writeUnknownProperty(writer, data);
        else
        {
            IntProperty x = (IntProperty)shape.findProperty(GraphicsProperties.offsetX, true, false);
            IntProperty y = (IntProperty)shape.findProperty(GraphicsProperties.offsetY, true, false);
            // Both coordinates must be present, or the from attribute is left out. Offsets 10 and
            // 20 on an embedded shape give 10,20.
            if ((x != null) && (y != null))
            {
                StringBuffer sb = new StringBuffer();
                sb.append(formatLength(x.getValue())).append(",");
                sb.append(formatLength(y.getValue()));
                writer.writeAttribute(null, DocxTagNames.fromTag, sb.toString().getBytes());
            }
            // The to attribute takes the width and height values as they are, not offset plus
            // size.
            IntProperty width = (IntProperty)shape.findProperty(GraphicsProperties.widthEmu, true, false);
            IntProperty height = (IntProperty)shape.findProperty(GraphicsProperties.heightEmu, true, false);
            if ((width != null) && (height != null))
            {
                StringBuffer sb = new StringBuffer();
                sb.append(formatLength(width.getValue())).append(",");
                sb.append(formatLength(height.getValue()));
                writer.writeAttribute(null, DocxTagNames.toTag, sb.toString().getBytes());
            }

            super.writeAttributes(writer);
        }
    }

    @Override
    protected String formatLength(int value)
    {
        String result;        
        // Embedded shapes keep the raw integer, while others go through
        // UnitConverter.lengthToString. By virtual dispatch, this override also applies to any
        // formatLength calls made by the base class.
        if (shape.isEmbedded())
            result = value + "";
        else
            result = UnitConverter.lengthToString(value);
        return result;
    }

    @Override
    public void writeChildren(XmlWriter writer) throws OOXMLCanceledException, IOException
    {
        this.positionWriter2.setShape(shape);
        this.positionWriter2.beginWrite(writer);
        super.writeChildren(writer);
    }
}
