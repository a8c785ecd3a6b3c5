/*
 * Builds one SpanProperties object from a run-properties element and hands it to an optional
 * listener. The constructor maps each recognised child element name to a handler. Simple child
 * values go through small nested handlers that write one key each; fonts, highlight, underline,
 * border, shading and deletion use shared handlers that call back into the listener methods this
 * class implements. open creates a fresh SpanProperties, child handlers fill it in, and close
 * passes it on, so every callback needs an open call first. Font and style names become integer
 * ids through the DocxIdResolver, and theme font names go through its BoxHost.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.theme.BoxHost;
import com.fenlerel.office.OOXML.properties.BooleanProperty2;
import com.fenlerel.office.OOXML.properties.IntegerProperty;
import com.fenlerel.office.OOXML.properties.StringProperty2;
import com.fenlerel.office.word.convert.docx.DocxIdResolver;
import com.fenlerel.office.word.convert.docx.model.DocxColor;
import com.fenlerel.office.word.convert.docx.common.HighlightHandler;
import com.fenlerel.office.word.convert.docx.common.HighlightHandler.HighlightListener;
import com.fenlerel.office.word.convert.docx.elements.BorderHandler.BorderListener;
import com.fenlerel.office.word.convert.docx.elements.DeletionHandler.DeletionListener;
import com.fenlerel.office.word.convert.docx.elements.FontsHandler.FontsListener;
import com.fenlerel.office.word.convert.docx.elements.ShadingParser.ShadingSink;
import com.fenlerel.office.word.convert.docx.elements.UnderlineHandler.UnderlineListener;
import com.fenlerel.office.word.convert.docx.values.BooleanValueHandler;
import com.fenlerel.office.word.convert.docx.values.BooleanValueHandler.BooleanValueListener;
import com.fenlerel.office.word.convert.docx.handlers.ColorAttributes;
import com.fenlerel.office.word.convert.docx.handlers.ColorAttributes.ColorCallback;
import com.fenlerel.office.word.convert.docx.values.IntValueHandler;
import com.fenlerel.office.word.convert.docx.values.IntValueHandler.IntValueListener;
import com.fenlerel.office.word.convert.docx.handlers.ScopedHandler;
import com.fenlerel.office.word.convert.docx.values.StringValueHandler;
import com.fenlerel.office.word.convert.docx.values.StringValueHandler.StringValueListener;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.HighlightProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.ThemeFontProperty;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * Implements the listener interfaces of the shared child handlers so that they can write straight
 * into the current spanProperties through the methods below.
 */
