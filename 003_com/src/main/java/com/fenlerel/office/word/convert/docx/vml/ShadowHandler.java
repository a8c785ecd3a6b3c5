/*
 * Parses a VML shadow element into a ShadowProperties object and reports it through ShadowCallback
 * as soon as the start tag is handled. ValueParser turns each attribute into a numbered property:
 * the colors, the matrix entries, the obscured and on flags, opacity, the offset pairs, the origin
 * pair and the shadow type. The attributes are also written through the DocxWriterContext, and the
 * written span is recorded on the properties before the callback fires. Both the context and the
 * callback are held weakly.
 */
package com.fenlerel.office.word.convert.docx.vml;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.word.convert.docx.DocxPropertyIds;
import com.fenlerel.office.word.convert.docx.DocxTagNames;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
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

public class ShadowHandler extends ElementHandler {
    /**
     * Shared by all instances and filled by the first constructor call; maps each of the six
     * DocxTagNames.shadowTypes names to its index, 0 to 5, for the type attribute.
     */
    static HashMap<String, Integer> shadowTypeIndex;
    protected ArrayList<UnknownDataElement> unknownData;
    protected ShadowProperties shadowProps;
    protected WeakReference<DocxWriterContext> ctx;
    protected WeakReference<ShadowCallback> callback;

    public interface ShadowCallback {
        void onShadowParsed(ShadowProperties shadowProperties);
    }

    public ShadowHandler(DocxWriterContext ctx, ShadowCallback callback) {
        super(-5, "shadow");
        assert ctx != null;
        this.ctx = new WeakReference<>(ctx);
        assert callback != null;
        this.callback = new WeakReference<>(callback);
        if (shadowTypeIndex == null) {
            shadowTypeIndex = new HashMap<>();
            shadowTypeIndex.put(DocxTagNames.shadowTypes[1], Integer.valueOf(1));
            shadowTypeIndex.put(DocxTagNames.shadowTypes[4], Integer.valueOf(4));
            shadowTypeIndex.put(DocxTagNames.shadowTypes[5], Integer.valueOf(5));
            shadowTypeIndex.put(DocxTagNames.shadowTypes[2], Integer.valueOf(2));
            shadowTypeIndex.put(DocxTagNames.shadowTypes[3], Integer.valueOf(3));
            shadowTypeIndex.put(DocxTagNames.shadowTypes[0], Integer.valueOf(0));
        }
    }

    // Parses an "x,y" offset pair; fractions and plain numbers give doubles, lengths with units give integers.
    private ShadowOffsetProperty parseOffset(String shadowOffset) {
        Double dVal1 = null;
        Double dVal2 = null;
        Integer iVal1 = null;
        Integer iVal2 = null;
        // Normalizes the value to "x,y" by mirroring a lone value: "2pt" becomes "2pt,2pt", ",5"
        // becomes "5,5" and "5," becomes "5,5".
        if (!shadowOffset.contains(",")) {
            shadowOffset = shadowOffset + "," + shadowOffset;
        }
        if (shadowOffset.startsWith(",")) {
            shadowOffset = shadowOffset.substring(1) + shadowOffset;
        }
        if (shadowOffset.endsWith(",")) {
            shadowOffset = shadowOffset + shadowOffset.substring(0, shadowOffset.length() - 1);
        }
        // An input of only "," stays "," and splits into no parts, while "1,2,3" splits into
        // three. Both reach the all-zero result below, and the assert fires first when assertions
        // are enabled.
        String[] parts = shadowOffset.split(",");
        assert parts.length == 2;
        if (parts.length == 2) {
            // Each half is parsed on its own. A "%" or "f" suffix gives a double, with 0.0 if
            // parsing returns null; a unit suffix gives an EMU integer; anything else goes to
            // parseFixedDouble. For "2pt,50%" the result has iVal1 and dVal2 set and the other two
            // null.
            if (parts[0].endsWith("%") || parts[0].endsWith("f")) {
                dVal1 = ValueParser.parsePercentOrFixed(parts[0]);
                if (dVal1 == null) {
                    dVal1 = Double.valueOf(0.0d);
                }
            } else if (parts[0].endsWith("pt") || parts[0].endsWith("in") || parts[0].endsWith("cm") || parts[0].endsWith("mm") || parts[0].endsWith("px")) {
                iVal1 = ValueParser.toEmu(parts[0]);
            } else {
                dVal1 = ValueParser.parseFixedDouble(parts[0]);
            }
            if (parts[1].endsWith("%") || parts[1].endsWith("f")) {
                dVal2 = ValueParser.parsePercentOrFixed(parts[1]);
                if (dVal2 == null) {
                    dVal2 = Double.valueOf(0.0d);
                }
            } else if (parts[1].endsWith("pt") || parts[1].endsWith("in") || parts[1].endsWith("cm") || parts[1].endsWith("mm") || parts[1].endsWith("px")) {
                iVal2 = ValueParser.toEmu(parts[1]);
            } else {
                dVal2 = ValueParser.parseFixedDouble(parts[1]);
            }
            return new ShadowOffsetProperty(dVal1, dVal2, iVal1, iVal2);
        }
        // Reached only when the pair does not split into exactly two parts.
        return new ShadowOffsetProperty(0.0d, 0.0d, Integer.valueOf(0), Integer.valueOf(0));
    }

