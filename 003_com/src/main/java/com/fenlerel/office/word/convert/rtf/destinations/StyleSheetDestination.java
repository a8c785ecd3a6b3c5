/*
 * Collects one style at a time from the style sheet's groups and hands each finished style to the
 * converter under its number. The handlers registered in the constructor write into this object's
 * fields, and the shared character and paragraph handlers reach the current style through
 * setCharacterProperty and setParagraphProperty, since the destination passes itself as their
 * sink. Entering a group at depth 1 resets every per-style field, and leaving that group builds
 * the Style plus a StyleEntry that keeps the based-on, next, link and list references as raw
 * numbers. endGroup then asks the converter to resolve those numbers, after the styles read so far
 * have been added.
 */
package com.fenlerel.office.word.convert.rtf.destinations;

import com.fenlerel.office.word.convert.rtf.DecoderState;
import com.fenlerel.office.word.convert.rtf.RtfDocumentConverter;
import com.fenlerel.office.word.convert.rtf.StyleEntry;
import com.fenlerel.office.word.convert.rtf.ControlWordHandler;
import com.fenlerel.office.word.convert.rtf.charprops.SpanControlRegistry;
import com.fenlerel.office.word.convert.rtf.charprops.SpanSink;
import com.fenlerel.office.word.convert.rtf.controls.formatting.FormattingControlRegistry;
import com.fenlerel.office.word.convert.rtf.handlers.paragraph.ParagraphSink;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.styles.ParagraphStyle;
import com.fenlerel.office.word.documentModel.styles.SpanStyle;
import com.fenlerel.office.word.documentModel.styles.Style;
import com.fenlerel.office.word.documentModel.styles.TableStyle;

/**
 * The style sheet: each group in it is one style. s, cs and ts give its type and number (a group
 * with none is paragraph style 0), the character and paragraph controls fill its properties, and
 * its text up to ';' is its name. A style is added when its group closes; the links between
 * styles are resolved when the style sheet ends.
 */
public class StyleSheetDestination extends RtfDestination implements SpanSink, ParagraphSink {
    /**
     * Style kinds set by the type controls: addStyle builds a paragraph, character or table style
     * from the first three and adds nothing for SECTION.
     */
    private static final int PARAGRAPH = 0, CHARACTER = 1, TABLE = 2, SECTION = 3;

    private RtfDocumentConverter reader;
    private int type;
    /**
     * Style number from s, cs, ts or ds. It stays 0 when the group has none, and it is the key
     * passed to addStyle on the converter.
     */
    private long number;
    private StringBuilder name = new StringBuilder();
    private SpanProperties spanProps;
    private ParagraphProperties paraProps;
    /**
     * The four references keep the raw numbers from their controls. Each is null when its control
     * is absent or has no parameter, and all are copied into the StyleEntry unresolved.
     */
    private Long basedOnId;
    private Long nextStyleId;
    private Long linkedStyleId;
    private Long listId;
    private Integer listLevel;
    /**
     * Reset in startStyle because one instance reads every style in the sheet; the flags start
     * false and priority starts null.
     */
    private boolean quickStyle;
    private boolean hidden;
    private boolean semiHidden;
    private boolean locked;
    private Integer priority;

    public StyleSheetDestination(RtfDocumentConverter reader) {
        this.reader = reader;
        // A type control sets both type and number. A bare control with no parameter changes
        // neither, so a lone \cs leaves the group as paragraph style 0.
        this.handlers.put("s", new TypeControl(PARAGRAPH));
        this.handlers.put("cs", new TypeControl(CHARACTER));
        this.handlers.put("ts", new TypeControl(TABLE));
        this.handlers.put("ds", new TypeControl(SECTION));
        this.handlers.put("sbasedon", new ControlWordHandler() {
            @Override
            public void handle(String control, Long parameter, DecoderState state) {
                basedOnId = parameter;
            }
        });
        this.handlers.put("snext", new ControlWordHandler() {
            @Override
            public void handle(String control, Long parameter, DecoderState state) {
                nextStyleId = parameter;
            }
        });
        this.handlers.put("slink", new ControlWordHandler() {
            @Override
            public void handle(String control, Long parameter, DecoderState state) {
                linkedStyleId = parameter;
            }
        });
        this.handlers.put("ls", new ControlWordHandler() {
            @Override
            public void handle(String control, Long parameter, DecoderState state) {
                listId = parameter;
            }
        });
        this.handlers.put("ilvl", new ControlWordHandler() {
            @Override
            public void handle(String control, Long parameter, DecoderState state) {
                // A bare ilvl keeps any earlier level, unlike ls, which stores null.
                if (parameter != null)
                    listLevel = parameter.intValue();
            }
        });
        // sqformat, shidden and slocked set their flag to true for any parameter, including none.
        this.handlers.put("sqformat", new ControlWordHandler() {
            @Override
            public void handle(String control, Long parameter, DecoderState state) {
                quickStyle = true;
            }
        });
        this.handlers.put("shidden", new ControlWordHandler() {
            @Override
            public void handle(String control, Long parameter, DecoderState state) {
                hidden = true;
            }
        });
        this.handlers.put("ssemihidden", new ControlWordHandler() {
            @Override
            public void handle(String control, Long parameter, DecoderState state) {
                // ssemihidden0 clears the flag; a bare control or any nonzero value sets it.
                semiHidden = parameter == null || parameter.intValue() != 0;
            }
        });
        this.handlers.put("slocked", new ControlWordHandler() {
            @Override
            public void handle(String control, Long parameter, DecoderState state) {
                locked = true;
            }
        });
        this.handlers.put("spriority", new ControlWordHandler() {
            @Override
            public void handle(String control, Long parameter, DecoderState state) {
                if (parameter != null)
                    priority = parameter.intValue();
            }
        });
        // The shared character controls write through setCharacterProperty into the current
        // style's spanProps.
        SpanControlRegistry.registerControls(this.handlers, reader, this);
        // Put after the span controls, so this handler replaces any f handler they registered. The
        // font number is mapped through the converter, and a result of -1 leaves the font unset.
        this.handlers.put("f", new ControlWordHandler() {
            @Override
            public void handle(String control, Long parameter, DecoderState state) {
                if (parameter != null) {
                    int fontIndex = StyleSheetDestination.this.reader.getFontIndex(parameter);
                    if (fontIndex != -1)
                        spanProps.setProperty(SpanProperties.FONT_INDEX, IntProperty.valueOf(fontIndex));
                }
            }
        });
        // Alignment, indent, spacing and flag controls reach paraProps through
        // setParagraphProperty, since this object is their sink.
        FormattingControlRegistry.registerBasicControls(this.handlers, this);
        FormattingControlRegistry.registerValueControls(this.handlers, this);
        FormattingControlRegistry.registerFlagControls(this.handlers, this);
    }

