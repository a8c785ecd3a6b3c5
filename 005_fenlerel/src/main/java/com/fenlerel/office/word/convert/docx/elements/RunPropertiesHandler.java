/*
 * Parses a run-properties element ("rPr") into a SpanProperties set and passes it to a listener
 * when the element closes. The constructor registers a nested handler for each child element name.
 * Boolean, int and string children go through generic element handlers that call the small scoped
 * classes below. Fonts, underline, border, shading, highlight and deletion call back into this
 * class through its listener interfaces. startElement must run before any child callback, because
 * it creates the SpanProperties every callback writes into; endElement then hands that object on.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ParserContext;
import com.fenlerel.office.OOXML.drawing.theme.Theme;
import com.fenlerel.office.OOXML.values.BooleanValue;
import com.fenlerel.office.OOXML.values.IntValue;
import com.fenlerel.office.OOXML.values.StringValue;
import com.fenlerel.office.word.convert.docx.DocxImporter;
import com.fenlerel.office.word.convert.docx.attributes.ColorValue;
import com.fenlerel.office.word.convert.docx.attributes.ImportStateCache;
import com.fenlerel.office.word.convert.docx.handlers.BooleanElementHandler;
import com.fenlerel.office.word.convert.docx.handlers.ColorAttributes;
import com.fenlerel.office.word.convert.docx.handlers.IntElementHandler;
import com.fenlerel.office.word.convert.docx.handlers.ScopedHandler;
import com.fenlerel.office.word.convert.docx.handlers.StringElementHandler;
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
 * Implements the nested handlers' listener interfaces, so those handlers write straight into the
 * current runProperties through the setters below instead of returning values.
 */
public class RunPropertiesHandler extends ElementHandler implements ImportStateCache.HighlightListener, FontsHandler.FontsListener, ShadingParser.ShadingListener, UnderlineHandler.UnderlineListener, BorderHandler.BorderListener, DeleteHandler.DeleteListener {
    /**
     * Stays null when the constructor gets a null listener; endElement then delivers nothing.
     */
    protected WeakReference<Listener> listener;
    /**
     * Created anew by each startElement and filled by child callbacks; it is null until the first
     * startElement, so no callback may arrive before it.
     */
    protected SpanProperties runProperties;
    /**
     * Gives access to the importer, which supplies font and style indexes and the theme for every
     * lookup in this class.
     */
    protected WeakReference<DocxImporter> converter;

