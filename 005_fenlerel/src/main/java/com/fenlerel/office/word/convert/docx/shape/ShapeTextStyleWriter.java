/*
 * Writes a VML text-style shape element under the "v" prefix. Its children begin with a stroke
 * element and a text path element, both loaded from this shape before the base children.
 * Attributes follow the same raw-data rule as the outline writer, including the template reset.
 * Otherwise they add the style string, the base attributes and an adjust value from the text path
 * list.
 */
package com.fenlerel.office.word.convert.docx.shape;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxAttributeValues;
import com.fenlerel.office.word.convert.docx.ExportContext;
import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;

public class ShapeTextStyleWriter extends VmlShapeWriter
{
    protected ShapeStrokeWriter strokeWriter;
    protected ShapeTextPathWriter textPathWriter;
    protected String styleString;

    public ShapeTextStyleWriter(ExportContext context)
    {
        super(DocxAttributeValues.textStyleElement, "v".getBytes(), context);

        strokeWriter = new ShapeStrokeWriter(this.context);
        textPathWriter = new ShapeTextPathWriter(this.context);
    }

    @Override
    public void writeChildren(XmlWriter xw)
    {
        // Each sub-writer needs its own setShape call because its loadProperties clears the shape
        // it was given.
        strokeWriter.setShape(shape);
        strokeWriter.loadProperties(xw);
        
        textPathWriter.setShape(shape);
        textPathWriter.loadProperties(xw);

        super.writeChildren(xw);
    }
    
    @Override
    public void writeAttributes(XmlWriter xw)
    {
        SimpleUnknownDataProperty rawProp = (SimpleUnknownDataProperty)shape.getProperty(
            GraphicsProperties.rawPropertyId, false);
            
        // the template exists but has no raw data of its own
        boolean textReset = (shape.getTemplate() != null && shape.getTemplate().
            getProperty(GraphicsProperties.rawPropertyId) == null);

        // With a template that has no raw data, textReset is true, and the shape's own raw bytes
        // are not written even in keep mode.
        if (context.keepsUnknownData() && rawProp != null && !Property.nullProperty.isEqualTo(rawProp) && !textReset)
            context.writeUnknownData(xw, rawProp);
        else
        {
            if (styleString != null)
                xw.writeAttribute(null, DocxAttributeValues.shapeStyleAttr, styleString.getBytes());
            
            super.writeAttributes(xw);
    
            // The adjust attribute is considered only when there is no template, or when looking
            // up the text path list on the template returns null.
            if (shape.getTemplate() == null || shape.getTemplate().getPropertyInternal(
                    GraphicsProperties.textPathList, true, false) == null)
            {
                ArrayProperty adjustList = (ArrayProperty)shape.getPropertyInternal(
                    GraphicsProperties.textPathList, true, false);
    
                if (adjustList != null)
                {
                    String value = VmlPathWriter.pathToString(adjustList);
                    // A null or empty path string produces no adjust attribute.
                    if (value != null && value.compareTo("") != 0)
                        xw.writeAttribute(null, DocxAttributeValues.adjustAttr, value.getBytes());
                }
            }
        }
    }


    public void setStyleString(String styleString)
    {
        this.styleString = styleString;
    }
}