    /**
     * A non-static inner class, so handle can write the enclosing destination's type and number.
     */
    class TypeControl implements ControlWordHandler {
        private int styleType;

        TypeControl(int styleType) {
            this.styleType = styleType;
        }

        @Override
        public void handle(String control, Long parameter, DecoderState state) {
            if (parameter != null) {
                type = this.styleType;
                number = parameter;
            }
        }
    }

    /**
     * Creates new property objects for each style rather than clearing the previous ones, which
     * were passed to the Style that addStyle built.
     */
    private void startStyle() {
        this.type = PARAGRAPH;
        this.number = 0;
        this.name.setLength(0);
        this.spanProps = new SpanProperties();
        this.paraProps = new ParagraphProperties();
        this.basedOnId = null;
        this.nextStyleId = null;
        this.linkedStyleId = null;
        this.listId = null;
        this.listLevel = null;
        this.quickStyle = false;
        this.hidden = false;
        this.semiHidden = false;
        this.locked = false;
        this.priority = null;
    }

    /**
     * A table style keeps the properties as its whole-table format. A character style takes only
     * the span properties, so paragraph controls inside a cs group are not kept.
     */
    private void addStyle() {
        Style style;
        switch (this.type) {
            case PARAGRAPH:
                ParagraphStyle paragraphStyle = new ParagraphStyle();
                paragraphStyle.setParagraphProperties(this.paraProps);
                paragraphStyle.setSpanProperties(this.spanProps);
                style = paragraphStyle;
                break;
            case CHARACTER:
                SpanStyle spanStyle = new SpanStyle();
                spanStyle.setSpanProperties(this.spanProps);
                style = spanStyle;
                break;
            case TABLE:
                TableStyle tableStyle = new TableStyle();
                tableStyle.getWholeTableFormat().setParagraphProps(this.paraProps);
                tableStyle.getWholeTableFormat().setSpanProps(this.spanProps);
                style = tableStyle;
                break;
            default:
                // The model keeps no section styles.
                return;
        }
        // For example, " Heading 1 ;" trims to "Heading 1 ;", loses the ';' and trims again to
        // "Heading 1". Only one trailing ';' is removed.
        String styleName = this.name.toString().trim();
        if (styleName.endsWith(";"))
            styleName = styleName.substring(0, styleName.length() - 1).trim();
        style.setName(styleName);
        style.setQuickStyle(this.quickStyle);
        style.setHidden(this.hidden);
        style.setSemiHiddenFlag(this.semiHidden);
        style.setLocked(this.locked);
        // Without spriority, the style keeps the priority it was constructed with.
        if (this.priority != null)
            style.setPriority(this.priority);
        StyleEntry entry = new StyleEntry(style);
        entry.basedOnId = this.basedOnId;
        entry.nextStyleId = this.nextStyleId;
        entry.linkedStyleId = this.linkedStyleId;
        // The list id and list level go into the entry's tabStyleId and tabStyleOffset fields.
        entry.tabStyleId = this.listId;
        entry.tabStyleOffset = this.listLevel;
        // Keyed by the number alone, so a paragraph style and a character style with the same
        // number are passed with the same key.
        this.reader.addStyle(this.number, entry);
    }

    @Override
    public void setCharacterProperty(int id, Property value) {
        this.spanProps.setProperty(id, value);
    }

    @Override
    public void setParagraphProperty(int id, Property value) {
        this.paraProps.setProperty(id, value);
    }

    /**
     * Only the style group's own text is its name; text of groups nested in it is dropped. The
     * group of a character style is marked ignorable (\*), so that mark is not checked here.
     */
    @Override
    public void onText(CharSequence value, DecoderState state) {
        if (this.depth == 1)
            this.name.append(value);
    }

    @Override
    public void enterGroup() {
        // The depth test runs after super.enterGroup here and before super.exitGroup below. Both
        // therefore see the same value for a style's own group, and groups nested inside a style
        // neither start nor add one.
        super.enterGroup();
        if (this.depth == 1)
            startStyle();
    }

    @Override
    public void exitGroup() {
        if (this.depth == 1)
            addStyle();
        super.exitGroup();
    }

    @Override
    public void endGroup() {
        // Runs when the style sheet ends, after exitGroup has added each style group.
        this.reader.resolveStyleLinks();
    }
}
