/*
 * Writes one VML element (COORD_ELEMENT) per shape. VmlGroupWriter drives it by setting the shape
 * and calling writeElement for members of type 4. The attributes come either from the shape's
 * preserved raw data or from its coordinate size and origin properties, followed by the inherited
 * shape attributes. The children are a stroke element followed by the inherited children.
 */
package com.fenlerel.office.word.convert.docx.shape;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.util.UnitConverter;
import com.fenlerel.office.word.convert.docx.DocxAttributeValues;
import com.fenlerel.office.word.convert.docx.ExportContext;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;

public class VmlCoordWriter extends VmlShapeWriter
{
    /**
     * Field initializers run after the superclass constructor, so this.context has already been
     * passed to that constructor when the stroke writer is built. This one stroke writer is reused
     * for every shape this writer handles.
     */
    protected ShapeStrokeWriter strokeWriter2 = new ShapeStrokeWriter(this.context);

    public VmlCoordWriter(ExportContext context)
    {
        super(DocxAttributeValues.COORD_ELEMENT, "v".getBytes(), context);
    }

    @Override
    public void writeChildren(XmlWriter writer)
    {
        // The stroke writer is reused, so it must be pointed at the current shape each time.
        // Writing it before super.writeChildren puts the stroke element ahead of the inherited
        // children.
        this.strokeWriter2.setShape(this.shape);                                                        
        this.strokeWriter2.writeElement(writer); 
        super.writeChildren(writer);        
    }


    @Override
    public void writeAttributes(XmlWriter writer)
    {
        SimpleUnknownDataProperty unknownDataProperty =
            (SimpleUnknownDataProperty)this.shape.getProperty(GraphicsProperties.UNKNOWN_DATA, false);
        
        // set when the template carries no unknown data of its own
        boolean hasTemplate = (this.shape.getTemplate() != null && 
							(this.shape.getTemplate().getProperty(GraphicsProperties.UNKNOWN_DATA) == null));
        

        // Raw unknown data replaces all generated attributes only when four things hold: the
        // context preserves unknown data, the property exists, it is not the shared null property,
        // and the template test is false. Otherwise the attributes are rebuilt from properties.
        if (this.context.preservesUnknownData() && unknownDataProperty != null &&
            !Property.nullProperty.isEqualTo(unknownDataProperty) && !hasTemplate)
        {
            this.context.writeUnknownData(writer, unknownDataProperty);
        }
        else
        {
            IntProperty coordXProp =
                (IntProperty)this.shape.getPropertyInternal(GraphicsProperties.COORD_SIZE_X, true, false);
            IntProperty coordYProp =
                (IntProperty)this.shape.getPropertyInternal(GraphicsProperties.COORD_SIZE_Y, true, false);

            // Both axes must be present or coordsize is left out entirely. For example, an
            // embedded shape with 1000 and 500 yields "1000,500".
            if ((coordXProp != null) && (coordYProp != null))
            {
                writer.writeAttribute(null, DocxAttributeValues.COORD_SIZE,
                    (toUnitString(coordXProp.getValue()) + "," +
                        toUnitString(coordYProp.getValue())).getBytes());
            }

            IntProperty offsetForm1Prop =
                (IntProperty)this.shape.getPropertyInternal(GraphicsProperties.COORD_ORIGIN_X, true, false);
            IntProperty offsetForm2Prop =
                (IntProperty)this.shape.getPropertyInternal(GraphicsProperties.COORD_ORIGIN_Y, true, false);

            // The origin pair follows the same all-or-nothing rule, so one missing axis drops
            // coordorigin.
            if ((offsetForm1Prop != null) && (offsetForm2Prop != null))
            {
                writer.writeAttribute(null, DocxAttributeValues.COORD_ORIGIN,
                    (toUnitString(offsetForm1Prop.getValue()) + "," +
                        toUnitString(offsetForm2Prop.getValue())).getBytes());
            }
            
            // The inherited shape attributes come after coordsize and coordorigin. They are
            // skipped altogether when raw data was written instead.
            super.writeAttributes(writer);
        }
    }
    @Override
    protected String toUnitString(int value)
    {
      // Embedded shapes print the plain integer, so 21600 stays "21600". All other shapes go
      // through UnitConverter.formatUnits.
      return this.shape.isEmbedded() ?
      ("" + value) : UnitConverter.formatUnits(value);
    }
}
