package com.fenlerel.office.word.convert.docx.vml;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.convert.docx.DocxPropertyIds;
import com.fenlerel.office.word.convert.docx.DocxTagNames;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.convert.docx.handlers.vml.fill.FillAttributes;
import com.fenlerel.office.word.convert.docx.shapes.vml.parsing.ValueParser;
import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.DoubleProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.StringProperty;
import com.fenlerel.office.word.documentModel.properties.UnknownDataElement;
import com.fenlerel.office.word.documentModel.properties.graphics.FillProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.GradientColorElement;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * This class is responsible for parsing the fill element. 
 */
public class FillHandler extends ElementHandler implements FillAttributes.FillAttributeListener
{
    /**
     * The fill methods. 
     */
    static HashMap<String, Integer> fillMethods;
    
    /**
     * This interface must be implemented by classes which want to receive
     * the fill properties extracted from the fill VML element.
     *
     */
    public static interface FillPropertiesListener 
    {
        /**
         * Notifies the listener that the fill properties are ready. The listener can
         * then use this fill properties for other processing.
         * @param fillProperties The fill properties.
         */
        void onFillProperties(FillProperties fillProperties);
    }
    
    /**
     * The fill properties instance we are operating on.
     */
    protected FillProperties fillProperties;
    
    /**
     * Unknown data elements are stored here.
     */
    protected ArrayList<UnknownDataElement> unknownElements;
    
    /**
     * Weak reference to the fill properties listener. Avoid circular references. 
     */
    protected WeakReference<FillPropertiesListener> listener;
    
    /** 
     * Weak reference to the writer context object. Avoid circular references.
     */
    protected WeakReference<DocxWriterContext> ctx;

    /**
     * One child handler serves every nested fill element of this handler and reports back through
     * setType.
     */
    FillAttributes childHandler;
    
    /**
     * Creates a new FillHandler instance.
     * @param ctx The writer context. It must not be null.
     * @param listener The listener which will receive the fill properties extracted from the
     *      fill VML element. It must not be null.
     */
    public FillHandler(DocxWriterContext ctx, FillPropertiesListener listener) 
    {
        super(-5, "fill");
        assert ctx != null;
        this.ctx = new WeakReference<DocxWriterContext>(ctx);
        assert listener != null;
        this.listener = new WeakReference<FillPropertiesListener>(listener);
        childHandler = new FillAttributes(this);
        // The method lookup is static and filled by the first instance only; later instances reuse
        // it. Each of the first five shade type names maps to its index, and that index is what
        // gets stored as the method.
        if (fillMethods == null)
        {
            fillMethods = new HashMap<String, Integer>();
            fillMethods.put(DocxTagNames.shadeTypes[0], 0);
            fillMethods.put(DocxTagNames.shadeTypes[1], 1);
            fillMethods.put(DocxTagNames.shadeTypes[2], 2);
            fillMethods.put(DocxTagNames.shadeTypes[3], 3);
            fillMethods.put(DocxTagNames.shadeTypes[4], 4);
        }
    }
    
    /**
     * Element handler method override.
     */
    @Override
    public void handleChild(
            BaseOoxmlHandler parser,
            String chEl,
            Attributes attributes) throws OOXMLException
    {
        // Only a child whose local name is fill in namespace -7 is parsed; every other child goes
        // to the parser's skip mode.
        String el = getLocalName(chEl, parser.findNamespaceById(-7));
        if (el.compareTo("fill") == 0)
        {
            startChild(childHandler, parser, chEl, attributes);
        }
        else
        {
            parser.redirectToSkip();
        }
    }

