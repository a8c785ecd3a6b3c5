/*
 * Writes a VML element under the "v" prefix for an array-type shape, building on the shared VML
 * shape writer. When the context keeps unknown data and the shape holds a raw property that is not
 * the null property, that raw data replaces all model-built attributes. Otherwise the base
 * attributes are written, followed by an adjust attribute built from the shape's text path list.
 * Before the base children are written, a stroke child writer is pointed at the same shape and
 * loaded.
 */
package com.fenlerel.office.word.convert.docx.shape;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxAttributeValues;
import com.fenlerel.office.word.convert.docx.ExportContext;
import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;

public class ShapeArrayWriter extends VmlShapeWriter
{
    protected ShapeStrokeWriter strokeWriter;

    public ShapeArrayWriter(ExportContext context)
    {
        super(DocxAttributeValues.arrayElement, "v".getBytes(), context);

        strokeWriter = new ShapeStrokeWriter(this.context);
    }

    @Override
    public void writeChildren(XmlWriter xw)
    {
        // The stroke writer clears its shape at the end of loadProperties, so it has to be set
        // again before every load.
        strokeWriter.setShape(shape);
        strokeWriter.loadProperties(xw);

        super.writeChildren(xw);
    }

    @Override
    public void writeAttributes(XmlWriter xw)
    {
        SimpleUnknownDataProperty rawProp = (SimpleUnknownDataProperty)shape.getProperty(
            GraphicsProperties.rawPropertyId, false);
            
        if (context.keepsUnknownData() && rawProp != null && !Property.nullProperty.isEqualTo(rawProp))
            context.writeUnknownData(xw, rawProp);
        else
        {
            super.writeAttributes(xw);
    
            ArrayProperty adjustList = (ArrayProperty)shape.getPropertyInternal(
                GraphicsProperties.textPathList, true, false);

            if (adjustList != null)
            {
                // A null or empty path string produces no adjust attribute at all, rather than an
                // empty one.
                String value = VmlPathWriter.pathToString(adjustList);
                if (value != null && value.compareTo("") != 0)
                    xw.writeAttribute(null, DocxAttributeValues.adjustAttr, value.getBytes());
            }
        }
    }
}