    public RunPropertiesHandler(Listener listener, DocxImporter converter) {
        super("rPr");
        if (listener != null) {
            this.listener = new WeakReference(listener);
        }
        // The constructor dereferences converter below to fetch the theme, so a non-null importer
        // is required even when assertions are disabled.
        assert converter != null;
        this.converter = new WeakReference(converter);
        // Keys are child element local names; the map is stored in the inherited handler stack
        // under key -1.
        HashMap nestedElementHandlers = new HashMap();
        // DeleteHandler reports back through onDelete, which marks the whole run as deleted.
        nestedElementHandlers.put("del", new DeleteHandler(this));
        nestedElementHandlers.put("rStyle", new StringElementHandler("rStyle", new RStyleHandler(this)));
        nestedElementHandlers.put("rFonts", new FontsHandler(this));
        nestedElementHandlers.put("b", new BooleanElementHandler("b", new BoldHandler(this)));
        nestedElementHandlers.put("i", new BooleanElementHandler("i", new ItalicHandler(this)));
        nestedElementHandlers.put("caps", new BooleanElementHandler("caps", new CapsHandler(this)));
        nestedElementHandlers.put("smallCaps", new BooleanElementHandler("smallCaps", new SmallCapsHandler(this)));
        nestedElementHandlers.put("strike", new BooleanElementHandler("strike", new StrikeHandler(this)));
        // Both "strike" and "dstrike" write the single STRIKETHROUGH key (1 and 2 when on), so
        // whichever child comes later decides the value.
        nestedElementHandlers.put("dstrike", new BooleanElementHandler("dstrike", new DoubleStrikeHandler(this)));
        // "outline", "shadow", "emboss" and "imprint" all share the TEXT_EFFECT key with values 4,
        // 1, 2 and 3; only shadow combines with outline, and every other later child overwrites an
        // earlier one.
        nestedElementHandlers.put("outline", new BooleanElementHandler("outline", new OutlineHandler(this)));
        nestedElementHandlers.put("shadow", new BooleanElementHandler("shadow", new ShadowHandler(this)));
        nestedElementHandlers.put("emboss", new BooleanElementHandler("emboss", new EmbossHandler(this)));
        nestedElementHandlers.put("imprint", new BooleanElementHandler("imprint", new ImprintHandler(this)));
        nestedElementHandlers.put("snapToGrid", new BooleanElementHandler("snapToGrid", new SnapToGridHandler(this)));
        nestedElementHandlers.put("vanish", new BooleanElementHandler("vanish", new VanishHandler(this)));
        // The theme is fetched from the importer once, here, and passed to the color, underline,
        // border and shading handlers at construction time.
        nestedElementHandlers.put("color", new ColorAttributes("color", new ColorHandler(this), converter.getTheme()));
        nestedElementHandlers.put("spacing", new IntElementHandler("spacing", new SpacingHandler(this)));
        nestedElementHandlers.put("w", new IntElementHandler("w", new WidthHandler(this)));
        nestedElementHandlers.put("position", new IntElementHandler("position", new PositionHandler(this)));
        nestedElementHandlers.put("sz", new IntElementHandler("sz", new FontSizeHandler(this)));
        // ImportStateCache reports the parsed highlight back through setHighlight.
        nestedElementHandlers.put("highlight", new ImportStateCache("highlight", this));
        nestedElementHandlers.put("u", new UnderlineHandler(this, converter.getTheme()));
        nestedElementHandlers.put("bdr", new BorderHandler(this, converter.getTheme()));
        nestedElementHandlers.put("shd", new ShadingParser(this, converter.getTheme()));
        nestedElementHandlers.put("vertAlign", new StringElementHandler("vertAlign", new VertAlignHandler(this)));
        nestedElementHandlers.put("rtl", new BooleanElementHandler("rtl", new RtlHandler(this)));
        nestedElementHandlers.put("lang", new FontRecordSource(this));
        nestedElementHandlersStack.put(-1, nestedElementHandlers);
    }

    // Maps a theme font reference such as "minorHAnsi" to its slot; unknown references fall back to slot 2.
    public int themeFontSlot(String slot) {
        // Worked values: "majorEastAsia" 0, "majorBidi" 1, "majorAscii" 2, "majorHAnsi" 3,
        // "minorEastAsia" 4, "minorBidi" 5, "minorAscii" 6, "minorHAnsi" 7; "majorAscii" and
        // unknown names such as "majorFoo" both give 2. A null slot throws NullPointerException at
        // startsWith.
        int theme;
        if (slot.startsWith("major")) {
            if (slot.compareTo("majorAscii") != 0) {
                if (slot.compareTo("majorHAnsi") == 0) {
                    theme = 3;
                } else if (slot.compareTo("majorBidi") == 0) {
                    theme = 1;
                } else if (slot.compareTo("majorEastAsia") == 0) {
                    theme = 0;
                } else {
                    theme = 2;
                }
            } else {
                theme = 2;
            }
        } else if (!slot.startsWith("minor")) {
            // Names without a "major" or "minor" prefix return at once without checking the
            // suffix.
            return 2;
        } else {
            if (slot.compareTo("minorAscii") == 0) {
                theme = 6;
            } else if (slot.compareTo("minorHAnsi") == 0) {
                theme = 7;
            } else if (slot.compareTo("minorBidi") == 0) {
                theme = 5;
            } else if (slot.compareTo("minorEastAsia") == 0) {
                theme = 4;
            } else {
                theme = 2;
            }
        }
        return theme;
    }

    /**
     * Stores the font-table index for a literal font name; an index of -1 from the importer
     * becomes 0, so an unknown name still sets the property, pointing at font 0 rather than
     * leaving it unset.
     */
    private void setPropertyFromName(String fontName, int property) {
        int fontId = this.converter.get().getFontIndex(fontName);
        if (fontId == -1) {
            fontId = 0;
        }
        this.runProperties.putProperty(property, IntProperty.create(fontId));
    }