    /**
     * Element handler method override.
     */
    @Override
    public void startElement(
            String elName, 
            Attributes attributes,
            BaseOoxmlHandler parser) throws OOXMLException
    {
        super.startElement(elName, attributes, parser);
        // Each fill element gets its own FillProperties, so values from an earlier element never
        // carry over. This instance is handed to the listener in endElement.
        fillProperties = new FillProperties();
        
        // alignshape
        String alignShapeStr = getAttribute(attributes, "alignshape", parser);
        ValueParser.setBooleanProperty(alignShapeStr, fillProperties, 2200);
        
        // angle
        String angleStr = getAttribute(attributes, "angle", parser);
        // A missing or empty angle leaves the property unset rather than storing 0.
        if (angleStr != null && angleStr.length() > 0)
        {
            fillProperties.setProperty(2201,
                    DoubleProperty.fromDouble(ValueParser.parseDouble(angleStr)));
        }
        
        // aspect
        String aspectStr = getAttribute(attributes, "aspect", parser);
        ValueParser.setLineRuleProperty(aspectStr, fillProperties, 2202);
        
        // color
        String color1Str = getAttribute(attributes, "color", parser);
        ValueParser.setColorProperty(color1Str, fillProperties, 2203);
        
        // color2
        String color2Str = getAttribute(attributes, "color2", parser);
        ValueParser.setColorProperty(color2Str, fillProperties, 2204);
        
        // colors
        String colorsStr = getAttribute(attributes, "colors", parser);
        setColors(colorsStr);
        
        // focus
        String focusStr = getAttribute(attributes, "focus", parser);
        // A result of -1 is treated as absent, so an explicit focus of -1 is never stored.
        int focus = ValueParser.parseIntOrDefault(focusStr, -1);
        if (focus != -1)
        {
            fillProperties.setProperty(2206, IntProperty.fromInt(focus));
        }
        
        // focusposition
        String focusPositionStr = getAttribute(attributes, "focusposition", parser);
        setFocusPosition(focusPositionStr);
        
        // focussize
        String focusSizeStr = getAttribute(attributes, "focussize", parser);
        setFocusSize(focusSizeStr);
        
        // id
        String idStr = getAttributeValueNS(attributes, "id", -200, parser);
        // The id string is not stored; the int returned by the writer context for it is.
        if (idStr != null && idStr.length() > 0)
        {
            int numberingId = ctx.get().getNumberingId(idStr);
            fillProperties.setProperty(2219, IntProperty.fromInt(numberingId));
        }
        
        // method
        String methodStr = getAttribute(attributes, "method", parser);
        ValueParser.setEnumProperty(methodStr, fillProperties, 2211, fillMethods);
        
        // on
        String onStr = getAttribute(attributes, "on", parser);
        ValueParser.setBooleanProperty(onStr, fillProperties, 2212);
        
        // opacity
        String opacityStr = getAttribute(attributes, "opacity", parser);
        ValueParser.setDoubleProperty(opacityStr, fillProperties, 2213);
        
        // opacity2
        String opacity2Str = getAttributeValueNS(attributes, "opacity2", -7, parser);
        ValueParser.setDoubleProperty(opacity2Str, fillProperties, 2214);
        
        // rotate
        String rotateStr = getAttribute(attributes, "rotate", parser);
        ValueParser.setBooleanProperty(rotateStr, fillProperties, 2215);
        
        // title
        String titleStr = getAttributeValueNS(attributes, "title", -7, parser);
        if (titleStr != null && titleStr.length() > 0)
        {
            fillProperties.setProperty(2216, new StringProperty(titleStr));
        }

        // recolor
        String recolorStr = getAttribute(attributes, "recolor", parser);
        ValueParser.setBooleanProperty(recolorStr, fillProperties, 2218);

        // type
        String typeStr = getAttribute(attributes, "type", parser);
        ValueParser.setFillTypeProperty(typeStr, fillProperties, 2217);

        unknownElements = new ArrayList<UnknownDataElement>();
        try
        {
            // The position must be read both before and after onAttributes, because the span
            // between them is what gets recorded. For example, a start of 120 and an end of 180
            // store offset 120 with length 60.
            int position = ctx.get().getCurrentPosition();
            ctx.get().onAttributes(attributes);
            int endPosition = ctx.get().getCurrentPosition();
            SimpleUnknownDataProperty prop = new SimpleUnknownDataProperty(
                    DocxPropertyIds.unknownPropId8, position, endPosition-position);
            fillProperties.setProperty(2220, prop);
        }
        catch(IOException e)
        {
            // I/O failures are wrapped, so callers only ever see OOXMLException.
            throw new OOXMLException(e);
        }
    }
    
    /**
     * Element handler method override.
     */
    @Override
    protected void endElement(BaseOoxmlHandler parser) throws OOXMLException
    {
        super.endElement(parser);
        // The listener is notified only at the end of the element. By then, child fill elements
        // have already had their chance to call setType.
        listener.get().onFillProperties(fillProperties);
    }

    /**
     * Sets the fill element type. 
     * @param type The fill element type.
     */
    @Override
    public void setType(int type)
    {
        // Called by the child handler after startElement has run. This replaces whatever the type
        // attribute stored under the same key.
        fillProperties.setProperty(2217, IntProperty.fromInt(type));
    }

