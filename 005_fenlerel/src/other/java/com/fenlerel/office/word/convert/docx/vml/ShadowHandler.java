/*
 * Parses a VML shadow element into a ShadowProperties object and passes it to a ShadowListener as
 * soon as the element starts. startElement reads each known attribute into a numbered entry, using
 * parseOffset for the two offsets and the static typeIndexMap for the type. It then copies the raw
 * attributes into the DocxContext and records where they landed. The context and listener are held
 * weakly, and a fresh ShadowProperties is made for every element, so each listener call gets its
 * own object.
 */
package com.fenlerel.office.word.convert.docx.vml;

import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.convert.docx.DataTypes;
import com.fenlerel.office.word.convert.docx.DocxAttributeValues;
import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.convert.docx.shapes.vml.parsing.ValueParser;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.UnknownDataElement;
import com.fenlerel.office.word.documentModel.properties.graphics.ShadowOffsetProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.ShadowProperties;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.ParseContext;

public class ShadowHandler extends ElementHandler {
    /**
     * Maps each name in DocxAttributeValues.SHADOW_TYPE_NAMES to its own index, 0 to 5; it is
     * shared by all instances and filled by the first constructor call.
     */
    static HashMap<String, Integer> typeIndexMap = null;
    protected ArrayList<UnknownDataElement> unknownElements;
    protected ShadowProperties shadowProperties;
    protected WeakReference<DocxContext> contextRef;
    protected WeakReference<ShadowListener> listenerRef;

    public static abstract interface ShadowListener {
        public abstract void onShadow(ShadowProperties shadowProperties);
    }

    public ShadowHandler(DocxContext context, ShadowListener listener) {
        super(-5, "shadow");

        assert context != null;
        this.contextRef = new WeakReference<DocxContext>(context);

        assert listener != null;
        this.listenerRef = new WeakReference<ShadowHandler.ShadowListener>(listener);

        if (typeIndexMap == null) {
            typeIndexMap = new HashMap<String, Integer>();
            typeIndexMap.put(DocxAttributeValues.SHADOW_TYPE_NAMES[1], Integer.valueOf(1));
            typeIndexMap.put(DocxAttributeValues.SHADOW_TYPE_NAMES[4], Integer.valueOf(4));
            typeIndexMap.put(DocxAttributeValues.SHADOW_TYPE_NAMES[5], Integer.valueOf(5));
            typeIndexMap.put(DocxAttributeValues.SHADOW_TYPE_NAMES[2], Integer.valueOf(2));
            typeIndexMap.put(DocxAttributeValues.SHADOW_TYPE_NAMES[3], Integer.valueOf(3));
            typeIndexMap.put(DocxAttributeValues.SHADOW_TYPE_NAMES[0], Integer.valueOf(0));
        }
    }

    @Override
    public void startElement(String localName, Attributes atts, ParseContext context) {
        super.startElement(localName, atts, context);

        // Made new per element, so entries from an earlier shadow never carry into this one.
        this.shadowProperties = new ShadowProperties();
        String shadowColor = getAttribute(atts, "color", context);
        ValueParser.setColorProperty(shadowColor, this.shadowProperties, 2401);
        shadowColor = getAttribute(atts, "color2", context);
        ValueParser.setColorProperty(shadowColor, this.shadowProperties, 2402);
        shadowColor = getAttribute(atts, "matrix", context);
        // Up to six comma-separated numbers are read in order into entries 2403, 2405, 2406, 2404,
        // 2407 and 2408. Fewer values set fewer entries, and a seventh trips the assertion and
        // stores nothing. An empty string splits into one empty part and is skipped by the length
        // check.
        if (shadowColor != null) {
            String[] glues = shadowColor.split(",");
            if (shadowColor.length() > 0) {
                for (int i = 0; i < glues.length; i++) {
                    switch (i) {
                    case 0:
                        ValueParser.setDoubleProperty(glues[i], this.shadowProperties, 2403);
                        break;
                    case 1:
                        ValueParser.setDoubleProperty(glues[i], this.shadowProperties, 2405);
                        break;
                    case 2:
                        ValueParser.setDoubleProperty(glues[i], this.shadowProperties, 2406);
                        break;
                    case 3:
                        ValueParser.setDoubleProperty(glues[i], this.shadowProperties, 2404);
                        break;
                    case 4:
                        ValueParser.setDoubleProperty(glues[i], this.shadowProperties, 2407);
                        break;
                    case 5:
                        ValueParser.setDoubleProperty(glues[i], this.shadowProperties, 2408);
                        break;
                    default:
                        assert false;
                        break;
                    }
                }
            }
        }
        shadowColor = getAttribute(atts, "obscured", context);
        ValueParser.setBooleanProperty(shadowColor, this.shadowProperties, 2409);
        shadowColor = getAttribute(atts, "offset", context);
        // Stored under 2410 for offset and 2411 for offset2, only when the attribute is present.
        if (shadowColor != null) {
            ShadowOffsetProperty offsetProp = parseOffset(shadowColor);
            this.shadowProperties.putProperty(2410, offsetProp);
        }
        shadowColor = getAttribute(atts, "offset2", context);
        if (shadowColor != null) {
            ShadowOffsetProperty offsetProp = parseOffset(shadowColor);
            this.shadowProperties.putProperty(2411, offsetProp);
        }
        shadowColor = getAttribute(atts, "on", context);
        ValueParser.setBooleanProperty(shadowColor, this.shadowProperties, 2412);
        shadowColor = getAttribute(atts, "opacity", context);
        ValueParser.setDoubleProperty(shadowColor, this.shadowProperties, 2413);
        shadowColor = getAttribute(atts, "origin", context);
        // Normalizes to two parts: ',0.5' becomes '0,0.5', '0.5,' becomes '0.5,0', and '0.5'
        // becomes '0.5,0.5'. Input with more than two parts, such as '1,2,3', stores neither 2414
        // nor 2415.
        if (shadowColor != null) {
            if (shadowColor.startsWith(",")) {
                shadowColor = "0" + shadowColor;
            }
            if (shadowColor.endsWith(",")) {
                shadowColor = shadowColor + "0";
            }
            if (!shadowColor.contains(",")) {
                shadowColor = shadowColor + "," + shadowColor;
            }
            String[] glues = shadowColor.split(",");
            assert glues.length == 2;
            if (glues.length == 2) {
                ValueParser.setDoubleProperty(glues[0], this.shadowProperties, 2414);
                ValueParser.setDoubleProperty(glues[1], this.shadowProperties, 2415);
            }
        }
        shadowColor = getAttribute(atts, "type", context);
        ValueParser.setEnumProperty(shadowColor, this.shadowProperties, 2416, typeIndexMap);

        this.unknownElements = new ArrayList<UnknownDataElement>();
        try {
            // Positions read before and after storeAttributes give the start and length of the
            // copied attributes. They are kept under 2400 as a VML_SHADOW record so the raw data
            // can be found again by offset.
            int startIndex = ((DocxContext) this.contextRef.get()).getCurrentPosition();
            ((DocxContext) this.contextRef.get()).storeAttributes(atts);
            int endIndex = ((DocxContext) this.contextRef.get()).getCurrentPosition();
            SimpleUnknownDataProperty unknownDataProperty = new SimpleUnknownDataProperty(DataTypes.VML_SHADOW, startIndex,
                    endIndex - startIndex);
            this.shadowProperties.putProperty(2400, unknownDataProperty);
        } catch (IOException ioex) {
            throw new OOXMLException(ioex);
        }

        ((ShadowListener) this.listenerRef.get()).onShadow(this.shadowProperties);
    }

