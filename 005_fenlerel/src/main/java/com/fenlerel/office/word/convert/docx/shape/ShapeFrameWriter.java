/*
 * Writes a VML frame element under the "v" prefix. setShape must be called before loadProperties,
 * which reads property 2400 as raw unknown data and the extra-properties container, then clears
 * the shape reference. The base load step runs only when the raw property exists. Attribute
 * writing adds those raw bytes after the base attributes, and only when the context keeps unknown
 * data.
 */
package com.fenlerel.office.word.convert.docx.shape;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxAttributeValues;
import com.fenlerel.office.word.convert.docx.ExportContext;
import com.fenlerel.office.word.convert.docx.runs.ElementWriter;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;

public class ShapeFrameWriter extends ElementWriter
{
    protected Shape shape;
    
    protected SimpleUnknownDataProperty rawProperty;
    protected ContainerProperty container;
    
    public ShapeFrameWriter(ExportContext context)
    {
        super(DocxAttributeValues.frameElement, "v".getBytes(), context);
    }

    public void setShape(Shape shape)
    {
        this.shape = shape;
    }
    
    @Override
    public void loadProperties(XmlWriter xw)
    {
        rawProperty = (SimpleUnknownDataProperty)shape.getProperty(
            2400,
            false);

        container = (ContainerProperty)shape.getPropertyInternal(
            GraphicsProperties.extraProps,
            false, false);

        if (rawProperty != null)
            super.loadProperties(xw);
            
        // Because shape is cleared here, a second loadProperties call without a fresh setShape
        // would fail on a null shape.
        shape = null;
    }

    public void writeNothing(XmlWriter xw)
    {
    }
    
    @Override
    public void writeAttributes(XmlWriter xw)
    {
        super.writeAttributes(xw);

        // if unknown data is kept, write the raw bytes
        if (context.keepsUnknownData() && rawProperty != null)
            context.writeUnknownData(xw, rawProperty);
    }
}