    /**
     * Parses the focus size value listed in the focussize VML attribute.
     * @param focusSizeStr The focussize VML atribute value.
     */
    protected void setFocusSize(String focusSizeStr)
    {
        // A missing or empty value stores 0 for both sizes. A value that does not split into
        // exactly two parts leaves both unset. For example, "3,4" gives 3 and 4, while "3" and
        // "3," give nothing, because split drops trailing empty parts.
        if (focusSizeStr == null || focusSizeStr.compareTo("") == 0)
        {
            fillProperties.setProperty(2209, IntProperty.fromInt(0));
            fillProperties.setProperty(2210, IntProperty.fromInt(0));
        }
        else
        {
            String[] sizes = focusSizeStr.split(",");
            if (sizes.length == 2)
            {
                fillProperties.setProperty(2209, IntProperty.fromInt(ValueParser.parseIntOrDefault(sizes[0], 0)));
                fillProperties.setProperty(2210, IntProperty.fromInt(ValueParser.parseIntOrDefault(sizes[1], 0)));
            }
        }
    }

    /**
     * Parses the focus position value listed in the focusposition VML attribute.
     * @param focusPositionStr The focusposition VML atribute value.
     */
    protected void setFocusPosition(String focusPositionStr)
    {
        // Unlike focussize, a missing value leaves both positions unset. One missing half is
        // padded first. For example, ",5" becomes "0,5", "5," becomes "5,0", and "5" becomes
        // "5,5". An empty string becomes ",", which splits into no parts, so nothing is stored.
        // Three parts are also dropped.
        if (focusPositionStr != null)
        {
            if (focusPositionStr.startsWith(","))
                focusPositionStr = "0" + focusPositionStr;
            if (focusPositionStr.endsWith(","))
                focusPositionStr = focusPositionStr + "0";
            if (focusPositionStr.contains(",") == false)
                focusPositionStr = focusPositionStr + "," + focusPositionStr;
            String[] positions = focusPositionStr.split(",");
            assert positions.length == 2;
            if (positions.length == 2)
            {
                // Each half falls back to 0.0 when it does not parse.
                Double start = ValueParser.parsePercentOrFixed(positions[0]);
                if (start == null)
                    start = 0.0d;
                fillProperties.setProperty(2207, DoubleProperty.fromDouble(start));
                start = ValueParser.parsePercentOrFixed(positions[1]);
                if (start == null)
                    start = 0.0d;
                fillProperties.setProperty(2208, DoubleProperty.fromDouble(start));
            }
        }
    }

    /**
     * Parses the colors value listed in the colors VML attribute.
     * @param colors The value of the colors VML attribute. 
     */
    protected void setColors(String colors)
    {
        String[] colorItems = null;
        ArrayList<GradientColorElement> colorList = new ArrayList<GradientColorElement>();
        // Stops are separated by commas, or by semicolons only when no comma is present. A value
        // with neither separator yields no items, so a single stop is ignored.
        if (colors != null)
        {
            if (colors.contains(","))
            {
                colorItems = colors.trim().split(",");
            }
            else if (colors.contains(";"))
            {
                colorItems = colors.trim().split(";");
            }

            if (colorItems != null)
            {
                for (int i = 0; i < colorItems.length; ++i)
                {
                    String curColorStr = colorItems[i].trim();
                    String[] colorEntries = curColorStr.split(" ");
                    assert colorEntries.length == 2;
                    // Each item must be exactly "position color" with one space between them. Any
                    // other form is dropped.
                    if (colorEntries.length == 2)
                    {
                        String position = colorEntries[0];
                        String color = colorEntries[1];
                        position.trim();
                        color.trim();
                        float fPos;
                        if (position.endsWith("%"))
                        {
                            fPos = ValueParser.parseIntOrDefault(position, 0) / 100.0f;
                        }
                        else if (position.endsWith("f"))
                        {
                            // The "f" suffix means 16.16 fixed point. For example, "32768f" gives
                            // 32768 / 65536 = 0.5.
                            fPos = ValueParser.parseInt(position.substring(0, position.length() - 1)) / 
                                    ((float) 0x10000);
                        }
                        else if ((position.endsWith("0") || position.endsWith("1"))
                                && !position.contains("."))
                        {
                            // A position ending in 0 or 1 with no decimal point is read as an
                            // integer, e.g. "1" gives 1.0. Anything else without a suffix, such as
                            // "0.5", is parsed as a double.
                            fPos = ValueParser.parseInt(position);
                        }
                        else
                        {
                            fPos = (float) ValueParser.parseDouble(position);
                        }
                        int colorInt = ValueParser.parseColor(color, false);
                        colorList.add(new GradientColorElement(fPos, colorInt));
                    }
                }
            }
        }
        // The property is set only when at least one stop was parsed. A missing or unusable colors
        // value leaves it unset.
        if (colorList.size() > 0)
        {
            fillProperties.setProperty(2205, new ArrayProperty<GradientColorElement>(colorList));
        }
    }
}
