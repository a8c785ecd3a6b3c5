/*
 * Parses a VML stroke element into a StrokeProperties table and passes it to a ShapeCallback when
 * the element ends. startElement creates a fresh table, lets applyAttributes turn each recognised
 * attribute into a numbered property, and stores the span the writer context produces for the
 * attributes. Child elements are routed to the writer context as raw output: handleChild attaches
 * it as the parser's content listener, and onChildEnd records the written span as an
 * UnknownDataElement. endElement attaches those spans, if any, and calls onStrokeReady, so
 * startElement must have run first to create the table and the list it reads.
 */
package com.fenlerel.office.word.convert.docx.vml;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.word.convert.docx.DocxPropertyIds;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.convert.docx.shapes.vml.parsing.ValueParser;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.SizeProperty;
import com.fenlerel.office.word.documentModel.properties.StringProperty;
import com.fenlerel.office.word.documentModel.properties.UnknownDataArrayProperty;
import com.fenlerel.office.word.documentModel.properties.UnknownDataElement;
import com.fenlerel.office.word.documentModel.properties.graphics.DashStyleProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.StrokeProperties;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class StrokeHandler extends ElementHandler {
    /**
     * Held weakly and dereferenced with get() and no null check, so the context must stay strongly
     * reachable elsewhere while this handler parses.
     */
    protected WeakReference<DocxWriterContext> ctx;
    /**
     * Also weak; endElement calls get() on it directly, so the caller keeps the callback alive.
     */
    protected WeakReference<ShapeCallback> callback;

    //properties
    protected StrokeProperties stroke;

    /**
     * These lookup tables are shared by all instances and filled lazily by the first constructor.
     * The static applyAttributes reads them, so at least one StrokeHandler must have been
     * constructed before it is called.
     */
    static HashMap<String, Integer> dashStyles;
    static HashMap<String, Integer> arrowTypes;
    static HashMap<String, Integer> arrowLengths;
    static HashMap<String, Integer> arrowWidths;
    static HashMap<String, Integer> capTypes;
    static HashMap<String, Integer> joinTypes;
    static HashMap<String, Integer> compoundTypes;
    /**
     * Set by handleChild and cleared by onChildEnd, so only a child that handleChild started is
     * turned into an UnknownDataElement.
     */
    protected boolean capturing;

    /**
     * Recreated in every startElement, filled by onChildEnd, and attached to the stroke in
     * endElement only when non-empty.
     */
    protected ArrayList<UnknownDataElement> unknownData;

    /**
     * Each instance stores its collaborators weakly; the static tables are filled only while still
     * null, so later instances reuse the maps from the first construction. Each map takes an
     * attribute keyword to the integer code stored in the property table.
     */
    public StrokeHandler(ShapeCallback callback, DocxWriterContext ctx) {
        super(-5, "shape");

        // The assert runs only with assertions enabled; otherwise a null ctx is wrapped and fails
        // at the first get() call.
        assert (null != ctx);
        this.ctx = new WeakReference<DocxWriterContext>(ctx);

        assert (null != callback);
        this.callback = new WeakReference<ShapeCallback>(callback);

        // applyAttributes lowercases the dashstyle value before looking it up here, so "LongDash"
        // also yields 7.
        if (dashStyles == null) {
            dashStyles = new HashMap<String, Integer>();
            dashStyles.put("dash", 6);
            dashStyles.put("dashdot", 8);
            dashStyles.put("dot", 5);
            dashStyles.put("longdash", 7);
            dashStyles.put("longdashdot", 9);
            dashStyles.put("longdashdotdot", 10);
            dashStyles.put("shortdash", 1);
            dashStyles.put("shortdashdotdot", 4);
            dashStyles.put("shortdashdot", 3);
            dashStyles.put("shortdot", 2);
            dashStyles.put("solid", 0);
        }

        if (arrowTypes == null) {
            arrowTypes = new HashMap<String, Integer>();
            arrowTypes.put("block", 1);
            arrowTypes.put("classic", 2);
            arrowTypes.put("diamond", 3);
            arrowTypes.put("none", 0);
            arrowTypes.put("open", 5);
            arrowTypes.put("oval", 4);
        }

        if (arrowLengths == null) {
            arrowLengths = new HashMap<String, Integer>();
            arrowLengths.put("long", 2);
            arrowLengths.put("medium", 1);
            arrowLengths.put("short", 0);
        }

        if (arrowWidths == null) {
            arrowWidths = new HashMap<String, Integer>();
            arrowWidths.put("medium", 1);
            arrowWidths.put("narrow", 0);
            arrowWidths.put("wide", 2);
        }

        if (capTypes == null) {
            capTypes = new HashMap<String, Integer>();
            capTypes.put("flat", 2);
            capTypes.put("round", 0);
            capTypes.put("square", 1);
        }

        if (joinTypes == null) {
            joinTypes = new HashMap<String, Integer>();
            joinTypes.put("bevel", 0);
            joinTypes.put("miter", 1);
            joinTypes.put("round", 2);
        }

        if (compoundTypes == null) {
            compoundTypes = new HashMap<String, Integer>();
            compoundTypes.put("single", 0);
            compoundTypes.put("thickbetweenthin", 4);
            compoundTypes.put("thickthin", 2);
            compoundTypes.put("thinthick", 3);
            compoundTypes.put("thinthin", 1);
        }    //if
    }

    public static interface ShapeCallback {
        /**
         * Called once parsing of the stroke has finished.
         * @param stroke details of stroke.
         */
        void onStrokeReady(StrokeProperties stroke);
    }

    /**
     * Reads each known stroke attribute and writes the ones present to table under ids 2000 to
     * 2024; an absent attribute leaves its id unset, except the miter limit, which falls back to
     * 8. The ValueParser helpers are handed the raw attribute value, which is null when the
     * attribute is missing. The table is a parameter, so any HashMapElementProperties can be
     * filled, not only this handler's stroke.
     */
    public static void applyAttributes(Attributes attributes, BaseOoxmlHandler hndlr,
                                          ParseState parseState, HashMapElementProperties table) {
        // -- color
        String color = parseState.getAttribute(attributes, "color", hndlr);
        ValueParser.setColorProperty(color, table, 2000);

        // -- color2
        String color2 = parseState.getAttribute(attributes, "color2", hndlr);
        ValueParser.setColorProperty(color2, table, 2001);

        // -- dashstyle
        String dash_style = parseState.getAttribute(attributes, "dashstyle", hndlr);
        if (dash_style != null) {
            // A predefined name takes precedence; only a value matching no name is read as a dash
            // sequence.
            Integer val = dashStyles.get(dash_style.toLowerCase());
            if (val != null) { // one of predefined values
                table.setProperty(2002,
                        new DashStyleProperty(val));
            } else {    // either a sequence or something invalid
                // A custom value is a space-separated list of dash and gap lengths. With an odd
                // count the last item is dropped so the lengths stay in pairs: "4 2 1" gives {4,
                // 2}, and a single item gives an empty array.
                String[] sequence = dash_style.split(" ");
                int[] sequence2;
                if (sequence.length % 2 != 0) // invalid sequence, delete last element
                    sequence2 = new int[sequence.length - 1];
                else
                    sequence2 = new int[sequence.length];

                for (int i = 0; i < sequence2.length; i++) {
                    sequence2[i] = ValueParser.parseInt(sequence[i]);
                }    //for

                // The pair "1 1" is stored as predefined code 2, the same code as shortdot,
                // instead of as a two-element sequence.
                if ((sequence2.length == 2) && (sequence2[0] == 1) && (sequence2[1] == 1)) {
                    table.setProperty(2002,
                            new DashStyleProperty(2));
                } else {
                    table.setProperty(2002,
                            new DashStyleProperty(sequence2));
                }
            }    //if
        }    //if


        // -- endarrow
        ValueParser.setEnumProperty(parseState.getAttribute(attributes, "endarrow", hndlr),
                table, 2003,
                arrowTypes);

        // -- endarrowlength
        ValueParser.setEnumProperty(parseState.getAttribute(attributes, "endarrowlength", hndlr),
                table, 2004,
                arrowLengths);

        // -- endarrowwidth
        ValueParser.setEnumProperty(parseState.getAttribute(attributes, "endarrowwidth", hndlr),
                table, 2005,
                arrowWidths);

        // -- endcap
        ValueParser.setEnumProperty(parseState.getAttribute(attributes, "endcap", hndlr),
                table, 2006,
                capTypes);

        // -- filltype
        ValueParser.setFillTypeProperty(parseState.getAttribute(attributes, "filltype", hndlr),
                table, 2007);

        // -- forcedash
        ValueParser.setBooleanProperty(parseState.getAttribute(attributes, "forcedash", hndlr),
                table, 2008);

        // -- href

        String href = parseState.getAttributeValueNS(attributes, "href", -7, hndlr);
        // href is read through getAttributeValueNS with namespace id -7, as opacity is below;
        // every other attribute is read by plain name through getAttribute.
        if (href != null)
            table.setProperty(2009,
                    new StringProperty(
                            href));

        // -- imagealignshape
        ValueParser.setBooleanProperty(parseState.getAttribute(attributes, "imagealignshape", hndlr),
                table, 2010);

        // -- imageaspect
        ValueParser.setLineRuleProperty(parseState.getAttribute(attributes, "imageaspect", hndlr),
                table, 2011);

        // -- imagesize
        String image_size = parseState.getAttribute(attributes, "imagesize", hndlr);
        if (image_size != null) {
            // Expects exactly two comma-separated lengths, width then height, each converted to
            // EMU; any other count stores nothing for id 2012.
            String[] s2 = image_size.split(",");
            assert (s2.length == 2);
            if (s2.length == 2) {
                Integer w = ValueParser.toEmu(s2[0]).intValue();
                Integer h = ValueParser.toEmu(s2[1]).intValue();
                if ((w != null) && (h != null))
                    table.setProperty(2012,
                            new SizeProperty(w, h));
                else
                    assert (false);
            }    //if
        }    //if

        // -- insetpen
        ValueParser.setBooleanProperty(parseState.getAttribute(attributes, "insetpen", hndlr),
                table, 2013);

        // -- joinstyle
        ValueParser.setEnumProperty(parseState.getAttribute(attributes, "joinstyle", hndlr),
                table, 2014,
                joinTypes);

        // -- linestyle
        ValueParser.setEnumProperty(parseState.getAttribute(attributes, "linestyle", hndlr),
                table, 2015,
                compoundTypes);


        // --  mitterlimit
        String mitter_limit = parseState.getAttribute(attributes, "mitterlimit", hndlr);
        // A missing attribute still writes id 2016 with the value 8; a present value for which
        // parseInt returns null writes nothing.
        if (mitter_limit != null) {
            Integer mlv = ValueParser.parseInt(mitter_limit);
            if (mlv != null) {
                table.setProperty(2016,
                        IntProperty.valueOf(mlv));
            } else {
                assert (false);
            }
        } else {
            table.setProperty(2016,
                    IntProperty.valueOf(8));
        }

        // -- on
        ValueParser.setBooleanProperty(parseState.getAttribute(attributes, "on", hndlr),
                table, 2017);

        // -- opacity
        ValueParser.setDoubleProperty(parseState.getAttributeValueNS(attributes, "opacity",
                -7,
                hndlr),
                table, 2018);

        // -- src
        String src = parseState.getAttribute(attributes, "src", hndlr);
        if (src != null)
            table.setProperty(2019,
                    new StringProperty(src));

        // -- startarrow
        ValueParser.setEnumProperty(parseState.getAttribute(attributes, "startarrow", hndlr),
                table, 2020,
                arrowTypes);

        // -- startarrowlength
        ValueParser.setEnumProperty(parseState.getAttribute(attributes, "startarrowlength", hndlr),
                table, 2021,
                arrowLengths);

        // -- startarrowwidth
        ValueParser.setEnumProperty(parseState.getAttribute(attributes, "startarrowwidth", hndlr),
                table, 2022,
                arrowWidths);

        // -- title
        String title = parseState.getAttribute(attributes, "title", hndlr);
        if (title != null)
            table.setProperty(2023,
                    new StringProperty(title));

        // -- weight
        ValueParser.setEmuProperty(parseState.getAttribute(attributes, "weight", hndlr),
                table, 2024);
    }    //applyAttributes

    /**
     * Closes a child started by handleChild: the content listener is detached and the flag reset
     * first, then the span is built from the context's total length and its current position minus
     * that length, and added to unknownData. An IOException from the context is rethrown as
     * OOXMLException.
     */
    @Override
    public void onChildEnd(BaseOoxmlHandler hndlr, ParseState parseState) throws OOXMLException {
        super.onChildEnd(hndlr, parseState);
        if (capturing) {
            // store the captured raw XML of the finished child element
            hndlr.clearContentListener();
            capturing = false;
            try {
                int currentPosition = ctx.get().getCurrentPosition();
                // The total length is narrowed to int, as the UnknownDataElement stores its
                // numbers as ints.
                int totalLength = (int) ctx.get().getTotalLength();
                UnknownDataElement elem = new UnknownDataElement(DocxPropertyIds.unknownPropId7, totalLength, currentPosition - totalLength);
                unknownData.add(elem);
            } catch (IOException ex) {
                throw new OOXMLException(ex);
            }
        }
    }

    /**
     * The table must exist before applyAttributes fills it, and unknownData is reset so spans from
     * an earlier stroke do not carry over. The context position is read right before and right
     * after onAttributes, so the stored span covers exactly what that call produced.
     */
    @Override
    public void startElement(String str, Attributes attributes, BaseOoxmlHandler hndlr) throws OOXMLException {
        super.startElement(str, attributes, hndlr);
        stroke = new StrokeProperties();
        applyAttributes(attributes, hndlr, this, stroke);
        unknownData = new ArrayList<UnknownDataElement>();
        try {
            int startPos = ctx.get().getCurrentPosition();
            ctx.get().onAttributes(attributes);
            int endPos = ctx.get().getCurrentPosition();
            // Example: a position of 120 before onAttributes and 175 after gives a property with
            // start 120 and length 55, stored under id 2033.
            SimpleUnknownDataProperty prop = new SimpleUnknownDataProperty(DocxPropertyIds.unknownPropId8, startPos, endPos - startPos);

            stroke.setProperty(2033, prop);
        } catch (IOException ex) {
            throw new OOXMLException(ex);
        }
    }

    /**
     * Adds the captured child spans as id 2034 only when there is at least one, then hands the
     * finished table to the callback once per element end.
     */
    @Override
    protected void endElement(BaseOoxmlHandler hndlr) throws OOXMLException {
        super.endElement(hndlr);
        if (unknownData.size() > 0)
            stroke.setProperty(2034, new UnknownDataArrayProperty(unknownData));
        callback.get().onStrokeReady(stroke);
    }

    /**
     * The content listener is attached and capturing turned on before onElementStart writes the
     * child's start, and super.handleChild runs only afterwards; onChildEnd undoes both.
     */
    @Override
    public void handleChild(BaseOoxmlHandler hndlr, String str, Attributes attributes) throws OOXMLException {
        try {
            // child elements are kept as raw XML
            hndlr.setContentListener(ctx.get());
            capturing = true;
            ctx.get().onElementStart(str, attributes);
        } catch (IOException ex) {
            throw new OOXMLException(ex);
        }
        super.handleChild(hndlr, str, attributes);
    }
}
