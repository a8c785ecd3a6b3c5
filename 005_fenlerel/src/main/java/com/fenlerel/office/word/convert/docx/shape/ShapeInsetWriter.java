/*
 * Writes a VML inset element under the "v" prefix from a shape's properties. loadProperties reads
 * the inset raw property and an integer stored under relativeHeight, continues into the base load
 * only if either is present, and then clears the shape. writeValue emits that integer through
 * IntValueWriter. writeAttributes has two paths. When unknown data is kept, it writes the raw
 * bytes. Otherwise it builds a comma-separated inset list from the left, top, right and bottom
 * values converted to points, and adds a fit-to-text style when the lockAspectRatio property is
 * true.
 */
package com.fenlerel.office.word.convert.docx.shape;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.util.UnitConverter;
import com.fenlerel.office.word.convert.docx.DocxAttributeValues;
import com.fenlerel.office.word.convert.docx.ExportContext;
import com.fenlerel.office.word.convert.docx.runs.IntValueWriter;
import com.fenlerel.office.word.convert.docx.runs.ElementWriter;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;

public class ShapeInsetWriter extends ElementWriter
{
    protected Shape shape;

    protected IntProperty intValue;

    protected SimpleUnknownDataProperty rawProperty;

    public ShapeInsetWriter(ExportContext context)
    {
        super(DocxAttributeValues.insetElement, "v".getBytes(), context);
    }

    protected void setShape(Shape shape)
    {
        this.shape = shape;
    }

    @Override
    public void loadProperties(XmlWriter xw)
    {
        rawProperty = (SimpleUnknownDataProperty)shape.
            getProperty(GraphicsProperties.insetRawPropertyId, false);

        intValue = (IntProperty)shape.getProperty(GraphicsProperties.relativeHeight);

        // With neither property present, the base load step is skipped entirely.
        if (intValue != null || rawProperty != null)
            super.loadProperties(xw);
        shape = null;
    }

    public void writeValue(XmlWriter xw)
    {
        // Nothing is written when no integer was captured at load time.
        if (intValue != null)
            (new IntValueWriter(context, intValue.getValue())).write(xw);
    }

    @Override
    public void writeAttributes(XmlWriter xw)
    {
        super.writeAttributes(xw);

        // if unknown data is kept, write the raw bytes
        if (context.keepsUnknownData())
        {
            // In keep mode no inset values are computed, so with rawProperty null the element
            // carries only the base attributes.
            if (rawProperty != null)
                context.writeUnknownData(xw, rawProperty);
        }
        else
        {
            // All four values are fetched with both lookup flags true and joined in left, top,
            // right, bottom order. They are separated by bare commas, with no spaces and no unit
            // suffix added here.
            String attValue = "";
            attValue += "" + UnitConverter.toPoints(((IntProperty)shape.getPropertyInternal(
                GraphicsProperties.insetLeft, true, true)).getValue());
            attValue += ",";
            attValue += UnitConverter.toPoints(((IntProperty)shape.getPropertyInternal(
                GraphicsProperties.insetTop, true, true)).getValue());
            attValue += ",";
            attValue += UnitConverter.toPoints(((IntProperty)shape.getPropertyInternal(
                GraphicsProperties.insetRight, true, true)).getValue());
            attValue += ",";
            attValue += UnitConverter.toPoints(((IntProperty)shape.getPropertyInternal(
                GraphicsProperties.insetBottom, true, true)).getValue());

            xw.writeAttribute(null, DocxAttributeValues.insetAttr, attValue.getBytes());
            
            // also set one property - fit shape to text
            BooleanProperty bp = (BooleanProperty)shape.getProperty(
                GraphicsProperties.lockAspectRatio);
            
            // Only a true value adds the style attribute; false adds nothing.
            if (bp.getValue())
                xw.writeAttribute(null, DocxAttributeValues.styleAttr, "mso-fit-shape-to-text:t".getBytes());
        }
    }
}
