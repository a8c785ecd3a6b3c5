/*
 * Writes a VML stroke element under the "v" prefix; the outline, array and text-style writers use
 * it as a child. setShape must precede loadProperties, which captures property 2034 as an unknown
 * element array, property 2033 as raw data, and the fill-props container, then drops the shape.
 * When the context keeps unknown data, the raw bytes stand in for the model attributes, and the
 * saved unknown elements can be replayed through writeUnknownElements. Otherwise each numbered
 * entry in the container is turned into a VML attribute through the static name tables below.
 */
package com.fenlerel.office.word.convert.docx.shape;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.util.UnitConverter;
import com.fenlerel.office.word.convert.docx.DataTypes;
import com.fenlerel.office.word.convert.docx.DocxAttributeValues;
import com.fenlerel.office.word.convert.docx.ExportContext;
import com.fenlerel.office.word.convert.docx.runs.ElementWriter;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.UnknownDataArrayProperty;
import com.fenlerel.office.word.documentModel.properties.UnknownDataElement;
import com.fenlerel.office.word.documentModel.properties.graphics.DashStyleProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.VMLColorProperty;

import java.util.HashMap;

public class ShapeStrokeWriter extends ElementWriter
{
    /** String names for dash values */
    static HashMap<Integer, String> dashNames = new HashMap<Integer, String>();
    /** String names for arrow styles */
    static HashMap<Integer, String> arrowStyleNames;
    /** String names for arrow lengths */
    static HashMap<Integer, String> arrowLengthNames;
    /** String names for arrow widths */
    static HashMap<Integer, String> arrowWidthNames;
    /** String names for line end caps values */
    static HashMap<Integer, String> endCapNames;
    /**
     * Maps join codes 0 to 2 to VML join style names. Any other code finds no entry and writes no
     * attribute.
     */
    static HashMap<Integer, String> joinNames;
    /**
     * Maps compound line codes 0 to 4 to VML line style names; for example, code 3 gives
     * "thinthick" and code 4 gives "thickbetweenthin".
     */
    static HashMap<Integer, String> compoundNames;
    
    /**
     * Runs once when the class is initialized. dashNames is created at its declaration and the
     * other tables are created here, so every table is filled before any writer instance uses it.
     */
    static
    {
        // dash
        dashNames.put(6, "dash");
        // Dash codes cover 0 to 10 with no gaps; for example, code 8 yields "dashdot" and code 0
        // yields "solid".
        dashNames.put(8, "dashdot");
        dashNames.put(5, "dot");
        dashNames.put(7, "longdash");
        dashNames.put(9, "longdashdot");
        dashNames.put(10, "longdashdotdot");
        dashNames.put(1, "shortdash");
        dashNames.put(4, "shortdashdotdot");
        dashNames.put(3, "shortdashdot");
        dashNames.put(2, "shortdot");
        dashNames.put(0, "solid");

        // arrowstyle
        arrowStyleNames = new HashMap<Integer, String>();
        // Arrow style codes 0 to 5 are shared by both the start arrow and the end arrow
        // attributes.
        arrowStyleNames.put(1, "block");
        arrowStyleNames.put(2, "classic");
        arrowStyleNames.put(3, "diamond");
        arrowStyleNames.put(0, "none");
        arrowStyleNames.put(5, "open");
        arrowStyleNames.put(4, "oval");

        // arrowlength
        arrowLengthNames = new HashMap<Integer, String>();
        // The length and width tables are both keyed 0 to 2 and differ at the ends. Code 1 is
        // "medium" in each, while code 0 is "short" for length and "narrow" for width, and code 2
        // is "long" versus "wide".
        arrowLengthNames.put(2, "long");
        arrowLengthNames.put(1, "medium");
        arrowLengthNames.put(0, "short");

        // arrowwidth
        arrowWidthNames = new HashMap<Integer, String>();
        arrowWidthNames.put(1, "medium");
        arrowWidthNames.put(0, "narrow");
        arrowWidthNames.put(2, "wide");

        // endcap
        endCapNames = new HashMap<Integer, String>();
        // End cap codes run 0 round, 1 square, 2 flat; any other code writes no endCap attribute.
        endCapNames.put(2, "flat");
        endCapNames.put(0, "round");
        endCapNames.put(1, "square");
        
        // join
        joinNames = new HashMap<Integer, String>();
        joinNames.put(0, "bevel");
        joinNames.put(1, "miter");
        joinNames.put(2, "round");
        
        // compound
        compoundNames = new HashMap<Integer, String>();
        compoundNames.put(0, "single");
        compoundNames.put(4, "thickbetweenthin");
        compoundNames.put(2, "thickthin");
        compoundNames.put(3, "thinthick");
        compoundNames.put(1, "thinthin");
    }
    