    /**
     * Resolves a theme reference to a concrete font name through the theme, then to an index as
     * above. It records both that index and the slot, e.g. index 5 with "minorHAnsi" gives
     * ThemeFontProperty(5, 7). With no theme loaded, nothing is written and the key keeps any
     * earlier value.
     */
    private void setThemeFontFromName(String name, int property) {
        Theme themes = this.converter.get().getTheme();
        if (themes != null) {
            String fontName = themes.getFontName(name);
            int fontId = this.converter.get().getFontIndex(fontName);
            if (fontId == -1) {
                fontId = 0;
            }
            this.runProperties.putProperty(property, new ThemeFontProperty(fontId, themeFontSlot(name)));
        }
    }

    @Override
    public void onDelete() {
        // Uses the shared BooleanProperty.TRUE constant; there is no path here that sets DELETED
        // to false.
        this.runProperties.putProperty(SpanProperties.DELETED, BooleanProperty.TRUE);
    }

    @Override
    public void startElement(String name, Attributes attrs, ParserContext stats) {
        // The superclass runs first, then a fresh empty SpanProperties replaces the old one, so
        // values from a previous run cannot leak into this one.
        super.startElement(name, attrs, stats);
        this.runProperties = new SpanProperties();
    }

    @Override
    public void endElement(ParserContext stats) {
        // The listener receives the same object this handler filled; the next startElement
        // allocates a new one, so the listener may keep the reference.
        if (this.listener != null) {
            this.listener.get().apply(this.runProperties);
        }
    }

    @Override
    public void setBorder(String name, BorderProperty border) {
        this.runProperties.putProperty(SpanProperties.BORDER, border);
    }

    @Override
    public void setShadingFill(ColorProperty fillColor) {
        this.runProperties.putProperty(SpanProperties.SHADING_FILL, fillColor);
    }

    @Override
    public void setShadingPattern(IntProperty shading) {
        this.runProperties.putProperty(SpanProperties.SHADING_PATTERN, shading);
    }

    @Override
    public void setShadingColor(ColorProperty patternColor) {
        this.runProperties.putProperty(SpanProperties.SHADING_COLOR, patternColor);
    }

    @Override
    public void setUnderlineColor(ColorProperty color) {
        this.runProperties.putProperty(SpanProperties.UNDERLINE_COLOR, color);
    }

    @Override
    public void setUnderline(IntProperty underline) {
        this.runProperties.putProperty(SpanProperties.UNDERLINE, underline);
    }

    @Override
    public void setHighlight(HighlightProperty highlightProperty) {
        this.runProperties.putProperty(SpanProperties.HIGHLIGHT, highlightProperty);
    }

    @Override
    public void setAsciiFont(String fontName) {
        assert fontName != null;
        setPropertyFromName(fontName, SpanProperties.ASCII_FONT);
    }

    @Override
    public void setCsFont(String fontName) {
        assert fontName != null;
        setPropertyFromName(fontName, SpanProperties.CS_FONT);
    }

    @Override
    public void setEastAsiaFont(String fontName) {
        assert fontName != null;
        setPropertyFromName(fontName, SpanProperties.EAST_ASIAN_FONT);
    }

    @Override
    public void setHAnsiFont(String fontName) {
        assert fontName != null;
        setPropertyFromName(fontName, SpanProperties.HANSI_FONT);
    }

    @Override
    public void setAsciiThemeFont(String fontName) {
        assert fontName != null;
        setThemeFontFromName(fontName, SpanProperties.ASCII_FONT);
    }

    @Override
    public void setCsThemeFont(String fontName) {
        assert fontName != null;
        setThemeFontFromName(fontName, SpanProperties.CS_FONT);
    }

    @Override
    public void setEastAsiaThemeFont(String fontName) {
        assert fontName != null;
        setThemeFontFromName(fontName, SpanProperties.EAST_ASIAN_FONT);
    }

    @Override
    public void setHAnsiThemeFont(String fontName) {
        assert fontName != null;
        setThemeFontFromName(fontName, SpanProperties.HANSI_FONT);
    }

    /**
     * Resolves a character style reference to a style index and stores it under property key 0.
     */
    static class RStyleHandler extends ScopedHandler<RunPropertiesHandler> implements StringElementHandler.StringListener {
        public RStyleHandler(RunPropertiesHandler handler) {
            super(handler);
        }

