/*
 * Writes a VML picture element for a shape. Its children are a stroke element followed by the
 * inherited children. Its attributes are either preserved raw data, or a SHAPE_TYPE reference to a
 * template id followed by the inherited shape attributes. VmlGroupWriter sets the shape and shape
 * id before each writeElement.
 */
package com.fenlerel.office.word.convert.docx.shape;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxAttributeValues;
import com.fenlerel.office.word.convert.docx.ExportContext;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;

public class VmlPictureWriter extends VmlShapeWriter
{
    protected String shapeId;
    /**
     * One stroke writer is made at construction and re-pointed at each shape in writeChildren.
     */
    protected ShapeStrokeWriter strokeWriter4 = new ShapeStrokeWriter(this.context);

    public VmlPictureWriter(ExportContext context)
    {
        super(DocxAttributeValues.PICTURE_ELEMENT, "v".getBytes(), context);
    }

    @Override
    public void writeChildren(XmlWriter writer)
    {
        this.strokeWriter4.setShape(this.shape);
        this.strokeWriter4.writeElement(writer);
        super.writeChildren(writer);
    }

    @Override
    public void writeAttributes(XmlWriter writer)
    {
        SimpleUnknownDataProperty unknownDataProperty =
            (SimpleUnknownDataProperty)this.shape.getProperty(GraphicsProperties.UNKNOWN_DATA, false);
        boolean hasTemplate = (this.shape.getTemplate() != null && 
								(this.shape.getTemplate().getProperty(GraphicsProperties.UNKNOWN_DATA) == null));

        // Raw data wins only when the context is preserving, the property is present and not the
        // shared null property, and the template test fails. In that case the SHAPE_TYPE attribute
        // is omitted too.
        if (this.context.preservesUnknownData() && unknownDataProperty != null &&
            !Property.nullProperty.isEqualTo(unknownDataProperty) && !hasTemplate)
        {
            this.context.writeUnknownData(writer, unknownDataProperty);
        }
        else
        {
            // A null id, as for shapes without a template, leaves out SHAPE_TYPE. The id is not
            // cleared after writing.
            if (this.shapeId != null)
                writer.writeAttribute(null, DocxAttributeValues.SHAPE_TYPE, this.shapeId.getBytes());

            super.writeAttributes(writer);
        }
    }

    public void setShapeId(String shapeId)
    {
        this.shapeId = shapeId;
    }
}
