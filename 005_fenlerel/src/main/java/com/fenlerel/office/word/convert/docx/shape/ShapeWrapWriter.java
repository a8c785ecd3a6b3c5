/*
 * Writes a w10 wrap element from four integer shape properties. loadProperties captures the values
 * stored under rotation, flipMode, wrapSide and wrapType as xAlign, yAlign, wrapSide and wrapType.
 * It proceeds to the base load if any of the four exists, and then clears the shape.
 * writeAttributes maps each in-range integer to a byte string through the static code tables and
 * skips values outside each table's range.
 */
package com.fenlerel.office.word.convert.docx.shape;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxAttributeValues;
import com.fenlerel.office.word.convert.docx.ExportContext;
import com.fenlerel.office.word.convert.docx.runs.ElementWriter;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;

public class ShapeWrapWriter extends ElementWriter
{
    /**
     * Indexed by wrap type code. Index 3 holds an empty array that writeAttributes never writes,
     * so code 3 yields no wrap type attribute.
     */
    public static final byte[][] wrapTypeCodes =
    {
        DocxAttributeValues.square, // 0
        DocxAttributeValues.tight, // 1
        DocxAttributeValues.through, // 2
        new byte[0], // none - 3
        DocxAttributeValues.topAndBottom, // 4
        DocxAttributeValues.otherWrapType // 5
    };

    /**
     * Indexed by wrap side codes 0 to 3; for example, 1 selects left.
     */
    public static final byte[][] wrapSideCodes =
    {
        DocxAttributeValues.largest, // 0
        DocxAttributeValues.left, // 1
        DocxAttributeValues.right, // 2
        DocxAttributeValues.both // 3
    };

    public static final byte[][] horizontalCodes =
    {
        DocxAttributeValues.none, // 0
        DocxAttributeValues.center, // 1
        DocxAttributeValues.inside, // 2
        DocxAttributeValues.outside  // 3
    };

    /**
     * Matches horizontalCodes except at index 3, which selects verticalOutside instead of outside.
     */
    public static final byte[][] verticalCodes =
    {
        DocxAttributeValues.none, // 0
        DocxAttributeValues.center, // 1
        DocxAttributeValues.inside, // 2
        DocxAttributeValues.verticalOutside  // 3
    };

    protected Shape shape;

    protected IntProperty xAlign, yAlign, wrapSide, wrapType;

    public ShapeWrapWriter(ExportContext context)
    {
        super(DocxAttributeValues.wrapElement, "w10".getBytes(), context);
    }

    public void setShape(Shape shape)
    {
        this.shape = shape;
    }

    @Override
    public void loadProperties(XmlWriter xw)
    {
        // xAlign and yAlign are taken from the rotation and flipMode properties as they stand;
        // their values are used only as indexes into the alignment tables.
        xAlign = (IntProperty)shape.getProperty(GraphicsProperties.rotation);

        yAlign = (IntProperty)shape.getProperty(GraphicsProperties.flipMode);

        wrapSide = (IntProperty)shape.getProperty(GraphicsProperties.wrapSide);

        wrapType = (IntProperty)shape.getProperty(GraphicsProperties.wrapType);

        if (xAlign != null || yAlign != null || wrapType != null || wrapSide != null)
            super.loadProperties(xw);
        shape = null;
    }

    public void writeNothing(XmlWriter xw){}

    @Override
    public void writeAttributes(XmlWriter xw)
    {
        super.writeAttributes(xw);
        int n;

        if (wrapType != null)
        {
            n = wrapType.getValue();
            // For example, n = 4 writes topAndBottom, while 3, negative values and values above 5
            // write nothing.
            if (n != 3 && (n >= 0 && n <= 5))
                xw.writeAttribute(null, DocxAttributeValues.wrapTypeAttr, wrapTypeCodes[n]);

            // wrapSide is checked only inside the wrapType branch, so a side with no type is
            // dropped.
            if (wrapSide != null)
            {
                n = wrapSide.getValue();
                if (n >= 0 && n <= 3)
                    xw.writeAttribute(null, DocxAttributeValues.wrapSideAttr, wrapSideCodes[n]);
            }
        }

        if (xAlign != null)
        {
            n = xAlign.getValue();
            // Codes 0 to 3 select from horizontalCodes; for example, 1 gives center. yAlign below
            // uses the same range with verticalCodes.
            if (n >= 0 && n <= 3)
                xw.writeAttribute(null, DocxAttributeValues.horizontalAttr, horizontalCodes[n]);
        }

        if (yAlign != null)
        {
            n = yAlign.getValue();
            if (n >= 0 && n <= 3)
                xw.writeAttribute(null, DocxAttributeValues.verticalAttr, verticalCodes[n]);
        }
    }
}