    // a single value applies to both axes; each value is a fraction or a length with units
    private ShadowOffsetProperty parseOffset(String offsetStr) {
        Integer y = null;
        ShadowOffsetProperty shadowOffset;
        if (!offsetStr.contains(",")) {
            offsetStr = offsetStr + "," + offsetStr;
        }
        // A missing half copies the other. ',3pt' becomes '3pt,3pt' by putting the text after the
        // comma in front, and '3pt,' becomes '3pt,3pt' by appending the text before it.
        if (offsetStr.startsWith(",")) {
            offsetStr = offsetStr.substring(1) + offsetStr;
        }
        if (offsetStr.endsWith(",")) {
            String secondHalf = offsetStr.substring(0, offsetStr.length() - 1);
            offsetStr = offsetStr + secondHalf;
        }
        // Each axis fills exactly one field and leaves the other null. A value ending in % or f
        // goes to the Double field through parsePercentOrFixed. A value ending in pt, in, cm, mm
        // or px goes to the Integer field through toTwips. Anything else goes to the Double field
        // through parseDouble. For example, '50%,2pt' sets the x Double and the y Integer.
        String[] numbers = offsetStr.split(",");
        assert numbers.length == 2;
        if (numbers.length == 2) {
            Double xValue;
            Integer x;
            if ((numbers[0].endsWith("%")) || (numbers[0].endsWith("f"))) {
                xValue = ValueParser.parsePercentOrFixed(numbers[0]);
                // A null result becomes 0.0, so this form always sets the Double field.
                if (xValue == null) {
                    xValue = Double.valueOf(0.0D);
                }
                x = null;
            } else if ((numbers[0].endsWith("pt")) || (numbers[0].endsWith("in")) || (numbers[0].endsWith("cm"))
                    || (numbers[0].endsWith("mm")) || (numbers[0].endsWith("px"))) {
                x = ValueParser.toTwips(numbers[0]);
                xValue = null;
            } else {
                xValue = ValueParser.parseDouble(numbers[0]);
                x = null;
            }
            Double yValue;
            if ((numbers[1].endsWith("%")) || (numbers[1].endsWith("f"))) {
                yValue = ValueParser.parsePercentOrFixed(numbers[1]);
                if (yValue == null) {
                    yValue = Double.valueOf(0.0D);
                }
            } else if ((numbers[1].endsWith("pt")) || (numbers[1].endsWith("in")) || (numbers[1].endsWith("cm"))
                    || (numbers[1].endsWith("mm")) || (numbers[1].endsWith("px"))) {
                y = ValueParser.toTwips(numbers[1]);
                yValue = null;
            } else {
                yValue = ValueParser.parseDouble(numbers[1]);
            }
            shadowOffset = new ShadowOffsetProperty(xValue, yValue, x, y);
        } else {
            shadowOffset = new ShadowOffsetProperty(Double.valueOf(0.0D), Double.valueOf(0.0D), Integer.valueOf(0),
                    Integer.valueOf(0));
        }
        return shadowOffset;
    }
}