        @Override
        public void onStringValue(StringValue attr) {
            // An "auto" value is not a valid style reference and aborts parsing with
            // OOXMLException.
            if (attr.isAuto()) {
                throw new OOXMLException();
            }
            DocxImporter conv = this.handler.get().converter.get();
            assert conv != null;
            // The reference is tried as a style id first, then as a style name.
            int id = conv.getStyleIndexById(attr.getValue());
            if (id == -1) {
                id = conv.getStyleIndexByName(attr.getValue());
            }
            // An unmatched reference fails this assertion when assertions are enabled; otherwise
            // the next branch falls back to the style whose id is "DefaultParagraphFont".
            assert id != -1;
            if (id == -1) {
                id = conv.getStyleIndexById("DefaultParagraphFont");
            }
            this.handler.get().runProperties.putProperty(0, IntProperty.create(id));
        }
    }

    /**
     * Each scoped class below writes a single key into the owning handler's current runProperties,
     * reached through the handler field inherited from ScopedHandler.
     */
    static class BoldHandler extends ScopedHandler<RunPropertiesHandler> implements BooleanElementHandler.BooleanListener {
        public BoldHandler(RunPropertiesHandler handler) {
            super(handler);
        }

        @Override
        public void onBooleanValue(BooleanValue attr) {
            // An explicit false is stored as a value rather than left unset, so the span records
            // that bold was given as off.
            this.handler.get().runProperties.putProperty(SpanProperties.BOLD, BooleanProperty.valueOf(((Boolean) attr.getValue()).booleanValue()));
        }
    }

    static class ItalicHandler extends ScopedHandler<RunPropertiesHandler> implements BooleanElementHandler.BooleanListener {
        public ItalicHandler(RunPropertiesHandler handler) {
            super(handler);
        }

        @Override
        public void onBooleanValue(BooleanValue attr) {
            this.handler.get().runProperties.putProperty(SpanProperties.ITALIC, BooleanProperty.valueOf(((Boolean) attr.getValue()).booleanValue()));
        }
    }

    static class StrikeHandler extends ScopedHandler<RunPropertiesHandler> implements BooleanElementHandler.BooleanListener {
        public StrikeHandler(RunPropertiesHandler handler) {
            super(handler);
        }

        @Override
        public void onBooleanValue(BooleanValue attr) {
            // A false value writes 0, which also clears a double strike written by an earlier
            // "dstrike".
            IntProperty strike = IntProperty.create(((Boolean) attr.getValue()).booleanValue() ? 1 : 0);
            this.handler.get().runProperties.putProperty(SpanProperties.STRIKETHROUGH, strike);
        }
    }

    static class DoubleStrikeHandler extends ScopedHandler<RunPropertiesHandler> implements BooleanElementHandler.BooleanListener {
        public DoubleStrikeHandler(RunPropertiesHandler handler) {
            super(handler);
        }

        @Override
        public void onBooleanValue(BooleanValue attr) {
            // Shares the STRIKETHROUGH key with StrikeHandler; on gives 2, off gives 0.
            IntProperty strike = IntProperty.create(((Boolean) attr.getValue()).booleanValue() ? 2 : 0);
            this.handler.get().runProperties.putProperty(SpanProperties.STRIKETHROUGH, strike);
        }
    }

    static class ColorHandler extends ScopedHandler<RunPropertiesHandler> implements ColorAttributes.ColorListener {
        public ColorHandler(RunPropertiesHandler handler) {
            super(handler);
        }

        @Override
        public void onColor(ColorValue attr) {
            // "auto" maps to the shared ColorProperty.AUTO constant; any other value uses the
            // color property the attribute parser built.
            if (attr.isAuto()) {
                this.handler.get().runProperties.putProperty(SpanProperties.COLOR, ColorProperty.AUTO);
            } else {
                this.handler.get().runProperties.putProperty(SpanProperties.COLOR, attr.getColorProperty());
            }
        }
    }

    static class FontSizeHandler extends ScopedHandler<RunPropertiesHandler> implements IntElementHandler.IntListener {
        public FontSizeHandler(RunPropertiesHandler handler) {
            super(handler);
        }

        @Override
        public void onIntValue(IntValue attr) {
            // The parsed integer is stored unchanged; no unit conversion happens here.
            this.handler.get().runProperties.putProperty(SpanProperties.FONT_SIZE, IntProperty.create(((Integer) attr.getValue()).intValue()));
        }
    }