    /**
     * The shape is held only between setShape and the end of loadProperties.
     */
    protected Shape shape;
    
    /**
     * These three captured properties outlive the cleared shape and are what writeAttributes and
     * writeUnknownElements read later.
     */
    protected UnknownDataArrayProperty unknownArray;
    protected SimpleUnknownDataProperty rawProperty;
    protected ContainerProperty strokeContainer;

    public ShapeStrokeWriter(ExportContext context)
    {
        super(DocxAttributeValues.strokeElement, "v".getBytes(), context);
    }

    public void setShape(Shape shape)
    {
        this.shape = shape;
    }
    
    @Override
    public void loadProperties(XmlWriter xw)
    {
        unknownArray = (UnknownDataArrayProperty)shape.getProperty(
            2034, false);

        rawProperty = (SimpleUnknownDataProperty)shape.getProperty(
            2033, false);

        strokeContainer = (ContainerProperty)shape.getPropertyInternal(
            GraphicsProperties.fillProps, false, false);

        // If all three are null, the base load step is skipped.
        if (unknownArray != null || rawProperty != null || strokeContainer != null)
            super.loadProperties(xw);

        shape = null;
    }

    public void writeUnknownElements(XmlWriter xw)
    {
        // Elements are written in array order, and only when unknown data is kept. Each element is
        // expected to be an XML element; the assert checks this only when the JVM runs with
        // assertions enabled.
        if (context.keepsUnknownData() && unknownArray != null)
            for (int i = 0; i < unknownArray.size(); i++)
            {
                UnknownDataElement element = unknownArray.getElement(i);
                assert(element.getDataType() == DataTypes.xmlElement);

                context.writeUnknownElement(xw, element);
            }
    }

