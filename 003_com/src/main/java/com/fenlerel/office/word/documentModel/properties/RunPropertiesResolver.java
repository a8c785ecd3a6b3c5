/*
 * Resolves the character formatting at one text position, walking forward through span runs with a
 * kept iterator. A caller first seeks with seek or seekWithDefaults. Later reads lazily load the
 * span's direct properties, its character style and its paragraph style, and point the table-style
 * provider at that position. getProperty looks a property up in that order and then in the table
 * provider, and getPropertyOrDefault falls back to document defaults last. fillRenderInfo merges
 * all layers into one map to fill a RunProperties, while fillTextRun sets up a canvas's text paint
 * store. Caches stay valid while seeks stay inside the current span of the same text, model and
 * document version.
 */
package com.fenlerel.office.word.documentModel.properties;

import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.util.TextUtils2;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.implementation.FlaggedListIterator;
import com.fenlerel.office.word.documentModel.implementation.PropertiesHolder;
import com.fenlerel.office.word.documentModel.properties.elementsTree.ElementsTreeIterator;
import com.fenlerel.office.word.documentModel.styles.Style;
import com.fenlerel.office.word.view.BoxMaster.Drawer.RunProperties;
import com.fenlerel.office.word.view.canvas.DrawingCanvas;
import com.fenlerel.office.word.view.canvas.StyledTextMeasurer;