    static class VertAlignHandler extends ScopedHandler<RunPropertiesHandler> implements StringElementHandler.StringListener {
        public VertAlignHandler(RunPropertiesHandler handler) {
            super(handler);
        }

        @Override
        public void onStringValue(StringValue attr) {
            int lvl;
            if (attr.isAuto()) {
                // "auto" is not a valid alignment and aborts parsing with OOXMLException.
                throw new OOXMLException();
            }
            String value = attr.getValue();
            // "subscript" gives 2, "superscript" 1, and any other value, such as "baseline", 0.
            if (value.compareTo("subscript") == 0) {
                lvl = 2;
            } else if (value.compareTo("superscript") == 0) {
                lvl = 1;
            } else {
                lvl = 0;
            }
            this.handler.get().runProperties.putProperty(SpanProperties.VERTICAL_ALIGNMENT, IntProperty.create(lvl));
        }
    }

    static class SmallCapsHandler extends ScopedHandler<RunPropertiesHandler> implements BooleanElementHandler.BooleanListener {
        public SmallCapsHandler(RunPropertiesHandler handler) {
            super(handler);
        }

        @Override
        public void onBooleanValue(BooleanValue attr) {
            this.handler.get().runProperties.putProperty(SpanProperties.SMALL_CAPS, BooleanProperty.valueOf(((Boolean) attr.getValue()).booleanValue()));
        }
    }

    static class CapsHandler extends ScopedHandler<RunPropertiesHandler> implements BooleanElementHandler.BooleanListener {
        public CapsHandler(RunPropertiesHandler handler) {
            super(handler);
        }

        @Override
        public void onBooleanValue(BooleanValue attr) {
            this.handler.get().runProperties.putProperty(SpanProperties.ALL_CAPS, BooleanProperty.valueOf(((Boolean) attr.getValue()).booleanValue()));
        }
    }

    static class OutlineHandler extends ScopedHandler<RunPropertiesHandler> implements BooleanElementHandler.BooleanListener {
        public OutlineHandler(RunPropertiesHandler handler) {
            super(handler);
        }

        @Override
        public void onBooleanValue(BooleanValue attr) {
            // Outline is effect 4; ShadowHandler checks for exactly this value to combine the two.
            int lvl = ((Boolean) attr.getValue()).booleanValue() ? 4 : 0;
            this.handler.get().runProperties.putProperty(SpanProperties.TEXT_EFFECT, IntProperty.create(lvl));
        }
    }

    static class ShadowHandler extends ScopedHandler<RunPropertiesHandler> implements BooleanElementHandler.BooleanListener {
        public ShadowHandler(RunPropertiesHandler handler) {
            super(handler);
        }

        @Override
        public void onBooleanValue(BooleanValue attr) {
            // The cast holds because every writer in this class puts an IntProperty under
            // TEXT_EFFECT.
            IntProperty shadow = (IntProperty) this.handler.get().runProperties.getPropertyIfSet(SpanProperties.TEXT_EFFECT);
            // Trace: with no effect set, shadow on gives 1 and off gives 0, and off also erases an
            // earlier emboss (2) or imprint (3). With outline 4 already set, on gives 5 and off
            // keeps 4. Order matters: shadow before outline ends as 4, because OutlineHandler
            // overwrites unconditionally.
            if (shadow == null || 4 != shadow.getValue()) {
                IntProperty intProperty;
                RunPropertiesHandler runPropertiesHandler = this.handler.get();
                int i = SpanProperties.TEXT_EFFECT;
                if (((Boolean) attr.getValue()).booleanValue()) {
                    intProperty = IntProperty.create(1);
                } else {
                    intProperty = IntProperty.create(0);
                }
                runPropertiesHandler.runProperties.putProperty(i, intProperty);
            } else if (((Boolean) attr.getValue()).booleanValue()) {
                // Shadow on top of an outline is stored as the combined effect 5.
                this.handler.get().runProperties.putProperty(SpanProperties.TEXT_EFFECT, IntProperty.create(5));
            }
        }
    }

    static class EmbossHandler extends ScopedHandler<RunPropertiesHandler> implements BooleanElementHandler.BooleanListener {
        public EmbossHandler(RunPropertiesHandler handler) {
            super(handler);
        }