public class RunPropertiesParser extends MappedElementHandler
        implements HighlightListener, FontsListener, ShadingSink,
        UnderlineListener, BorderListener, DeletionListener {
    /**
     * Receives the finished SpanProperties once per parsed element, when close runs.
     */
    public interface PropertiesListener {
        public void apply(SpanProperties run_pr);
    }

    /**
     * Null until the first open; each open replaces it, and every child callback writes into
     * whichever object is current.
     */
    protected SpanProperties spanProperties;
    /**
     * Stays null when the constructor gets no listener, and close then hands the result to no one.
     */
    protected WeakReference<PropertiesListener> listenerRef;
    /**
     * Used at parse time to turn font and style names into ids; the constructor also reads its
     * host for the colour, underline, border and shading handlers.
     */
    protected WeakReference<DocxIdResolver> ctx;


    public RunPropertiesParser(
            PropertiesListener listener,
            DocxIdResolver ctx
    ) {
        // Passes the element name "rPr" to the base handler.
        super("rPr");

        // The listener is optional; a null listener just leaves listenerRef null.
        if (listener != null) {
            listenerRef = new WeakReference<PropertiesListener>(listener);
        }

        // The assertion only runs with assertions enabled, but a null ctx would still fail at the
        // ctx.getHost() calls below with a NullPointerException.
        assert ctx != null;
        this.ctx = new WeakReference<DocxIdResolver>(ctx);

        {
            // Keys are child element local names; each value is the ParseState that handles that
            // child.
            HashMap<String, ParseState> handlers = new HashMap<String, ParseState>();
            // Handlers built with this as their only argument report back through the listener
            // interfaces this class implements.
            handlers.put("del", new DeletionHandler(this));
            handlers.put("rStyle", new StringValueHandler("rStyle", new RStyleHandler(this)));
            handlers.put("rFonts", new FontsHandler(this));
            // Each on/off element gets its own BooleanValueHandler, which passes the parsed value
            // to a nested handler that writes one key.
            handlers.put("b", new BooleanValueHandler("b", new BoldHandler(this)));
            handlers.put("i", new BooleanValueHandler("i", new ItalicHandler(this)));
            handlers.put("caps", new BooleanValueHandler("caps", new CapsHandler(this)));
            handlers.put("smallCaps", new BooleanValueHandler("smallCaps", new SmallCapsHandler(this)));
            handlers.put("strike", new BooleanValueHandler("strike", new StrikeHandler(this)));
            handlers.put("dstrike", new BooleanValueHandler("dstrike", new DoubleStrikeHandler(this)));
            handlers.put("outline", new BooleanValueHandler("outline", new OutlineHandler(this)));
            handlers.put("shadow", new BooleanValueHandler("shadow", new ShadowHandler(this)));
            handlers.put("emboss", new BooleanValueHandler("emboss", new EmbossHandler(this)));
            handlers.put("imprint", new BooleanValueHandler("imprint", new ImprintHandler(this)));
            handlers.put("snapToGrid", new BooleanValueHandler("snapToGrid", new SnapToGridHandler(this)));
            handlers.put("vanish", new BooleanValueHandler("vanish", new VanishHandler(this)));
            // Colour handling needs the resolver's host as well as the callback that stores the
            // result.
            handlers.put("color", new ColorAttributes("color", new ColorHandler(this), ctx.getHost()));
            // spacing, w, position and sz share IntValueHandler, and their nested handlers store
            // the integer without changing it.
            handlers.put("spacing", new IntValueHandler("spacing", new SpacingHandler(this)));
            handlers.put("w", new IntValueHandler("w", new WidthHandler(this)));
            handlers.put("position", new IntValueHandler("position", new PositionHandler(this)));
            handlers.put("sz", new IntValueHandler("sz", new FontSizeHandler(this)));
            handlers.put("highlight", new HighlightHandler("highlight", this));
            // Underline, border and shading take the host and report through
            // setColor/setUnderlineStyle, addBorder and the shading setters below.
            handlers.put("u", new UnderlineHandler(this, ctx.getHost()));
            handlers.put("bdr", new BorderHandler(this, ctx.getHost()));
            handlers.put("shd", new ShadingParser(this, ctx.getHost()));
            handlers.put("vertAlign", new StringValueHandler("vertAlign", new VertAlignHandler(this)));
            handlers.put("rtl", new BooleanValueHandler("rtl", new RtlHandler(this)));
            handlers.put("lang", new LangHandler(this));

            // Stores the whole map in the inherited childHandlers under the key -1.
            childHandlers.put(-1, handlers);
        }
    }

    // <editor-fold defaultstate="collapsed" desc=" Fonts support ">
    private void setIntProperty(String id, int property_id) {
        // Turns a font name into an id with getBookmarkId; a result of -1 is stored as 0. Example:
        // a name the resolver does not know gives -1, so the key gets IntProperty.of(0).
        int value = ctx.get().getBookmarkId(id);
        if (value == -1) {
            value = 0;
        }

        spanProperties.set(property_id, IntProperty.of(value));
    }

    private void setThemeFontProperty(String theme, int property_id) {
        // With no host the method returns without setting anything, so the font slot keeps
        // whatever it held before.
        BoxHost th_font_scheme = ctx.get().getHost();
        if (th_font_scheme != null) {
            // The host maps the theme name to a string, which is then resolved to an id like a
            // plain font name, with -1 again turned into 0.
            String theme_font_str = th_font_scheme.getVersion(theme);
            int value = ctx.get().getBookmarkId(theme_font_str);
            if (value == -1) {
                value = 0;
            }

            // The stored ThemeFontProperty pairs the resolved id with the theme slot index.
            // Example: "minorHAnsi" gets index 7.
            int theme_font = getThemeFontIndex(theme);
            spanProperties.set(
                    property_id, new ThemeFontProperty(value, theme_font));
        }
    }

    /**
     * Each of the four font slots has two setters: the plain one resolves a font name, and the
     * ...Theme one resolves a theme font name through the host.
     */
    @Override
    public void setAscii(String value) {
        // Only checked with assertions enabled; a null name would reach getBookmarkId.
        assert value != null;
        setIntProperty(value, SpanProperties.FONT_ASCII);
    }

    @Override
    public void setAsciiTheme(String value) {
        assert value != null;
        setThemeFontProperty(value, SpanProperties.FONT_ASCII);
    }

    @Override
    public void setHAnsi(String h_ansi) {
        assert h_ansi != null;
        setIntProperty(h_ansi, SpanProperties.FONT_HANSI);
    }

    @Override
    public void setHAnsiTheme(String value) {
        assert value != null;
        setThemeFontProperty(value, SpanProperties.FONT_HANSI);
    }

    @Override
    public void setEastAsia(String east_asia) {
        assert east_asia != null;
        setIntProperty(east_asia, SpanProperties.FONT_EAST_ASIA);
    }

    @Override
    public void setEastAsiaTheme(String value) {
        assert value != null;
        setThemeFontProperty(value, SpanProperties.FONT_EAST_ASIA);
    }

    @Override
    public void setCs(String cs) {
        assert cs != null;
        setIntProperty(cs, SpanProperties.FONT_CS);
    }

    @Override
    public void setCsTheme(String value) {
        assert value != null;
        setThemeFontProperty(value, SpanProperties.FONT_CS);
    }
    // </editor-fold>


    public int getThemeFontIndex(String theme) {
        // Any name that matches no case below keeps 2, including major/minor names with an unknown
        // suffix. The major names map EastAsia 0, Bidi 1, Ascii 2, HAnsi 3, and the minor names
        // map 4 to 7 in the same order. compareTo(...) == 0 tests for an exact, case-sensitive
        // match. Example: "minorBidi" gives 5.
        int theme_font = 2; // majorAscii

        // Checking the prefix first limits each name to four comparisons at most.
        if (theme.startsWith("major")) {
            if (theme.compareTo("majorAscii") == 0) {
                theme_font = 2;
            } else if (theme.compareTo("majorHAnsi") == 0) {
                theme_font = 3;
            } else if (theme.compareTo("majorBidi") == 0) {
                theme_font = 1;
            } else if (theme.compareTo("majorEastAsia") == 0) {
                theme_font = 0;
            }
        } else if (theme.startsWith("minor")) {
            if (theme.compareTo("minorAscii") == 0) {
                theme_font = 6;
            } else if (theme.compareTo("minorHAnsi") == 0) {
                theme_font = 7;
            } else if (theme.compareTo("minorBidi") == 0) {
                theme_font = 5;
            } else if (theme.compareTo("minorEastAsia") == 0) {
                theme_font = 4;
            }
        }

        return theme_font;
    }


    // <editor-fold defaultstate="collapsed" desc=" Highlight support ">
    @Override
    public void setHighlight(HighlightProperty v) {
        // The highlight built by HighlightHandler is stored unchanged.
        spanProperties.set(SpanProperties.HIGHLIGHT, v);
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc=" Border support ">
    @Override
    public void addBorder(String id, BorderProperty borderProperty) {
        // The id argument is ignored, so each border call overwrites BORDER and only the last one
        // is kept.
        spanProperties.set(SpanProperties.BORDER, borderProperty);
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc=" Shading support ">
    @Override
    public void setColor4(ColorProperty v) {
        // The three shading callbacks fill separate keys, so one shading element can set colour,
        // theme fill and pattern independently.
        spanProperties.set(SpanProperties.SHADING_COLOR, v);
    }

    @Override
    public void setThemeFill(ColorProperty v) {
        spanProperties.set(SpanProperties.SHADING_THEME_FILL, v);
    }

    @Override
    public void setPattern(IntProperty v) {
        spanProperties.set(SpanProperties.SHADING_PATTERN, v);
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc=" Underline support ">
    @Override
    public void setColor(ColorProperty colorProperty) {
        // This is the underline callback, so it sets UNDERLINE_COLOR; the run's text colour comes
        // from ColorHandler instead.
        spanProperties.set(SpanProperties.UNDERLINE_COLOR, colorProperty);
    }

    @Override
    public void setUnderlineStyle(IntProperty styleProperty) {
        spanProperties.set(SpanProperties.UNDERLINE_STYLE, styleProperty);
    }
    // </editor-fold>

    @Override
    public void open(String localName, Attributes attributes, BaseOoxmlHandler handler) throws OOXMLException {
        // The base class opens first; a new SpanProperties then replaces the previous one, so
        // values from an earlier rPr parsed by this same handler do not carry over.
        super.open(localName, attributes, handler);
        spanProperties = new SpanProperties();
    }

    @Override
    public void onDeletion() {
        // A deletion child only ever marks the run as deleted; nothing clears the flag again.
        spanProperties.set(SpanProperties.DELETED, BooleanProperty.trueValue);
    }

    @Override
    public void close(BaseOoxmlHandler handler) {
        // Hands over the object built since the last open; without a listener, the parsed
        // properties are dropped.
        if (listenerRef != null) {
            listenerRef.get().apply(spanProperties);
        }
    }

    // <editor-fold defaultstate="collapsed" desc=" Handlers ">
    // <editor-fold defaultstate="collapsed" desc=" RtlHandler ">
    static class RtlHandler
            extends ScopedHandler<RunPropertiesParser>
            implements BooleanValueListener {

        public RtlHandler(RunPropertiesParser owner) {
            super(owner);
        }

        @Override
        public void onBooleanValue(BooleanProperty2 v) {
            // A true or false from the element becomes the shared BooleanProperty value for RTL.
            ownerRef.get().spanProperties.set(SpanProperties.RTL,
                    BooleanProperty.fromBoolean(v.getValue()));
        }
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc=" SnapToGridHandler ">
    static class SnapToGridHandler
            extends ScopedHandler<RunPropertiesParser>
            implements BooleanValueListener {

        public SnapToGridHandler(RunPropertiesParser owner) {
            super(owner);
        }

        @Override
        public void onBooleanValue(BooleanProperty2 v) {
            // The snapToGrid flag is stored the same way as the other on/off flags.
            ownerRef.get().spanProperties.set(SpanProperties.SNAP_TO_GRID,
                    BooleanProperty.fromBoolean(v.getValue()));
        }
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc=" PositionHandler ">
    static class PositionHandler
            extends ScopedHandler<RunPropertiesParser>
            implements IntValueListener {

        public PositionHandler(RunPropertiesParser owner) {
            super(owner);
        }

        @Override
        public void onIntValue(IntegerProperty v) {
            // The integer is stored exactly as parsed; no unit conversion happens here.
            ownerRef.get().spanProperties.set(SpanProperties.POSITION,
                    IntProperty.of(v.getValue()));
        }
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc=" WidthHandler ">
    static class WidthHandler
            extends ScopedHandler<RunPropertiesParser>
            implements IntValueListener {

        public WidthHandler(RunPropertiesParser owner) {
            super(owner);
        }

        @Override
        public void onIntValue(IntegerProperty v) {
            // The w value is stored without change under WIDTH.
            ownerRef.get().spanProperties.set(SpanProperties.WIDTH,
                    IntProperty.of(v.getValue()));
        }
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc=" SpacingHandler ">
    static class SpacingHandler
            extends ScopedHandler<RunPropertiesParser>
            implements IntValueListener {

        public SpacingHandler(RunPropertiesParser owner) {
            super(owner);
        }

        @Override
        public void onIntValue(IntegerProperty v) {
            // The spacing value is stored without change, negative values included.
            ownerRef.get().spanProperties.set(SpanProperties.SPACING,
                    IntProperty.of(v.getValue()));
        }
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc=" VanishHandler ">
    static class VanishHandler
            extends ScopedHandler<RunPropertiesParser>
            implements BooleanValueListener {

        public VanishHandler(RunPropertiesParser owner) {
            super(owner);
        }

        @Override
        public void onBooleanValue(BooleanProperty2 v) {
            // Sets VANISH from the element's value.
            ownerRef.get().spanProperties.set(SpanProperties.VANISH,
                    BooleanProperty.fromBoolean(v.getValue()));
        }
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc=" ImprintHandler ">
    static class ImprintHandler
            extends ScopedHandler<RunPropertiesParser>
            implements BooleanValueListener {

        public ImprintHandler(RunPropertiesParser owner) {
            super(owner);
        }

        @Override
        public void onBooleanValue(BooleanProperty2 v) {
            // TEXT_EFFECT is shared by shadow (1), emboss (2), imprint (3), outline (4) and
            // outline with shadow (5). A false value writes 0 and so clears an effect set by an
            // earlier element. Example: outline on, then imprint off, leaves 0.
            int value = 0;
            if (v.getValue()) {
                value = 3;
            }

            ownerRef.get().spanProperties.set(
                    SpanProperties.TEXT_EFFECT, IntProperty.of(value));
        }
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc=" EmbossHandler ">
    static class EmbossHandler
            extends ScopedHandler<RunPropertiesParser>
            implements BooleanValueListener {

        public EmbossHandler(RunPropertiesParser owner) {
            super(owner);
        }

        @Override
        public void onBooleanValue(BooleanProperty2 v) {
            // Same pattern as imprint, with 2 for emboss, so the last of these elements decides
            // the effect.
            int value = 0;
            if (v.getValue()) {
                value = 2;
            }

            ownerRef.get().spanProperties.set(
                    SpanProperties.TEXT_EFFECT, IntProperty.of(value));
        }
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc=" ShadowHandler ">
    static class ShadowHandler
            extends ScopedHandler<RunPropertiesParser>
            implements BooleanValueListener {

        public ShadowHandler(RunPropertiesParser owner) {
            super(owner);
        }

        @Override
        public void onBooleanValue(BooleanProperty2 v) {
            // Reads the effect already stored, so the result depends on element order.
            IntProperty p = (IntProperty) ownerRef.get().spanProperties
                    .get(SpanProperties.TEXT_EFFECT);
            // an outline (4) already set turns into outline with shadow (5)
            if ((p != null) && (p.getValue() == 4)) {
                // Example: outline on stores 4, then shadow on stores 5. Shadow off after an
                // outline leaves the 4 untouched.
                if (v.getValue()) {
                    ownerRef.get().spanProperties.set(
                            SpanProperties.TEXT_EFFECT, IntProperty.of(5));
                }
            } else {
                // Any other current effect (none, emboss, imprint or 5) is replaced by 1 or 0. If
                // shadow comes before outline, the later outline overwrites it with 4.
                int value = 0;
                if (v.getValue()) {
                    value = 1;
                }

                ownerRef.get().spanProperties.set(
                        SpanProperties.TEXT_EFFECT, IntProperty.of(value));
            }
        }
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc=" OutlineHandler ">
    static class OutlineHandler
            extends ScopedHandler<RunPropertiesParser>
            implements BooleanValueListener {

        public OutlineHandler(RunPropertiesParser owner) {
            super(owner);
        }

        @Override
        public void onBooleanValue(BooleanProperty2 v) {
            // Outline overwrites any effect already stored with 4, or with 0 when false.
            int value = 0;
            if (v.getValue()) {
                value = 4;
            }

            ownerRef.get().spanProperties.set(SpanProperties.TEXT_EFFECT,
                    IntProperty.of(value));
        }
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc=" SmallCapsHandler ">
    static class SmallCapsHandler
            extends ScopedHandler<RunPropertiesParser>
            implements BooleanValueListener {

        public SmallCapsHandler(RunPropertiesParser owner) {
            super(owner);
        }

        @Override
        public void onBooleanValue(BooleanProperty2 v) {
            // SMALL_CAPS and CAPS are separate keys, so both can be true at once.
            ownerRef.get().spanProperties.set(SpanProperties.SMALL_CAPS,
                    BooleanProperty.fromBoolean(v.getValue()));
        }
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc=" CapsHandler ">
    static class CapsHandler
            extends ScopedHandler<RunPropertiesParser>
            implements BooleanValueListener {

        public CapsHandler(RunPropertiesParser owner) {
            super(owner);
        }

        @Override
        public void onBooleanValue(BooleanProperty2 v) {
            ownerRef.get().spanProperties.set(SpanProperties.CAPS,
                    BooleanProperty.fromBoolean(v.getValue()));
        }
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc=" VertAlignHandler ">
    static class VertAlignHandler
            extends ScopedHandler<RunPropertiesParser>
            implements StringValueListener {

        public VertAlignHandler(RunPropertiesParser owner) {
            super(owner);
        }

        @Override
        public void onStringValue(StringProperty2 v) throws OOXMLException {
            // A missing value is rejected with OOXMLException rather than read as baseline.
            if (v.isNull()) {
                throw new OOXMLException();
            }

            String value = v.getValue();
            // Any value other than "subscript" or "superscript", including "baseline" and unknown
            // strings, gives 0. Example: "superscript" gives 1.
            int alignment = 0; // baseline
            if (value.compareTo("subscript") == 0) {
                alignment = 2;
            } else if (value.compareTo("superscript") == 0) {
                alignment = 1;
            }

            ownerRef.get().spanProperties.set(SpanProperties.VERT_ALIGN,
                    IntProperty.of(alignment));
        }
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc=" FontSizeHandler ">
    static class FontSizeHandler
            extends ScopedHandler<RunPropertiesParser>
            implements IntValueListener {

        public FontSizeHandler(RunPropertiesParser owner) {
            super(owner);
        }

        @Override
        public void onIntValue(IntegerProperty v) {
            // sz is stored as parsed, without conversion.
            ownerRef.get().spanProperties.set(SpanProperties.FONT_SIZE,
                    IntProperty.of(v.getValue()));
        }
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc=" ColorHandler ">
    static class ColorHandler
            extends ScopedHandler<RunPropertiesParser>
            implements ColorCallback {

        public ColorHandler(RunPropertiesParser owner) {
            super(owner);
        }

        @Override
        public void accept(DocxColor v) {
            // A null colour is stored as ColorProperty.autoColor rather than left unset.
            if (!v.isNull()) {
                ownerRef.get().spanProperties.set(SpanProperties.COLOR,
                        v.toColorProperty());
            } else {
                ownerRef.get().spanProperties.set(SpanProperties.COLOR,
                        ColorProperty.autoColor);
            }
        }
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc=" DoubleStrikeHandler ">
    static class DoubleStrikeHandler
            extends ScopedHandler<RunPropertiesParser>
            implements BooleanValueListener {

        public DoubleStrikeHandler(RunPropertiesParser owner) {
            super(owner);
        }

        @Override
        public void onBooleanValue(BooleanProperty2 v) {
            // strike and dstrike both write STRIKE_TYPE, so the later element wins. A false value
            // writes 0 and clears an earlier strike. Example: strike on, then dstrike off, gives
            // 0.
            IntProperty value = IntProperty.of(v.getValue() ? 2 : 0);
            ownerRef.get().spanProperties.set(SpanProperties.STRIKE_TYPE, value);
        }
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc=" StrikeHandler ">
    static class StrikeHandler
            extends ScopedHandler<RunPropertiesParser>
            implements BooleanValueListener {

        public StrikeHandler(RunPropertiesParser owner) {
            super(owner);
        }

        @Override
        public void onBooleanValue(BooleanProperty2 v) {
            // Single strike is 1, double strike is 2.
            IntProperty value = IntProperty.of(v.getValue() ? 1 : 0);
            ownerRef.get().spanProperties.set(SpanProperties.STRIKE_TYPE, value);
        }
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc=" ItalicHandler ">
    static class ItalicHandler
            extends ScopedHandler<RunPropertiesParser>
            implements BooleanValueListener {

        public ItalicHandler(RunPropertiesParser owner) {
            super(owner);
        }

        @Override
        public void onBooleanValue(BooleanProperty2 v) {
            // Sets ITALIC from the element's value.
            ownerRef.get().spanProperties.set(SpanProperties.ITALIC,
                    BooleanProperty.fromBoolean(v.getValue()));
        }
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc=" BoldHandler ">
    static class BoldHandler
            extends ScopedHandler<RunPropertiesParser>
            implements BooleanValueListener {

        public BoldHandler(RunPropertiesParser owner) {
            super(owner);
        }

        @Override
        public void onBooleanValue(BooleanProperty2 v) {
            // Sets BOLD from the element's value.
            ownerRef.get().spanProperties.set(SpanProperties.BOLD,
                    BooleanProperty.fromBoolean(v.getValue()));
        }
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc=" RStyleHandler ">
    static class RStyleHandler
            extends ScopedHandler<RunPropertiesParser>
            implements StringValueListener {
        @Override
        public void onStringValue(StringProperty2 v) throws OOXMLException {
            // A missing style name raises OOXMLException, so nothing is stored.
            if (v.isNull()) {
                throw new OOXMLException();
            }

            DocxIdResolver ctx = ownerRef.get().ctx.get();
            assert ctx != null;

            // Looks the name up as a style id first, then with getNumIdByName, and finally falls
            // back to "DefaultParagraphFont".
            int style_id = ctx.getStyleId(v.getValue());
            if (style_id == -1) {
                style_id = ctx.getNumIdByName(v.getValue());
            }

            // Only checked with assertions enabled; without them an unknown name falls through to
            // the fallback below.
            assert style_id != -1;

            // unknown style: fall back to the default paragraph font
            if (style_id == -1) {
                style_id = ctx.getStyleId("DefaultParagraphFont");
            }

            // The resolved id is written under property index 0.
            ownerRef.get().spanProperties.set(0, IntProperty.of(style_id));
        }

        /**
         * The owner is the parser whose spanProperties and resolver this handler uses.
         */
        public RStyleHandler(RunPropertiesParser owner) {
            super(owner);
        }
    }
    // </editor-fold>
    // </editor-fold>
}