    @Override
    public void startElement(String namespace, Attributes atts, BaseOoxmlHandler handler) throws OOXMLException {
        super.startElement(namespace, atts, handler);
        // A new properties object is made for each shadow element, so nothing carries over from a
        // previous shadow.
        this.shadowProps = new ShadowProperties();
        ValueParser.setColorProperty(getAttributeValue(atts, "color", handler), this.shadowProps, 2401);
        ValueParser.setColorProperty(getAttributeValue(atts, "color2", handler), this.shadowProps, 2402);
        String matrixValues = getAttributeValue(atts, "matrix", handler);
        if (matrixValues != null) {
            // Entries map by position to 2403, 2405, 2406, 2404, 2407 and 2408, so the fourth
            // entry goes to 2404 and the second and third go to 2405 and 2406. Entries beyond six
            // reach the default branch and are skipped when assertions are off.
            String[] matrix = matrixValues.split(",");
            // An empty attribute still splits into one empty part; this check keeps that part from
            // being stored as entry 0.
            if (matrixValues.length() > 0) {
                for (int i = 0; i < matrix.length; i++) {
                    switch (i) {
                        case 0:
                            ValueParser.setDoubleProperty(matrix[i], this.shadowProps, 2403);
                            break;
                        case 1:
                            ValueParser.setDoubleProperty(matrix[i], this.shadowProps, 2405);
                            break;
                        case 2:
                            ValueParser.setDoubleProperty(matrix[i], this.shadowProps, 2406);
                            break;
                        case 3:
                            ValueParser.setDoubleProperty(matrix[i], this.shadowProps, 2404);
                            break;
                        case 4:
                            ValueParser.setDoubleProperty(matrix[i], this.shadowProps, 2407);
                            break;
                        case 5:
                            ValueParser.setDoubleProperty(matrix[i], this.shadowProps, 2408);
                            break;
                        default:
                            assert false;
                            break;
                    }
                }
            }
        }
        ValueParser.setBooleanProperty(getAttributeValue(atts, "obscured", handler), this.shadowProps, 2409);
        String shadowOffset = getAttributeValue(atts, "offset", handler);
        if (shadowOffset != null) {
            // offset and offset2 are stored as ShadowOffsetProperty under 2410 and 2411, each only
            // when present.
            this.shadowProps.setProperty(2410, parseOffset(shadowOffset));
        }
        shadowOffset = getAttributeValue(atts, "offset2", handler);
        if (shadowOffset != null) {
            this.shadowProps.setProperty(2411, parseOffset(shadowOffset));
        }
        ValueParser.setBooleanProperty(getAttributeValue(atts, "on", handler), this.shadowProps, 2412);
        ValueParser.setDoubleProperty(getAttributeValue(atts, "opacity", handler), this.shadowProps, 2413);
        String origin = getAttributeValue(atts, "origin", handler);
        if (origin != null) {
            // Unlike parseOffset, a missing half here becomes "0" instead of being mirrored:
            // ",0.5" becomes "0,0.5", "0.5," becomes "0.5,0" and a lone "," becomes "0,0". A value
            // with no comma, such as "0.5", is still doubled to "0.5,0.5".
            if (origin.startsWith(",")) {
                origin = "0" + origin;
            }
            if (origin.endsWith(",")) {
                origin = origin + "0";
            }
            if (!origin.contains(",")) {
                origin = origin + "," + origin;
            }
            String[] originParts = origin.split(",");
            assert originParts.length == 2;
            if (originParts.length == 2) {
                ValueParser.setDoubleProperty(originParts[0], this.shadowProps, 2414);
                ValueParser.setDoubleProperty(originParts[1], this.shadowProps, 2415);
            }
        }
        // The type name is turned into its index through shadowTypeIndex and stored under 2416.
        ValueParser.setEnumProperty(getAttributeValue(atts, "type", handler), this.shadowProps, 2416, shadowTypeIndex);
        this.unknownData = new ArrayList<>();
        try {
            // The writer position before and after writing the attributes gives the start and
            // length stored under 2400 with unknownPropId8.
            int schemaContentStartPosition = this.ctx.get().getCurrentPosition();
            this.ctx.get().onAttributes(atts);
            int schemaContentEndPosition = this.ctx.get().getCurrentPosition();
            this.shadowProps.setProperty(2400, new SimpleUnknownDataProperty(DocxPropertyIds.unknownPropId8, schemaContentStartPosition, schemaContentEndPosition - schemaContentStartPosition));
            // The callback runs only after every property, including 2400, is set. If writing the
            // attributes throws, the callback is not called and the IOException is rethrown as
            // OOXMLException.
            this.callback.get().onShadowParsed(this.shadowProps);
        } catch (IOException e) {
            throw new OOXMLException(e);
        }
    }
}