        @Override
        public void onBooleanValue(BooleanValue attr) {
            // Emboss is effect 2; off writes 0 and clears any earlier outline, shadow or imprint.
            int lvl = ((Boolean) attr.getValue()).booleanValue() ? 2 : 0;
            this.handler.get().runProperties.putProperty(SpanProperties.TEXT_EFFECT, IntProperty.create(lvl));
        }
    }

    static class ImprintHandler extends ScopedHandler<RunPropertiesHandler> implements BooleanElementHandler.BooleanListener {
        public ImprintHandler(RunPropertiesHandler handler) {
            super(handler);
        }

        @Override
        public void onBooleanValue(BooleanValue attr) {
            // Imprint is effect 3; like emboss, off writes 0 over any earlier effect.
            int lvl = ((Boolean) attr.getValue()).booleanValue() ? 3 : 0;
            this.handler.get().runProperties.putProperty(SpanProperties.TEXT_EFFECT, IntProperty.create(lvl));
        }
    }

    static class VanishHandler extends ScopedHandler<RunPropertiesHandler> implements BooleanElementHandler.BooleanListener {
        public VanishHandler(RunPropertiesHandler handler) {
            super(handler);
        }

        @Override
        public void onBooleanValue(BooleanValue attr) {
            // "vanish" maps to the HIDDEN key.
            this.handler.get().runProperties.putProperty(SpanProperties.HIDDEN, BooleanProperty.valueOf(((Boolean) attr.getValue()).booleanValue()));
        }
    }

    static class SpacingHandler extends ScopedHandler<RunPropertiesHandler> implements IntElementHandler.IntListener {
        public SpacingHandler(RunPropertiesHandler handler) {
            super(handler);
        }

        @Override
        public void onIntValue(IntValue attr) {
            // Letter spacing is stored as the raw integer read from the element.
            this.handler.get().runProperties.putProperty(SpanProperties.SPACING, IntProperty.create(((Integer) attr.getValue()).intValue()));
        }
    }

    static class WidthHandler extends ScopedHandler<RunPropertiesHandler> implements IntElementHandler.IntListener {
        public WidthHandler(RunPropertiesHandler handler) {
            super(handler);
        }

        @Override
        public void onIntValue(IntValue attr) {
            // The "w" element's integer is stored as-is under WIDTH_SCALE.
            this.handler.get().runProperties.putProperty(SpanProperties.WIDTH_SCALE, IntProperty.create(((Integer) attr.getValue()).intValue()));
        }
    }

    static class PositionHandler extends ScopedHandler<RunPropertiesHandler> implements IntElementHandler.IntListener {
        public PositionHandler(RunPropertiesHandler handler) {
            super(handler);
        }

        @Override
        public void onIntValue(IntValue attr) {
            // Vertical position is stored as the raw integer, so negative values pass through
            // unchanged.
            this.handler.get().runProperties.putProperty(SpanProperties.POSITION, IntProperty.create(((Integer) attr.getValue()).intValue()));
        }
    }

    static class SnapToGridHandler extends ScopedHandler<RunPropertiesHandler> implements BooleanElementHandler.BooleanListener {
        public SnapToGridHandler(RunPropertiesHandler handler) {
            super(handler);
        }

        @Override
        public void onBooleanValue(BooleanValue attr) {
            // Stores the snap-to-grid flag, writing false explicitly like the other boolean
            // handlers.
            this.handler.get().runProperties.putProperty(SpanProperties.SNAP_TO_GRID, BooleanProperty.valueOf(((Boolean) attr.getValue()).booleanValue()));
        }
    }

    static class RtlHandler extends ScopedHandler<RunPropertiesHandler> implements BooleanElementHandler.BooleanListener {
        public RtlHandler(RunPropertiesHandler handler) {
            super(handler);
        }

        @Override
        public void onBooleanValue(BooleanValue attr) {
            // "rtl" maps to the RTL key; an explicit false is stored too.
            this.handler.get().runProperties.putProperty(SpanProperties.RTL, BooleanProperty.valueOf(((Boolean) attr.getValue()).booleanValue()));
        }
    }

    /**
     * Called once per closing "rPr" with the properties gathered since the matching startElement.
     */
    public interface Listener {
        void apply(SpanProperties spanProperties);
    }
}
