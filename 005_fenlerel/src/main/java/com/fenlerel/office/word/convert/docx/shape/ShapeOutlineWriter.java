/*
 * Writes a VML outline element under the "v" prefix, with a stroke child loaded from the same
 * shape ahead of the base children. Raw unknown data replaces the attributes only when four
 * conditions hold: the data is kept, it is non-null, it is not the null property, and it has not
 * been reset by a template lacking its own raw data. Otherwise the optional style string, the base
 * attributes and a miter limit attribute are written, in that order.
 */
package com.fenlerel.office.word.convert.docx.shape;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxAttributeValues;
import com.fenlerel.office.word.convert.docx.ExportContext;
import com.fenlerel.office.word.documentModel.properties.DoubleProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;

public class ShapeOutlineWriter extends VmlShapeWriter
{
    protected String styleString;

    protected ShapeStrokeWriter strokeWriter;

    public ShapeOutlineWriter(ExportContext context)
    {
        super(DocxAttributeValues.outlineElement, "v".getBytes(), context);
        strokeWriter = new ShapeStrokeWriter(this.context);
    }

    @Override
    public void writeChildren(XmlWriter xw)
    {
        strokeWriter.setShape(shape);
        strokeWriter.loadProperties(xw);

        super.writeChildren(xw);
    }

    @Override
    public void writeAttributes(XmlWriter xw)
    {
        SimpleUnknownDataProperty rawProp = (SimpleUnknownDataProperty)shape.getProperty(
            GraphicsProperties.rawPropertyId, false);
            
        // the template exists but has no raw data of its own
        boolean outlineReset = (shape.getTemplate() != null 
            && shape.getTemplate().getProperty(GraphicsProperties.rawPropertyId) == null);

        // When outlineReset is true, the shape's own raw data is ignored and the model attributes
        // are written instead. With no template at all, outlineReset is false.
        if (context.keepsUnknownData() && rawProp != null && !Property.nullProperty.isEqualTo(rawProp) && !outlineReset)
            context.writeUnknownData(xw, rawProp);
        else
        {
            // The style attribute appears only if setStyleString was called with a non-null value
            // before writing.
            if (styleString != null)
                xw.writeAttribute(null, DocxAttributeValues.shapeStyleAttr, styleString.getBytes());
            
            super.writeAttributes(xw);
    
            DoubleProperty dp = (DoubleProperty)shape.getPropertyInternal(GraphicsProperties.miterLimit, true, true);
            // The double is written through String.valueOf, so a limit of 8 is written as "8.0".
            if (dp != null)
                xw.writeAttribute(null, DocxAttributeValues.miterLimitAttr, String.valueOf(dp.getValue()).getBytes());
        }
    }
    
    public void setStyleString(String styleString)
    {
        this.styleString = styleString;
    }
}
