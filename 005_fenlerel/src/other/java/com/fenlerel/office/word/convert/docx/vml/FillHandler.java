/*
 * Reads a VML fill element into a FillProperties bag. startElement creates the bag and maps each
 * attribute to a numeric property key through ValueParser helpers. It also records where the raw
 * attributes were written in the document context. endElement hands the finished bag to the
 * listener. A child named fill in namespace id -7 goes to a FillExtensionHandler, whose fill-type
 * callback writes into the same bag. The bag lives only from the start to the end of one element;
 * methodCodes is a static lookup shared by all instances.
 */
package com.fenlerel.office.word.convert.docx.vml;

import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ParentElementHandler;
import com.fenlerel.office.OOXML.ParseContext;
import com.fenlerel.office.word.convert.docx.DataTypes;
import com.fenlerel.office.word.convert.docx.DocxAttributeValues;
import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.convert.docx.shapes.vml.fill.FillExtensionHandler;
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

public class FillHandler extends ParentElementHandler implements
        FillExtensionHandler.FillExtensionListener
{
    /**
     * Optional at construction and can be supplied later through setListener. It must be set
     * before endElement runs, which calls get() on it.
     */
    protected WeakReference<FillListener> listener;
    protected WeakReference<DocxContext> context;
    protected FillProperties fillProperties;

    protected ArrayList<UnknownDataElement> unknownElements;

    /**
     * Static and shared by every FillHandler. It maps the five fill-method names in
     * DocxAttributeValues to the codes 0 to 4 used by setEnumProperty.
     */
    static HashMap<String, Integer> methodCodes;

    FillExtensionHandler colorHandler;

    public FillHandler(DocxContext context, FillListener listener)
    {
        super(-5, "fill");
        assert(context != null);

        this.context = new WeakReference<DocxContext>(context);

        if(listener != null)
            this.listener = new WeakReference<FillListener>(listener);

        colorHandler = new FillExtensionHandler(this);

        // Filled by the first constructor that runs; later instances reuse the same map.
        if(methodCodes == null)
        {
            methodCodes = new HashMap<String, Integer>();
            methodCodes.put(DocxAttributeValues.FILL_METHOD_NAMES[0], 0);
            methodCodes.put(DocxAttributeValues.FILL_METHOD_NAMES[1], 1);
            methodCodes.put(DocxAttributeValues.FILL_METHOD_NAMES[2], 2);
            methodCodes.put(DocxAttributeValues.FILL_METHOD_NAMES[3], 3);
            methodCodes.put(DocxAttributeValues.FILL_METHOD_NAMES[4], 4);
        }
    }

    public void setListener(FillListener listener)
    {
        this.listener = new WeakReference<FillListener>(listener);
    }

    @Override
    protected void endElement(ParseContext ctx)
    {
        super.endElement(ctx);

        // Reports the bag built since startElement, including any values written by child
        // callbacks.
        listener.get().onFillParsed(fillProperties);
    }

    @Override
    public void startElement(String elementName, Attributes attributes, ParseContext ctx)
    {
        super.startElement(elementName, attributes, ctx);

        // A new bag for each element keeps values from an earlier fill from leaking into this one.
        // Child callbacks write into this bag as well.
        fillProperties = new FillProperties();

        /** shape alignment should align with the shape? */
        {
            String strValue = getAttributeValue(attributes, "alignshape", ctx);
            ValueParser.setBooleanProperty(strValue, fillProperties, 2200);
        }

        /** angle of gradient/pattern fill */
        {
            String strValue = getAttributeValue(attributes, "angle", ctx);
            // The angle is stored only when the attribute is present and non-empty.
            if(strValue != null && strValue.length() > 0)
            {
                fillProperties.putProperty(2201, DoubleProperty.valueOf(ValueParser.parseDouble(strValue)));
            }
        }

        /** aspect ratio */
        {
            String strValue = getAttributeValue(attributes, "aspect", ctx);
            ValueParser.setLineRuleProperty(strValue, fillProperties, 2202);
        }

        /** primary color */
        {
            String strValue = getAttributeValue(attributes, "color", ctx);
            ValueParser.setColorProperty(strValue, fillProperties, 2203);
        }

        /** secondary color */
        {
            String strValue = getAttributeValue(attributes, "color2", ctx);
            ValueParser.setColorProperty(strValue, fillProperties, 2204);
        }

        /** color change points */
        {
            String strValue = getAttributeValue(attributes, "colors", ctx);
            applyColors(strValue);
        }

        /** focus percent */
        {
            String strValue = getAttributeValue(attributes, "focus", ctx);
            // -1 is passed as the default, so nothing is stored when parsing yields -1, whether
            // from a missing value or an actual -1.
            int focusValue = ValueParser.parsePercentInt(strValue, -1);
            if(focusValue != -1)
                fillProperties.putProperty(2206, IntProperty.create(focusValue));
        }

        /** focus position */
        {
            String strValue = getAttributeValue(attributes, "focusposition", ctx);
            applyFocusPosition(strValue);
        }

        /** focus size */
        {
            String strValue = getAttributeValue(attributes, "focussize", ctx);
            applyFocusSize(strValue);
        }

        /** relationship id */
        {
            // The id is read from namespace id -200. It is resolved by the context into an
            // integer, which is stored under 2219.
            String strValue = getAttributeValue(attributes, "id", -200, ctx);
            if(strValue != null && strValue.length()>0)
            {
                int idValue = this.context.get().resolveRelationshipId(strValue);
                fillProperties.putProperty(2219, IntProperty.create(idValue));
            }
        }

        {
            String strValue = getAttributeValue(attributes, "method", ctx);
            ValueParser.setEnumProperty(strValue, fillProperties, 2211, methodCodes);
        }

        {
            String strValue = getAttributeValue(attributes, "on", ctx);
            ValueParser.setBooleanProperty(strValue, fillProperties, 2212);
        }

        {
            String strValue = getAttributeValue(attributes, "opacity", ctx);
            ValueParser.setDoubleProperty(strValue, fillProperties, 2213);
        }

        {
            // opacity2 and title are read from namespace id -7, unlike the other attributes.
            String strValue = getAttributeValue(attributes, "opacity2", -7, ctx);
            ValueParser.setDoubleProperty(strValue, fillProperties, 2214);
        }

        {
            String strValue = getAttributeValue(attributes, "rotate", ctx);
            ValueParser.setBooleanProperty(strValue, fillProperties, 2215);
        }

        {
            String strValue = getAttributeValue(attributes, "title", -7, ctx);
            if(strValue != null && strValue.length() > 0)
            {
                fillProperties.putProperty(2216, new StringProperty(strValue));
            }
        }

        {
            String strValue = getAttributeValue(attributes, "recolor", ctx);
            ValueParser.setBooleanProperty(strValue, fillProperties, 2218);
        }

        {
            String strValue = getAttributeValue(attributes, "type", ctx);
            // The type from this attribute can later be replaced by onFillType, because child
            // elements are handled after startElement.
            ValueParser.setFillTypeProperty(strValue, fillProperties, 2217);
        }

        unknownElements = new ArrayList<UnknownDataElement>();

        try
        {
            // Records the span the raw attributes take in the context output. For example,
            // positions 120 before and 180 after writeAttributes give start 120 and length 60.
            // That span is stored under 2220 as VML_FILL data.
            int startPosition = context.get().getCurrentPosition();

            context.get().writeAttributes(attributes);

            int endPosition = context.get().getCurrentPosition();

            SimpleUnknownDataProperty prop = new SimpleUnknownDataProperty(DataTypes.VML_FILL, startPosition, (endPosition - startPosition));
            fillProperties.putProperty(2220, prop);
        }
        catch(IOException e)
        {
            // Wrapping the IOException in OOXMLException lets startElement keep its inherited
            // signature.
            throw new OOXMLException(e);
        }
    }

    public void handleChild(ParseContext ctx, String elementName, Attributes attributes)
    {
        // A child with local name "fill" in namespace id -7 goes to the extension handler; every
        // other child is skipped.
        String currentNSUri = getLocalName(elementName, ctx.getNamespacePrefix(-7));

        if(currentNSUri.compareTo("fill") == 0)
        {
            startChildHandler(colorHandler, ctx, elementName, attributes);
        }
        else
        {
            ctx.skipElement();
        }
    }

    /**
     * A missing or empty focussize sets both axes to 0. "x,y" stores each half as a percent, with
     * 0 when unparseable. Any other number of parts, such as "50%" alone, stores nothing.
     */
    protected void applyFocusSize(String values)
    {
        if(values == null || values.compareTo("") == 0)
        {
            fillProperties.putProperty(2209, IntProperty.create(0));
            fillProperties.putProperty(2210, IntProperty.create(0));
        }
        else
        {
            String[] valuesArr = values.split(",");
            if(valuesArr.length == 2)
            {
                int focussizexValue = ValueParser.parsePercentInt(valuesArr[0], 0);
                fillProperties.putProperty(2209, IntProperty.create(focussizexValue));

                int focussizeyValue = ValueParser.parsePercentInt(valuesArr[1], 0);
                fillProperties.putProperty(2210, IntProperty.create(focussizeyValue));
            }
        }
    }

    /**
     * Normalises the value to "x,y". A missing half becomes "0", so ",0.3" turns into "0,0.3". A
     * single value is used for both axes, so "0.5" turns into "0.5,0.5". An unparseable half
     * becomes 0.0. A null value stores nothing.
     */
    protected void applyFocusPosition(String values)
    {
        if(values != null)
        {
            if(values.startsWith(","))
            {
                values = "0" + values;
            }
            if(values.endsWith(","))
            {
                values = values + "0";
            }
            if(!values.contains(","))
            {
                values = values + "," + values;
            }

            String[] valuesArr = values.split(",");

            assert(valuesArr.length == 2);

            if(valuesArr.length == 2)
            {
                Double xValue = ValueParser.parsePercentOrFixed(valuesArr[0]);
                if(xValue == null)
                    xValue = 0.0;
                fillProperties.putProperty(2207, DoubleProperty.valueOf(xValue));

                Double yValue = ValueParser.parsePercentOrFixed(valuesArr[1]);
                if(yValue == null)
                    yValue = 0.0;
                fillProperties.putProperty(2208, DoubleProperty.valueOf(yValue));
            }
        }
    }

    /**
     * Entries are separated by commas, or by semicolons only when there is no comma. Each entry
     * must be "position color" split on a single space. A value with only one entry and neither
     * separator yields no stops.
     */
    protected void applyColors(String values)
    {
        ArrayList<GradientColorElement> colorElems = new ArrayList<GradientColorElement>();

        if(values != null)
        {
            String[] colorsAttr = null;
            if(values.contains(","))
            {
                colorsAttr = values.trim().split(",");
            }
            else if(values.contains(";"))
            {
                colorsAttr = values.trim().split(";");
            }

            if(colorsAttr != null)
            {
                for(int i=0; i<colorsAttr.length; i++)
                {
                    String colorInfo = colorsAttr[i].trim();
                    String[] colorInfoArr = colorInfo.split(" ");
                    assert(colorInfoArr.length == 2);

                    if(colorInfoArr.length == 2)
                    {
                        String posPart = colorInfoArr[0];
                        String colorPart = colorInfoArr[1];

                        posPart.trim();
                        colorPart.trim();

                        float posFloat;
                        // The position format is chosen by its last character. "50%" gives 0.5.
                        // "32768f" gives 32768/65536 = 0.5. A value ending in the digit 0 or 1
                        // goes through parseInt. Anything else, such as "0.25", is parsed as a
                        // double.
                        if(posPart.endsWith("%"))
                            posFloat = ValueParser.parsePercentInt(posPart, 0)/100.0f;
                        else if(posPart.endsWith("f"))
                            posFloat = ValueParser.parseInt(posPart.substring(0, posPart.length()-1))/65536.0f;
                        else if(posPart.endsWith("0") || posPart.endsWith("1"))
                            posFloat = Integer.valueOf(ValueParser.parseInt(posPart));
                        else
                            posFloat = (float)ValueParser.parseDouble(posPart);

                        int rgbColor = ValueParser.parseColor(colorPart, false);

                        colorElems.add(new GradientColorElement(posFloat, rgbColor));
                    }
                }
            }
        }

        // The colors property is stored only when at least one stop was parsed.
        if(colorElems.size() > 0)
            fillProperties.putProperty(2205, new ArrayProperty<GradientColorElement>(colorElems));
    }

    /**
     * A fill type reported by the extension child overwrites the value taken from the type
     * attribute.
     */
    @Override
    public void onFillType(int type)
    {
        fillProperties.putProperty(2217, IntProperty.create(type));
    }

    public static interface FillListener
    {
        public void onFillParsed(FillProperties fillProperties);
    }
}