    @Override
    public void writeAttributes(XmlWriter xw)
    {
        super.writeAttributes(xw);

        // if unknown data is kept, write the raw bytes
        if (context.keepsUnknownData())
        {
            // In keep mode the container is ignored entirely, so no model attribute is written
            // even when rawProperty is null.
            if (rawProperty != null)
                context.writeUnknownData(xw, rawProperty);
        }
        else
        {
            // Without a container, only the base attributes are written.
            if (strokeContainer == null)
                return;

            VMLColorProperty colorProperty;
            
            // colors
            colorProperty = (VMLColorProperty)strokeContainer.getProperties().getProperty(2000);
            // The color is written as "#" plus lowercase hex padded to six digits, e.g. 0xFF8000
            // gives "#ff8000".
            if (colorProperty != null)
                xw.writeAttribute(null, DocxAttributeValues.colorAttr, String.format("#%06x", colorProperty.getColor()).getBytes());
            
            colorProperty = (VMLColorProperty)strokeContainer.getProperties().getProperty(2001);
            if (colorProperty != null)
                xw.writeAttribute(null, DocxAttributeValues.color2Attr, String.format("#%06x", colorProperty.getColor()).getBytes());

            // dash
            DashStyleProperty dp = (DashStyleProperty)strokeContainer.getProperties().getProperty(2002);
            // A dash property with no predefined style, or with a code outside 0 to 10, adds no
            // dashStyle attribute.
            if (dp != null)
            {
                Integer styleCode = dp.getPredefinedStyle();
                if (styleCode != null)
                {
                    String dash = dashNames.get(styleCode);
                    if (dash != null)
                        xw.writeAttribute(null, DocxAttributeValues.dashStyleAttr, dash.getBytes());
                }
            }

            // arrowstart
            // arrowstyle
            IntProperty ip = (IntProperty)strokeContainer.getProperties().getProperty(2003);
            // Start arrow entries 2003, 2004 and 2005 and end arrow entries 2020, 2021 and 2022
            // share the same three tables. For example, 2003 = 2 and 2020 = 5 give a start arrow
            // "classic" and an end arrow "open".
            if (ip != null)
            {
                String arrowStyle = arrowStyleNames.get(ip.getValue());
                if (arrowStyle != null)
                    xw.writeAttribute(null, DocxAttributeValues.startArrowAttr, arrowStyle.getBytes());
            }
            
            // arrowlength
            ip = (IntProperty)strokeContainer.getProperties().getProperty(2004);
            if (ip != null)
            {
                String length = arrowLengthNames.get(ip.getValue());
                if (length != null)
                    xw.writeAttribute(null, DocxAttributeValues.startArrowLengthAttr, length.getBytes());
            }
            
            // arrowwidth
            ip = (IntProperty)strokeContainer.getProperties().getProperty(2005);
            if (ip != null)
            {
                String width = arrowWidthNames.get(ip.getValue());
                if (width != null)
                    xw.writeAttribute(null, DocxAttributeValues.startArrowWidthAttr, width.getBytes());
            }
            
            // join
            ip = (IntProperty)strokeContainer.getProperties().getProperty(2014);
            // Join and compound are written between the start arrow and end cap attributes, so the
            // attribute order differs from the order of the entry numbers.
            if (ip != null)
            {
                String join = joinNames.get(ip.getValue());
                if (join != null)
                    xw.writeAttribute(null, DocxAttributeValues.joinStyleAttr, join.getBytes());
            }
            
            // compound
            ip = (IntProperty)strokeContainer.getProperties().getProperty(2015);
            if (ip != null)
            {
                String compound = compoundNames.get(ip.getValue());
                if (compound != null)
                    xw.writeAttribute(null, DocxAttributeValues.lineStyleAttr, compound.getBytes());
            }
            
            // endcap
            ip = (IntProperty)strokeContainer.getProperties().getProperty(2006);
            if (ip != null)
            {
                String endCap = endCapNames.get(ip.getValue());
                if (endCap != null)
                    xw.writeAttribute(null, DocxAttributeValues.endCapAttr, endCap.getBytes());
            }
            
            // arrowend
            // arrowstyle
            ip = (IntProperty)strokeContainer.getProperties().getProperty(2020);
            if (ip != null)
            {
                String arrowStyle = arrowStyleNames.get(ip.getValue());
                if (arrowStyle != null)
                    xw.writeAttribute(null, DocxAttributeValues.endArrowAttr, arrowStyle.getBytes());
            }
            
            // arrowlength
            ip = (IntProperty)strokeContainer.getProperties().getProperty(2021);
            if (ip != null)
            {
                String length = arrowLengthNames.get(ip.getValue());
                if (length != null)
                    xw.writeAttribute(null, DocxAttributeValues.endArrowLengthAttr, length.getBytes());
            }
            
            // arrowwidth
            ip = (IntProperty)strokeContainer.getProperties().getProperty(2022);
            if (ip != null)
            {
                String width = arrowWidthNames.get(ip.getValue());
                if (width != null)
                    xw.writeAttribute(null, DocxAttributeValues.endArrowWidthAttr, width.getBytes());
            }

            // Line width is written last, with the raw integer passed through
            // UnitConverter.formatLineWidth rather than a name table.
            ip = (IntProperty)strokeContainer.getProperties().getProperty(2024);
            if (ip != null)
                xw.writeAttribute(null, DocxAttributeValues.lineWidthAttr, UnitConverter.formatLineWidth(ip.getValue()).getBytes());
        }
    }
}
