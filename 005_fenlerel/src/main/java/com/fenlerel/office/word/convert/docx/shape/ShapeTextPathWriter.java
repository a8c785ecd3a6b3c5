/*
 * Writes a VML text path element under the "v" prefix. loadProperties reads property 2500 as raw
 * data and the wrap-props container, proceeds to the base load if either exists, and then clears
 * the shape. When unknown data is kept and raw data exists, the attributes come from those bytes.
 * Otherwise the string from container entry 2501 is written, along with fixed style, align and
 * tighten attributes.
 */
package com.fenlerel.office.word.convert.docx.shape;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxAttributeValues;
import com.fenlerel.office.word.convert.docx.ExportContext;
import com.fenlerel.office.word.convert.docx.runs.ElementWriter;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.StringProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;

public class ShapeTextPathWriter extends ElementWriter
{
    protected Shape shape;
    
    protected SimpleUnknownDataProperty rawProperty;
    protected ContainerProperty textContainer;
    
    public ShapeTextPathWriter(ExportContext context)
    {
        super(DocxAttributeValues.textPathElement, "v".getBytes(), context);
    }

    public void setShape(Shape shape)
    {
        this.shape = shape;
    }
    
    @Override
    public void loadProperties(XmlWriter xw)
    {
        rawProperty = (SimpleUnknownDataProperty)shape.getProperty(
            2500,
            false);

        textContainer = (ContainerProperty)shape.getPropertyInternal(
            GraphicsProperties.wrapProps,
            false, false);

        if (rawProperty != null || textContainer != null)
            super.loadProperties(xw);
            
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
        {
            if (rawProperty != null)
                context.writeUnknownData(xw, rawProperty);
        }
        else
        {
            // Keeping unknown data without a raw property falls through to this branch, unlike in
            // the stroke writer. With no container, only the base attributes are written, and the
            // fixed ones are skipped too.
            if (textContainer == null)
                return;

            StringProperty stringProperty =
                (StringProperty)textContainer.getProperties().getProperty(2501);

            // A missing entry 2501 omits the string attribute, but the fixed attributes are still
            // written after it.
            if (stringProperty != null)
                xw.writeAttribute(null, DocxAttributeValues.stringAttr, stringProperty.getValue().getBytes());
            
            // the rest, hard-coded
            xw.writeAttribute(null, DocxAttributeValues.styleAttr, new String("font-family:&quot;Arial Black&quot;;v-text-kern:t").getBytes());
            // These fixed values are written for every model-built text path, whatever the shape's
            // own font or alignment. The style value above already contains &quot; entity text.
            xw.writeAttribute(null, DocxAttributeValues.alignAttr, new String("t").getBytes());
            xw.writeAttribute(null, DocxAttributeValues.tightenAttr, new String("t").getBytes());
        }
    }
}