public final class RunPropertiesResolver
    extends RunPropertiesBase
{
    /**
     * Document version seen at the last full seek; -1 until then and after clear.
     */
    private int documentId;
    private ElementRangeSink textModel;
    private TableStylePropertyResolver defaultsProvider;
    /**
     * Kept between seeks so that a seek to the position right after the current span can advance
     * it instead of building a new one.
     */
    private ElementsTreeIterator<PropertiesHolder> spanIterator;
    /**
     * End position the iterator reported for the current span; seeks up to and including it reuse
     * every cache.
     */
    private int spanEnd;
    /**
     * Properties the iterator returned for the current span, copied into cachedElementProperties
     * on first use.
     */
    private ElementProperties nextSpanProperties;
    /**
     * Direct span properties of the current position; null means not loaded since the last full
     * seek.
     */
    private ElementProperties cachedElementProperties;
    /**
     * flagCached says cachedFlag holds the resolved hidden flag; both are reset on each full seek,
     * so the flag is computed at most once per span visit.
     */
    private boolean flagCached;
    private boolean cachedFlag;
    /**
     * Set once characterStyle is loaded, even when it came out null, so a missing style is not
     * looked up again.
     */
    private boolean styleResolved;
    private Style characterStyle;
    private Style paragraphStyle;
    private boolean paragraphStyleResolved;
    /**
     * Last position covered by paragraphStyle; a full seek beyond it drops the paragraph style.
     */
    private int paragraphEnd;
    /**
     * Passed to the table-style provider whenever element properties load; the fast seek path
     * keeps the earlier value.
     */
    private boolean applyDefaults;
    private int _position;
    
    public RunPropertiesResolver() {
        // Uses a fresh table-style provider of its own.
        this(new TableStylePropertyResolver());
    }
    
    public RunPropertiesResolver(final TableStylePropertyResolver defaultsProvider) {
        // With no text model stored yet, the first seek with a real text model takes the full
        // path.
        this.documentId = -1;
        this.flagCached = false;
        this.cachedFlag = false;
        this.defaultsProvider = defaultsProvider;
    }
    
    /**
     * Property 0 of the paragraph properties is read as a style index; an absent one selects the
     * default paragraph style, and a document without styles yields null.
     */
    private final void loadParagraphStyle() {
        final ElementProperties elementProperties = this.textModel.getProperties(this._position, ElementPropertiesType.paragraphProperties);
        // Inclusive end, counting the paragraph element length from the current position: position
        // 100 with length 20 gives 119.
        this.paragraphEnd = this.textModel.getElementLength(this._position, ElementPropertiesType.paragraphProperties) + this._position - 1;
        final IntProperty intProperty = (IntProperty)elementProperties.getProperty(0);
        final DocumentModel model = this.model;
        this.paragraphStyle = ((model.getStyles() != null) ? ((intProperty != null) ? model.getStyles().getStyle(intProperty.getValue()) : model.getStyles().getDefaultParagraphStyle()) : null);
        this.paragraphStyleResolved = true;
    }
    
    /**
     * Besides loading the direct span properties, this points the table-style provider at the
     * current position, so table-derived values read later match it.
     */
    private void loadElementProperties() {
        this.cachedElementProperties = this.nextSpanProperties;
        this.applyToDocument(this.applyDefaults);
    }
    
    /**
     * Reads property 0 of the direct span properties as a style index, loading those properties
     * first if needed; no index selects the default span style, and a document without styles
     * leaves null.
     */
    private final void loadCharacterStyle() {
        Style characterStyle = null;
        if (this.cachedElementProperties == null) {
            this.loadElementProperties();
        }
        final IntProperty intProperty = (IntProperty)this.cachedElementProperties.getProperty(0);
        final DocumentModel model = this.model;
        if (model.getStyles() != null) {
            if (intProperty != null) {
                characterStyle = model.getStyles().getStyle(intProperty.getValue());
                if (characterStyle != null && characterStyle.getName().equals("Hyperlink")) {
                    // A hyperlink inside a matching field falls back to the default character style
                    boolean b = false;
                    // The field cursor is walked while holding the fields tree's monitor, so code
                    // synchronizing on the same tree cannot interleave with the scan.
                    synchronized (this.textModel.getFieldsTree()) {
                        final FlaggedListIterator<ElementProperties> fields = this.textModel.getFieldsCursor(this._position);
                        // Scans the fields the cursor yields for this position and stops at the
                        // first whose trimmed property 700 starts with the field code.
                        while (fields.hasNext() && !b) {
                            b = fields.next().getStringProperty(700, "").trim().startsWith(FieldProperties.tocFieldCode);
                        }
                    }
                    if (b) {
                        characterStyle = model.getStyles().getDefaultSpanStyle();
                    }
                }
            }
            else {
                characterStyle = model.getStyles().getDefaultSpanStyle();
            }
        }
        this.characterStyle = characterStyle;
        this.styleResolved = true;
    }
    
    private void applyToDocument(final boolean applyDefaults) {
        this.defaultsProvider.update(this.model, this.textModel, this._position, applyDefaults);
    }
    
    /**
     * Falls back to the document's default span property only when the span, both styles and the
     * table provider all give nothing.
     */
    private Property getPropertyOrDefault(final int id) {
        final Property property = this.getProperty(id);
        return (property == null) ? this.findDefaultSpanProperty(id) : property;
    }
    
    /**
     * Seeks without asking the table-style provider to apply its defaults.
     */
    public void seek(final DocumentModel documentModel, final ElementRangeSink textModel, final int position) {
        this.seekWithDefaults(documentModel, textModel, position, false);
    }
    
    /**
     * Inside the current span of the same text, model and version only the position moves and
     * every cache stays; otherwise per-span caches are dropped and the iterator is advanced or
     * rebuilt. At 10 with spanEnd 25, a seek to 18 is the fast path, 26 advances the iterator, and
     * 5 rebuilds it.
     */
    public void seekWithDefaults(final DocumentModel model, final ElementRangeSink textModel, final int position, final boolean applyDefaults) {
        if (this._position <= position && position <= this.spanEnd && this.textModel == textModel && this.model == model && this.documentId == model.getDocumentVersion()) {
            this._position = position;
        }
        else {
            // Seeking past the end reads the final character's span: for a text of length 50,
            // position 80 becomes 49.
            final int min = Math.min(position, textModel.getLength() - 1);
            this.flagCached = (this.cachedFlag = false);
            this.cachedElementProperties = null;
            if (this.documentId != model.getDocumentVersion() || this.textModel != textModel) {
                // An iterator over another text or document version cannot be advanced, so it is
                // dropped and rebuilt below.
                this.spanIterator = null;
            }
            if (this.spanIterator != null && min == this.spanEnd + 1) {
                this.spanEnd = this.spanIterator.nextPosition();
                this.nextSpanProperties = this.spanIterator.next();
            }
            else {
                this.spanIterator = textModel.getIterator(min, ElementPropertiesType.spanProperties);
                this.spanEnd = this.spanIterator.nextPosition();
                this.nextSpanProperties = this.spanIterator.next();
            }
            // The character style depends on the span, so every full seek re-resolves it.
            this.styleResolved = false;
            // The paragraph style survives only a forward move within the same paragraph and
            // version. From 10 with paragraphEnd 50, a seek to 20 keeps it, while 60 or 5 drops
            // it.
            if (this.paragraphStyleResolved && (this._position >= min || min > this.paragraphEnd || this.documentId != model.getDocumentVersion())) {
                this.paragraphStyleResolved = false;
            }
            // Stored only after the checks above, which compare against the previous position.
            this._position = min;
            this.model = model;
            this.documentId = model.getDocumentVersion();
            this.textModel = textModel;
            this.applyDefaults = applyDefaults;
        }
    }
    
    /**
     * Element properties load before the character style, which reads them. The merged map is then
     * filled from built-in defaults, document default span properties, table cell properties, the
     * paragraph style, the character style and the direct span properties, in that order.
     */
    public void fillRenderInfo(final RunProperties runProperties) {
        if (this.cachedElementProperties == null) {
            this.loadElementProperties();
        }
        if (!this.styleResolved) {
            this.loadCharacterStyle();
        }
        if (!this.paragraphStyleResolved) {
            this.loadParagraphStyle();
        }
        final HashMapSpanProperties hashMapSpanProperties = new HashMapSpanProperties();
        SpanProperties.DEFAULTS.applyTo(hashMapSpanProperties);
        final ElementProperties defaultSpanProperties = (this.model.getStyles() != null) ? this.model.getStyles().getDefaultSpanProperties() : null;
        if (defaultSpanProperties != null) {
            defaultSpanProperties.applyTo(hashMapSpanProperties);
        }
        this.defaultsProvider.collectCellProperties(hashMapSpanProperties);
        applySpanProperties(this.paragraphStyle, hashMapSpanProperties);
        applySpanProperties(this.characterStyle, hashMapSpanProperties);
        this.cachedElementProperties.applyTo(hashMapSpanProperties);
        final HighlightProperty highlightProperty = (HighlightProperty)hashMapSpanProperties.getProperty(SpanProperties.HIGHLIGHT);
        // Without a highlight index, the color comes from the shading, then the inverted text
        // color, otherwise -1.
        if (highlightProperty.getIndex() == 0) {
            final ColorProperty colorProperty = (ColorProperty)hashMapSpanProperties.getProperty(SpanProperties.BACKGROUND_COLOR);
            if (colorProperty.isAutoColor()) {
                final ColorProperty colorProperty2 = (ColorProperty)hashMapSpanProperties.getProperty(SpanProperties.COLOR);
                if (colorProperty2.isAutoColor()) {
                    runProperties.shadingColor = -1;
                }
                else {
                    // Inverted opaque text color: 0x336699 becomes 0xFFCC9966.
                    runProperties.shadingColor = (0xFF000000 | ~colorProperty2.getRgbValue());
                }
            }
            else {
                runProperties.shadingColor = colorProperty.getColor();
            }
        }
        else {
            runProperties.shadingColor = highlightProperty.getHighlightColor();
        }
        runProperties.scriptPosition = ((IntProperty)hashMapSpanProperties.getProperty(SpanProperties.SCRIPT_POSITION)).getValue();
        runProperties._italic = ((BooleanProperty)hashMapSpanProperties.getProperty(SpanProperties.ITALIC)).getValue();
        runProperties.bold = ((BooleanProperty)hashMapSpanProperties.getProperty(SpanProperties.BOLD)).getValue();
        // All caps (2) takes precedence over small caps (1); neither gives 0.
        runProperties.capsMode = 0;
        if (((BooleanProperty)hashMapSpanProperties.getProperty(SpanProperties.ALL_CAPS)).getValue()) {
            runProperties.capsMode = 2;
        }
        else if (((BooleanProperty)hashMapSpanProperties.getProperty(SpanProperties.SMALL_CAPS)).getValue()) {
            runProperties.capsMode = 1;
        }
        runProperties.textEffect = 0;
        // The text effect may be absent from the merged map, leaving 0.
        final IntProperty intProperty = (IntProperty)hashMapSpanProperties.getProperty(SpanProperties.TEXT_EFFECT);
        if (intProperty != null) {
            runProperties.textEffect = intProperty.getValue();
        }
        runProperties._size = ((IntProperty)hashMapSpanProperties.getProperty(SpanProperties.FONT_SIZE)).getValue();
        // The font index goes through the document's font table, and the name is normalized.
        runProperties._fontName = TextUtils2.normalizeFontName(this.model.getFontNameAt(((IntProperty)hashMapSpanProperties.getProperty(SpanProperties.FONT_INDEX)).getValue()));
        // The next four come only from the direct span properties, with -1 when absent.
        runProperties.fontHintIndex = this.getFontHintIndex();
        runProperties.fontIndexAlt = this.getFontIndexAlt();
        runProperties.fieldIndex = this.getGraphicId();
        runProperties.pageFieldIndex = this.getMathId();
        runProperties.specialChars = this.getBoolean(SpanProperties.SYMBOL, false);
        // Reuses the hidden flag computed earlier in this span visit; an absent hidden property
        // counts as not hidden.
        if (this.flagCached) {
            runProperties.hidden = this.cachedFlag;
        }
        else {
            this.flagCached = true;
            this.cachedFlag = false;
            final BooleanProperty booleanProperty = (BooleanProperty)hashMapSpanProperties.getProperty(SpanProperties.HIDDEN);
            if (booleanProperty != null) {
                this.cachedFlag = booleanProperty._value;
            }
            runProperties.hidden = this.cachedFlag;
        }
        runProperties.underlineType = ((IntProperty)hashMapSpanProperties.getProperty(SpanProperties.UNDERLINE_TYPE)).getValue();
        runProperties.strikeType = ((IntProperty)hashMapSpanProperties.getProperty(SpanProperties.STRIKETHROUGH)).getValue();
        // Text color is resolved through getTextColor and the getProperty chain rather than the
        // merged map, so the automatic black-or-white rule applies.
        runProperties.textColor = this.getTextColor();
        runProperties.highlight = ((IntProperty)hashMapSpanProperties.getProperty(SpanProperties.HIGHLIGHT_INDEX)).getValue();
        final ColorProperty colorProperty3 = (ColorProperty)hashMapSpanProperties.getProperty(SpanProperties.UNDERLINE_COLOR);
        // The underline is drawn in this color; a missing or automatic one falls back to the
        // resolved text color.
        if (colorProperty3 == null || colorProperty3.isAutoColor()) {
            runProperties.backgroundColor = runProperties.textColor;
        }
        else {
            runProperties.backgroundColor = colorProperty3.getColor();
        }
        runProperties.extraSpacingEnabled = ((BooleanProperty)hashMapSpanProperties.getProperty(SpanProperties.EXTRA_SPACING_ENABLED)).getValue();
        runProperties.spanEnd = this.getSpanEnd();
    }
    
    /**
     * Loaded on first request after each full seek.
     */
    public ElementProperties getElementProperties() {
        if (this.cachedElementProperties == null) {
            this.loadElementProperties();
        }
        return this.cachedElementProperties;
    }
    
    /**
     * Returns an opaque ARGB color. An explicit text color wins; the automatic color is black or
     * white against the shading behind the text.
     */
    public int getTextColor() {
        final ColorProperty colorProperty = (ColorProperty)this.getPropertyOrDefault(SpanProperties.COLOR);
        if (colorProperty.isAutoColor()) {
            int n;
            // When the provider reports a table level above 0, the background is looked up without
            // document defaults; with none set, the cell border color value is used, and 0 there
            // gives black.
            if (this.defaultsProvider != null && this.defaultsProvider.getTableLevel() > 0) {
                final ColorProperty colorProperty2 = (ColorProperty)this.getProperty(SpanProperties.BACKGROUND_COLOR);
                if (colorProperty2 != null) {
                    if (colorProperty2.isAutoColor()) {
                        return -16777216;
                    }
                    n = colorProperty2.getRgbValue();
                }
                else {
                    n = this.defaultsProvider.getCellBorderColor();
                    if (n == 0) {
                        return -16777216;
                    }
                }
            }
            else {
                final ColorProperty colorProperty3 = (ColorProperty)this.getPropertyOrDefault(SpanProperties.BACKGROUND_COLOR);
                if (colorProperty3.isAutoColor()) {
                    return -16777216;
                }
                // The channels are then averaged: 0x203040 gives (32 + 48 + 64) / 3 = 48, below
                // 70, so white (-1); 0x808080 gives 128 and black (-16777216, that is 0xFF000000).
                n = colorProperty3.getRgbValue();
            }
            // White text on dark backgrounds, black otherwise
            return ((n >> 16 & 0xFF) + (n & 0xFF) + (n >> 8 & 0xFF)) / 3 < 70 ? -1 : -16777216;
        }
        return colorProperty.getColor();
    }
    
    /**
     * True when the direct span or resolved values set symbol, a drawing, a math object, font hint or
     * alternate font index.
     */
    @Override
    public boolean hasCustomSpanProperties() {
        // Short-circuits left to right; only the symbol check can read the current character, and
        // only when debug checks are on.
        return this.isSymbolCharacter() || this.getGraphicId() != -1 || this.getMathId() != -1 || this.hasExtraSpacing() || this.hasAltSpacing();
    }
    
    /**
     * End of the current span as the iterator reported it at the last full seek.
     */
    public int getSpanEnd() {
        return this.spanEnd;
    }
    
    public boolean isSymbolCharacter() {
        final boolean symbol = this.getBoolean(SpanProperties.SYMBOL, false);
        // Debug-only check that the resolved symbol flag agrees with whether the character at the
        // position is one of the listed private-use code points; it runs only with
        // DebugFlags.DEBUG set and JVM assertions enabled.
        if (DebugFlags.DEBUG) {
            boolean symbolCode = false;
            switch (this.textModel.getText(this._position, 1).charAt(0)) {
                case '\ue000':
                case '\ue001':
                case '\ue002':
                case '\ue003':
                case '\ue004':
                case '\ue006':
                case '\ue007':
                case '\ue00a':
                case '\ue00b': {
                    symbolCode = true;
                    break;
                }
            }
            assert symbol == symbolCode;
        }
        return symbol;
    }
    
    /**
     * Checks the font hint index in the direct span properties only; -1 means unset, and styles
     * are not consulted.
     */
    public boolean hasExtraSpacing() {
        if (this.cachedElementProperties == null) {
            this.loadElementProperties();
        }
        return this.cachedElementProperties.getIntProperty(SpanProperties.FONT_HINT_INDEX, -1) != -1;
    }
    
    /**
     * Same test for the alternate font index.
     */
    public boolean hasAltSpacing() {
        if (this.cachedElementProperties == null) {
            this.loadElementProperties();
        }
        return this.cachedElementProperties.getIntProperty(SpanProperties.FONT_INDEX_ALT, -1) != -1;
    }
    
    /**
     * Reads only the direct span properties; -1 when the span has no drawing id.
     */
    public int getGraphicId() {
        if (this.cachedElementProperties == null) {
            this.loadElementProperties();
        }
        return this.cachedElementProperties.getIntProperty(SpanProperties.GRAPHIC_ID, -1);
    }
    
    public int getFontHintIndex() {
        if (this.cachedElementProperties == null) {
            this.loadElementProperties();
        }
        return this.cachedElementProperties.getIntProperty(SpanProperties.FONT_HINT_INDEX, -1);
    }
    
    public int getFontIndexAlt() {
        if (this.cachedElementProperties == null) {
            this.loadElementProperties();
        }
        return this.cachedElementProperties.getIntProperty(SpanProperties.FONT_INDEX_ALT, -1);
    }
    
    /** Index of the math object whose placeholder character the span holds. */
    public int getMathId() {
        if (this.cachedElementProperties == null) {
            this.loadElementProperties();
        }
        return this.cachedElementProperties.getIntProperty(SpanProperties.MATH_ID, -1);
    }
    
    /**
     * spanEnd and the hidden-flag cache are not reset, but with no stored text model the next seek
     * with a text model cannot take the fast path, and with no iterator it searches from scratch.
     */
    public void clear() {
        this._position = -1;
        this.model = null;
        this.documentId = -1;
        this.textModel = null;
        this.cachedElementProperties = null;
        this.characterStyle = null;
        final Style style = null;
        this.paragraphStyle = style;
        this.characterStyle = style;
        this.paragraphStyleResolved = false;
        this.styleResolved = false;
        this.spanIterator = null;
    }
    
    /**
     * Each value is read through getPropertyOrDefault, and the font size is scaled by the canvas.
     */
    public void fillTextRun(final DrawingCanvas drawingCanvas) {
        final StyledTextMeasurer textPaintStore = drawingCanvas.getTextPaintStore();
        textPaintStore.setFontName(this.model.getFontNameAt(((IntProperty)this.getPropertyOrDefault(SpanProperties.FONT_INDEX)).getValue()));
        textPaintStore.setItalic(((BooleanProperty)this.getPropertyOrDefault(SpanProperties.ITALIC)).getValue());
        textPaintStore.setBold(((BooleanProperty)this.getPropertyOrDefault(SpanProperties.BOLD)).getValue());
        textPaintStore.setTextSize(drawingCanvas.scaleValue(((IntProperty)this.getPropertyOrDefault(SpanProperties.FONT_SIZE)).getValue()));
        textPaintStore.setExtraSpacingEnabled(((BooleanProperty)this.getPropertyOrDefault(SpanProperties.EXTRA_SPACING_ENABLED)).getValue());
        textPaintStore.setTextColor(this.getTextColor());
        textPaintStore.setScriptPosition(((IntProperty)this.getPropertyOrDefault(SpanProperties.SCRIPT_POSITION)).getValue());
        textPaintStore.setUnderlineType(((IntProperty)this.getPropertyOrDefault(SpanProperties.STRIKETHROUGH)).getValue());
        final IntProperty intProperty = (IntProperty)this.getPropertyOrDefault(SpanProperties.TEXT_EFFECT);
        textPaintStore.commitEffects();
        // Effect 3 sets an outline, 4 emboss, and 2 or any other nonzero value a shadow; shadow
        // and outline turn opaque black (-16777216) text white (-1), while emboss keeps the color.
        if (intProperty != null && intProperty.getValue() != 0) {
            switch (intProperty.getValue()) {
                case 2: {
                    textPaintStore.setShadow(true);
                    if (textPaintStore.getTextColor() == -16777216) {
                        textPaintStore.setTextColor(-1);
                        break;
                    }
                    break;
                }
                case 3: {
                    textPaintStore.setOutline(true);
                    if (textPaintStore.getTextColor() == -16777216) {
                        textPaintStore.setTextColor(-1);
                        break;
                    }
                    break;
                }
                case 4: {
                    textPaintStore.setEmboss(true);
                    break;
                }
                default: {
                    textPaintStore.setShadow(true);
                    if (textPaintStore.getTextColor() == -16777216) {
                        textPaintStore.setTextColor(-1);
                        break;
                    }
                    break;
                }
            }
        }
        // Same caps precedence as in fillRenderInfo.
        textPaintStore.setCapsMode(0);
        if (((BooleanProperty)this.getPropertyOrDefault(SpanProperties.ALL_CAPS)).getValue()) {
            textPaintStore.setCapsMode(2);
        }
        else if (((BooleanProperty)this.getPropertyOrDefault(SpanProperties.SMALL_CAPS)).getValue()) {
            textPaintStore.setCapsMode(1);
        }
    }
    
    /**
     * Collects the resolved value for each id into a new map; a repeated id sets the same entry
     * again, and an empty array gives an empty map.
     */
    public HashMapElementProperties getPropertiesFor(final int[] ids) {
        final HashMapElementProperties properties = new HashMapElementProperties();
        for (final int id : ids) {
            properties.setProperty(id, this.getPropertyOrDefault(id));
        }
        return properties;
    }
    
    /**
     * Here the raw lookup still includes the style, table and document-default fallbacks.
     */
    @Override
    public Property getRawProperty(final int id) {
        return this.getPropertyOrDefault(id);
    }
    
    /**
     * Tries the direct span properties, the character style, the paragraph style, then the table
     * provider's cached value, loading each cache only when every earlier source gives nothing;
     * returns null when none has the id.
     */
    @Override
    public Property getProperty(final int id) {
        if (this.cachedElementProperties == null) {
            this.loadElementProperties();
        }
        Property property = this.cachedElementProperties.getProperty(id);
        if (property == null) {
            if (!this.styleResolved) {
                this.loadCharacterStyle();
            }
            property = findSpanStyleProperty(this.characterStyle, id);
            if (property == null) {
                if (!this.paragraphStyleResolved) {
                    this.loadParagraphStyle();
                }
                property = findSpanStyleProperty(this.paragraphStyle, id);
            }
            if (property == null) {
                property = this.defaultsProvider.getTableCachedProperty(id);
            }
        }
        return property;
    }
}
