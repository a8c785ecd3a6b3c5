/*
 * Turns RTF parser events into calls on the model's DocumentWriter, acting as the paragraph, tab,
 * control, span, table and border sink. It keeps current span, paragraph and section property
 * objects, writes each one out when its run, paragraph or section ends, and then carries on with a
 * copy. Fonts, styles and lists are registered first and looked up by RTF id later, and
 * resolveStyleLinks and resolveTableStyles must run after all styles and list overrides are in.
 * Text counters decide what gets emitted, a stack of TableBuilder levels tracks nested tables, and
 * saveState and restoreState must be called in pairs.
 */
package com.fenlerel.office.word.convert.rtf;

import com.fenlerel.office.word.convert.rtf.charprops.SpanSink;
import com.fenlerel.office.word.convert.rtf.control.ControlSink;
import com.fenlerel.office.word.convert.rtf.handlers.paragraph.ParagraphSink;
import com.fenlerel.office.word.convert.rtf.handlers.paragraph.TabSink;
import com.fenlerel.office.word.convert.rtf.handlers.borders.BorderListener;
import com.fenlerel.office.word.convert.rtf.tablecontrols.TableSink;
import com.fenlerel.office.word.documentModel.DocumentElements;
import com.fenlerel.office.word.documentModel.DocumentWriter;
import com.fenlerel.office.word.documentModel.properties.BookmarkProperties;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.CellProperties;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.ColumnElement;
import com.fenlerel.office.word.documentModel.properties.ColumnsProperty;
import com.fenlerel.office.word.documentModel.properties.DocumentProperties;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ListProperties;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SectionProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.StringProperty;
import com.fenlerel.office.word.documentModel.styles.ParagraphStyle;
import com.fenlerel.office.word.documentModel.styles.SpanStyle;
import com.fenlerel.office.word.documentModel.styles.TableStyle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class RtfDocumentConverter implements ParagraphSink, TabSink, ControlSink, SpanSink, TableSink, BorderListener
{
    /**
     * Keyed by the RTF font id and filled by addFont; getFontIndex, setFont and beginFont read it.
     */
    private HashMap<Long, FontInfo> fontsById;
    private HashMap<Long, StyleEntry> stylesById;
    private ArrayList<ColorProperty> colorTable;
    /**
     * The default font id. addFont compares each new font against it, so it must be set before the
     * font table is read.
     */
    private long currentFontId;
    private FontInfo currentFont;
    /**
     * Characters appended since the last flushSpan; a run is emitted only when this is above zero,
     * so property changes with no text between them produce no empty runs.
     */
    private int _textLength;
    /**
     * Characters in the current paragraph; zero means the paragraph has not started, which is the
     * only time balanceTableLevels may open or close tables.
     */
    private int paragraphTextLength;
    /**
     * Checked by endDocument so that a section with no text is not flushed a second time.
     */
    private int sectionTextLength;
    /**
     * Lets endDocument emit one paragraph even for a document with no text.
     */
    private int totalTextLength;
    private DocumentElements documentModel;
    private DocumentWriter documentWriter;
    private SpanProperties spanProperties;
    private ParagraphProperties paragraphProperties;
    /**
     * Border and table-border state; it is applied to every run, paragraph and row when they are
     * written.
     */
    private RtfBorderState runState;
    private Stack<SavedState> savedStates;
    /**
     * Its skipping flag (set by markInTable) and nestingLevel together give the table depth of the
     * current paragraph.
     */
    private ParserState parserState;
    private DocumentProperties documentProperties;
    private SectionProperties sectionProperties;
    /**
     * Held until applyIndentMode supplies the mode; beginParagraph does not clear it.
     */
    private Integer indentValue;
    /**
     * Columns of the current section, in order, added by setColumnNumber and emitted by
     * flushColumns.
     */
    private ArrayList<ColumnInfo> columns;
    private ColumnInfo currentColumn;
    /**
     * Page size and margins are kept here, as well as in sectionProperties, so
     * resetSectionDefaults can re-apply the last values set; the constructor's numbers are the
     * starting values.
     */
    private Long pageWidth;
    private Long pageHeight;
    private Long marginTop;
    private Long marginBottom;
    private Long marginLeft;
    private Long marginRight;
    private Long gutter;
    private HashMap<Long, ListEntry> listsById;
    /**
     * Keyed by override id; getListIndex and resolveTableStyles read this map, not listsById.
     */
    private HashMap<Long, ListEntry> listOverrides;
    private TabStops tabStops;
    /**
     * Open tables, innermost on top, each carrying its nesting level.
     */
    private Stack<TableBuilder> levelStack;
    /**
     * Collects table, row and cell properties while no table is open; pushLevel moves it onto the
     * stack and replaces it with a fresh builder.
     */
    TableBuilder rootLevel;
    /**
     * Open bookmarks by name, so endBookmark can close the matching one.
     */
    private HashMap<String, BookmarkProperties> bookmarks;

    public RtfDocumentConverter(final DocumentElements documentModel) {
        super();
        this.fontsById = new HashMap<Long, FontInfo>();
        this.stylesById = new HashMap<Long, StyleEntry>();
        this.currentFontId = 0L;
        this._textLength = 0;
        this.paragraphTextLength = 0;
        this.sectionTextLength = 0;
        this.totalTextLength = 0;
        this.savedStates = new Stack<SavedState>();
        this.columns = new ArrayList<ColumnInfo>();
        this.pageWidth = 12240L;
        this.pageHeight = 15840L;
        this.marginTop = 1800L;
        this.marginBottom = 1800L;
        this.marginLeft = 1440L;
        this.marginRight = 1440L;
        this.gutter = 0L;
        this.listsById = new HashMap<Long, ListEntry>();
        this.listOverrides = new HashMap<Long, ListEntry>();
        this.tabStops = new TabStops();
        this.rootLevel = new TableBuilder(1);
        this.bookmarks = new HashMap<String, BookmarkProperties>();
        this.documentModel = documentModel;
        this.documentWriter = documentModel.getMainSink();
        this.spanProperties = new SpanProperties();
        this.paragraphProperties = new ParagraphProperties();
        this.runState = new RtfBorderState();
        this.parserState = new ParserState();
        this.documentProperties = new DocumentProperties();
        this.sectionProperties = new SectionProperties();
        // setDocumentProperty later writes into this same object; there is no second hand-off to
        // the model.
        this.documentModel.setDocumentProperties(this.documentProperties);
        this.levelStack = new Stack<TableBuilder>();
    }
    
    /**
     * A null or zero value, or a null mode, leaves the paragraph unchanged. A negative value
     * stores type 2 with the magnitude; for example, value -360 gives type 2 and indent 360
     * whatever the mode. A positive value gives type 0 when mode is 1 and type 1 otherwise. The
     * results go to ids 205 and 206.
     */
    public static void applyFirstLineIndent(final Integer mode, final Integer value, final ParagraphProperties paragraphProperties) {
        if (value == null || mode == null || value == 0) {
            return;
        }
        IntProperty indentType;
        IntProperty indent;
        if (value < 0) {
            indentType = IntProperty.valueOf(2);
            indent = IntProperty.valueOf(-value);
        }
        else if (mode == 1) {
            indentType = IntProperty.valueOf(0);
            indent = IntProperty.valueOf(value);
        }
        else {
            indentType = IntProperty.valueOf(1);
            indent = IntProperty.valueOf(value);
        }
        paragraphProperties.setProperty(205, indentType);
        paragraphProperties.setProperty(206, indent);
    }
    
    /**
     * Leaves the section untouched when no column was defined; otherwise it writes one
     * ColumnElement per ColumnInfo in column order. A width that was never set goes out as -1.
     */
    private void flushColumns() {
        if (this.columns.size() == 0) {
            return;
        }
        final ArrayList<ColumnElement> list = new ArrayList<ColumnElement>();
        for (int i = 0; i < this.columns.size(); ++i) {
            final ColumnInfo columnInfo = this.columns.get(i);
            list.add(new ColumnElement(columnInfo._width, columnInfo.spacing));
        }
        this.sectionProperties.setProperty(317, new ColumnsProperty(list));
        this.sectionProperties.setProperty(318, BooleanProperty.falseValue);
    }
    
    /**
     * Does nothing outside a table. At the outermost level, paragraph text that was not closed by
     * a cell end is first ended as the row's last cell.
     */
    private void endRow2() {
        if (this.levelStack.isEmpty()) {
            return;
        }
        final TableBuilder tableBuilder = this.levelStack.peek();
        if (this.levelStack.size() == 1 && this.paragraphTextLength > 0) {
            tableBuilder.startCell();
            this.endCell();
        }
        // flushRow runs before rowProperties is read. Clearing the table borders afterwards keeps
        // them from carrying into the next row.
        tableBuilder.flushRow(this.runState);
        this.runState.clearAllTableBorders();
        this.documentWriter.setTableRowProperties(tableBuilder.rowProperties);
        this.documentWriter.endRow();
    }
    
    /**
     * The paragraph always ends first, which appends a newline; outside any table that is all that
     * happens.
     */
    private void endCell2() {
        this.endParagraph();
        if (this.levelStack.isEmpty()) {
            return;
        }
        // A fresh CellProperties is filled by the innermost table builder for each cell.
        final CellProperties cellProperties = new CellProperties();
        this.levelStack.peek().addCellProperties(cellProperties);
        this.documentWriter.setCellProperties(cellProperties);
        this.documentWriter.endCell();
    }
    
    private int getCellDepth() {
        // Reports nestingLevel only after markInTable has set the flag; otherwise the paragraph
        // counts as outside any table.
        return this.parserState.skipping ? this.parserState.nestingLevel : 0;
    }
    
    private int getLevelDepth() {
        return this.levelStack.isEmpty() ? 0 : this.levelStack.peek().nestingLevel;
    }
    
    // Opens or closes nested tables until the open levels match the current paragraph's nesting depth.
    private void balanceTableLevels() {
        // Runs only before the first character of a paragraph, so a whole paragraph lands at one
        // depth.
        if (this.paragraphTextLength != 0) {
            return;
        }
        final int depth = this.getCellDepth();
        int levelDepth = this.getLevelDepth();
        if (depth == levelDepth) {
            return;
        }
        // For example, depth 2 with no table open pushes twice; depth 0 with two tables open pops
        // twice. popLevel returning false ends the second loop when nothing is left.
        while (depth > levelDepth) {
            this.pushLevel();
            ++levelDepth;
        }
        while (depth < levelDepth && this.popLevel()) {
            --levelDepth;
        }
    }
    
    private TableBuilder currentLevel() {
        return this.levelStack.isEmpty() ? this.rootLevel : this.levelStack.peek();
    }
    
    /**
     * Puts every listed paragraph id back to its starting value; beginParagraph calls it on a new
     * ParagraphProperties.
     */
    public static void resetParagraphDefaults(final ParagraphProperties paragraphProperties) {
        paragraphProperties.setProperty(204, IntProperty.defaultValue);
        paragraphProperties.setProperty(203, IntProperty.defaultValue);
        paragraphProperties.setProperty(200, IntProperty.defaultValue);
        paragraphProperties.setProperty(201, IntProperty.defaultValue);
        paragraphProperties.setProperty(202, IntProperty.defaultValue);
        paragraphProperties.setProperty(205, IntProperty.valueOf(0));
        paragraphProperties.setProperty(206, IntProperty.valueOf(240));
        paragraphProperties.setProperty(208, IntProperty.valueOf(0));
        paragraphProperties.setProperty(212, ColorProperty.autoColor);
        paragraphProperties.setProperty(213, IntProperty.valueOf(1));
        paragraphProperties.setProperty(214, BorderProperty.singleBorder);
        paragraphProperties.setProperty(215, BorderProperty.singleBorder);
        paragraphProperties.setProperty(216, BorderProperty.singleBorder);
        paragraphProperties.setProperty(217, BorderProperty.singleBorder);
        paragraphProperties.setProperty(218, BorderProperty.singleBorder);
        paragraphProperties.setProperty(219, BorderProperty.singleBorder);
    }
    
    public void appendText(final CharSequence charSequence) {
        // Balancing tables before writing makes the text land inside the right table cell. The
        // length then goes into all four counters; for example, "abc" adds 3 to each one.
        this.balanceTableLevels();
        this.documentWriter.appendText(charSequence);
        final int length = charSequence.length();
        this._textLength += length;
        this.paragraphTextLength += length;
        this.sectionTextLength += length;
        this.totalTextLength += length;
    }
    
    public void endParagraph() {
        // The newline goes through appendText, so it counts as paragraph text and is written with
        // the current run before the run is flushed.
        this.appendText("\n");
        this.flushSpan();
        this.runState.applyParagraph(this.paragraphProperties);
        // The tab list is written only when at least one stop was added since the last
        // beginParagraph.
        if (!this.tabStops.isEmpty()) {
            this.paragraphProperties.setProperty(221, this.tabStops.getTabsProperty());
        }
        this.documentWriter.setParagraphProperties(this.paragraphProperties);
        this.documentWriter.endParagraph();
        // Later changes go to a copy, not to the object just passed to the writer, and the
        // paragraph's properties carry into the next paragraph until beginParagraph resets them.
        this.paragraphProperties = (ParagraphProperties)this.paragraphProperties.copy();
        this.paragraphTextLength = 0;
    }
    
    public void setDocumentProperty(final int id, final Property property) {
        this.documentProperties.setProperty(id, property);
    }
    
    /**
     * fontId is unboxed to compare it with currentFontId, so it must not be null.
     */
    public void addFont(final FontInfo font, final Long fontId) {
        font.fontIndex = this.documentModel.getDocument().addFontProperties(font.fontProperties);
        this.fontsById.put(fontId, font);
        if (fontId == this.currentFontId) {
            // Only the font whose id matches currentFontId becomes the model's default span font.
            final SpanProperties spanProperties = new SpanProperties();
            spanProperties.setProperty(SpanProperties.FONT_INDEX, IntProperty.valueOf(font.fontIndex));
            // with the size that the model's own defaults give (Styles.ensureDefaults), which a
            // list label takes
            spanProperties.setProperty(SpanProperties.FONT_SIZE, IntProperty.valueOf(22));
            this.documentModel.setDefaultSpanProperties(spanProperties);
        }
    }
    
    public void addStyle(final Long styleId, final StyleEntry styleEntry) {
        // The index the model returns is what resolveStyleLinks, the apply*Style methods and
        // getStyleIndex use in place of the RTF id.
        styleEntry.styleIndex = this.documentModel.addStyle(styleEntry.style);
        this.stylesById.put(styleId, styleEntry);
    }
    
    public void addList(final Long rtfListId, final ListProperties listProperties) {
        final int listId = this.documentModel.addList(listProperties);
        this.listsById.put(rtfListId, new ListEntry(listId, listProperties));
    }
    
    public void setCurrentFontId(final long currentFontId) {
        this.currentFontId = currentFontId;
    }
    
    protected void pushLevel() {
        // The builder that collected properties while no table was open becomes the new innermost
        // table, one level deeper than the current top; a fresh rootLevel then takes its place.
        final TableBuilder rootLevel = this.rootLevel;
        rootLevel.setNestingLevel(this.getLevelDepth() + 1);
        this.rootLevel = new TableBuilder(1);
        this.levelStack.push(rootLevel);
        this.documentWriter.startTable(null);
    }
    
    @Override
    public void endCell() {
        this.endCell2();
    }
    
    public void flushSpan() {
        // After the run is written, spanProperties is replaced by a copy so the emitted run is not
        // changed by later edits.
        if (this._textLength > 0) {
            this.runState.applySpan(this.spanProperties);
            this.documentWriter.setSpanProperties(this.spanProperties);
            this.documentWriter.endRun();
            this._textLength = 0;
            this.spanProperties = (SpanProperties)this.spanProperties.copy();
        }
    }
    
    public void endSection() {
        this.endParagraph();
        this.flushSection();
    }
    
    protected void flushSection() {
        // Columns are written before the section properties are handed to the writer.
        this.flushColumns();
        // Cleared so the next section starts counting columns from 1 again, as setColumnNumber
        // requires.
        this.columns.clear();
        this.documentWriter.setSectionProperties(this.sectionProperties);
        this.documentWriter.endSection();
        // The copy carries page and margin settings into the next section.
        this.sectionProperties = (SectionProperties)this.sectionProperties.copy();
        this.sectionTextLength = 0;
    }
    
    public void endDocument() {
        // The paragraph is closed if it has text, or if the whole document had none, so an empty
        // document still gets one paragraph. In that case the appended newline makes
        // sectionTextLength 1, so the section is flushed too.
        this.flushSpan();
        if (this.paragraphTextLength > 0 || this.totalTextLength == 0) {
            this.endParagraph();
        }
        // Closes every open table, innermost first.
        while (this.popLevel()) {}
        if (this.sectionTextLength > 0) {
            this.flushSection();
        }
    }
    
    public void beginFont() {
        this.flushSpan();
        // Starts from empty span properties and picks up the font set as the default by
        // setCurrentFontId, or null if that id was never added.
        this.spanProperties = new SpanProperties();
        this.currentFont = this.fontsById.get(this.currentFontId);
    }
    
    public void beginParagraph() {
        // Paragraph properties, tab stops, border state and table-depth state start fresh for each
        // paragraph; indentValue is kept.
        resetParagraphDefaults(this.paragraphProperties = new ParagraphProperties());
        this.tabStops.reset();
        this.runState.reset();
        this.parserState.reset();
    }
    
    public FontInfo getCurrentFont() {
        return this.currentFont;
    }
    
    /**
     * Must run after every addStyle, since links are stored as RTF ids and turned into model
     * indices here. Based-on links apply to any style, linked styles only to SpanStyle, and next
     * styles only to ParagraphStyle; ids that were not found are skipped.
     */
    public void resolveStyleLinks() {
        for (final StyleEntry styleEntry : this.stylesById.values()) {
            if (styleEntry.basedOnId != null) {
                final StyleEntry styleEntry2 = this.stylesById.get(styleEntry.basedOnId);
                if (styleEntry2 != null) {
                    styleEntry.style.setBaseId(styleEntry2.styleIndex);
                }
            }
            if (styleEntry.linkedStyleId != null && styleEntry.style instanceof SpanStyle) {
                final StyleEntry styleEntry3 = this.stylesById.get(styleEntry.linkedStyleId);
                if (styleEntry3 != null) {
                    ((SpanStyle)styleEntry.style).setLinkStyleId(styleEntry3.styleIndex);
                }
            }
            if (styleEntry.nextStyleId == null || !(styleEntry.style instanceof ParagraphStyle)) {
                continue;
            }
            final StyleEntry styleEntry4 = this.stylesById.get(styleEntry.nextStyleId);
            if (styleEntry4 == null) {
                continue;
            }
            ((ParagraphStyle)styleEntry.style).setNextStyleId(styleEntry4.styleIndex);
        }
    }
    
    /**
     * tabStyleId is looked up as a list override id, so this must run after addListOverride calls.
     * Styles that are neither paragraph nor table styles are skipped, and an override that is not
     * found sets nothing under id 209.
     */
    public void resolveTableStyles() {
        for (final StyleEntry styleEntry : this.stylesById.values()) {
            if (styleEntry.tabStyleId == null) {
                continue;
            }
            ParagraphProperties paragraphProperties;
            if (styleEntry.style instanceof ParagraphStyle) {
                paragraphProperties = (ParagraphProperties)((ParagraphStyle)styleEntry.style).getParagraphProperties();
            }
            else {
                if (!(styleEntry.style instanceof TableStyle)) {
                    continue;
                }
                paragraphProperties = (ParagraphProperties)((TableStyle)styleEntry.style).getWholeTableFormat().getParagraphProps();
            }
            final int listIndex = this.getListIndex(styleEntry.tabStyleId);
            if (listIndex != -1) {
                paragraphProperties.setProperty(209, IntProperty.valueOf(listIndex));
            }
            if (styleEntry.tabStyleOffset == null) {
                continue;
            }
            paragraphProperties.setProperty(210, IntProperty.valueOf(styleEntry.tabStyleOffset));
        }
    }
    
    /**
     * Starts a new SectionProperties from the stored page values, so values given to the setters
     * below carry into every later section; each Long is narrowed with intValue.
     */
    public void resetSectionDefaults() {
        this.sectionProperties = new SectionProperties();
        if (this.pageWidth != null) {
            this.sectionProperties.setProperty(303, IntProperty.valueOf(this.pageWidth.intValue()));
        }
        if (this.pageHeight != null) {
            this.sectionProperties.setProperty(302, IntProperty.valueOf(this.pageHeight.intValue()));
        }
        if (this.marginTop != null) {
            this.sectionProperties.setProperty(306, IntProperty.valueOf(this.marginTop.intValue()));
        }
        if (this.marginBottom != null) {
            this.sectionProperties.setProperty(307, IntProperty.valueOf(this.marginBottom.intValue()));
        }
        if (this.marginLeft != null) {
            this.sectionProperties.setProperty(304, IntProperty.valueOf(this.marginLeft.intValue()));
        }
        if (this.marginRight != null) {
            this.sectionProperties.setProperty(305, IntProperty.valueOf(this.marginRight.intValue()));
        }
        if (this.gutter != null) {
            this.sectionProperties.setProperty(308, IntProperty.valueOf(this.gutter.intValue()));
        }
    }
    
    public boolean hasLists() {
        return this.listsById.size() > 0 || this.listOverrides.size() > 0;
    }
    
    @Override
    public void startRowDefinition() {
        // Every open table's row settings are not reset, only the innermost one's; rootLevel is
        // reset as well so a table that is not yet open starts its row clean.
        this.runState.clearAllTableBorders();
        if (!this.levelStack.isEmpty()) {
            this.levelStack.peek().resetRow();
        }
        this.rootLevel.resetRow();
    }
    
    @Override
    public void endNestedRow() {
        this.endRow2();
    }
    
    @Override
    public void endNestedCell() {
        this.endCell2();
    }
    
    @Override
    public void markInTable() {
        // From now on getCellDepth reports nestingLevel, so the next paragraph start can open
        // tables.
        this.parserState.skipping = true;
    }
    
    /**
     * Returns false when no table is open, which ends the loops in balanceTableLevels and
     * endDocument.
     */
    protected boolean popLevel() {
        if (this.levelStack.empty()) {
            return false;
        }
        final TableBuilder tableBuilder = this.levelStack.pop();
        this.documentWriter.setTableProperties(tableBuilder.tableProperties);
        this.documentWriter.endTable();
        return true;
    }
    
    public void saveState() {
        // Pending text is written with the properties from before the group. The originals are
        // pushed and work continues on copies, so changes made inside the group vanish at
        // restoreState.
        this.flushSpan();
        this.savedStates.push(new SavedState(this.spanProperties, this.paragraphProperties, this.runState, this.tabStops));
        this.spanProperties = (SpanProperties)this.spanProperties.copy();
        this.paragraphProperties = (ParagraphProperties)this.paragraphProperties.copy();
        this.runState = (RtfBorderState)this.runState.clone();
        this.tabStops = (TabStops)this.tabStops.clone();
    }
    
    /**
     * Flushes text written inside the group with the group's properties, then reinstates the
     * objects saved by the matching saveState. Calling it without one throws EmptyStackException.
     */
    public void restoreState() {
        this.flushSpan();
        final SavedState savedState = this.savedStates.pop();
        this.spanProperties = (SpanProperties)savedState.spanProperties;
        this.paragraphProperties = (ParagraphProperties)savedState.paragraphProperties;
        this.runState = savedState.runState;
        this.tabStops = savedState.tabStops;
    }
    
    public void addListOverride(final Long overrideId, final ListProperties listProperties) {
        final int listId = this.documentModel.addList(listProperties);
        this.listOverrides.put(overrideId, new ListEntry(listId, listProperties));
    }
    
    @Override
    public void setCharacterProperty(final int id, final Property property) {
        // Flushing first makes the change apply only to text after it.
        this.flushSpan();
        this.spanProperties.setProperty(id, property);
    }
    
    @Override
    public void setBorderWidth(final int width) {
        this.runState.setBorderWidth(width);
    }
    
    @Override
    public void setParagraphProperty(final int id, final Property property) {
        // No flush is needed: paragraph properties are written at endParagraph, so the change
        // covers the whole current paragraph.
        this.paragraphProperties.setProperty(id, property);
    }
    
    @Override
    public void setBorderColor(final ColorProperty colorProperty) {
        this.runState.setBorderColor(colorProperty);
    }
    
    public void applyIndentMode(final Integer mode) {
        // Uses the value stored by an earlier setIndentValue, so that call must come first.
        applyFirstLineIndent(mode, this.indentValue, this.paragraphProperties);
    }
    
    @Override
    public void applyProperty(final int id, final Property property) {
        this.sectionProperties.setProperty(id, property);
    }
    
    public void setIndentValue(final Integer indentValue) {
        this.indentValue = indentValue;
    }
    
    @Override
    public void setCellProperty(final int id, final Property property) {
        // Goes to the innermost open table, or to rootLevel when none is open.
        this.currentLevel().setCellProperty(id, property);
    }
    
    @Override
    public void setTableProperty(final int id, final Property property) {
        this.currentLevel().setTableProperty(id, property);
    }
    
    @Override
    public void setRowProperty(final int id, final Property property) {
        this.currentLevel().setRowProperty(id, property);
    }
    
    public void insertTab(final String tab) {
        this.balanceTableLevels();
        // The tab is written as its own run on a copy of the span properties with
        // SPECIAL_CHARACTER set, so the current span properties stay unchanged.
        this.flushSpan();
        final SpanProperties spanProperties = (SpanProperties)this.spanProperties.copy();
        spanProperties.setProperty(SpanProperties.SPECIAL_CHARACTER, BooleanProperty.trueValue);
        this.runState.applySpan(spanProperties);
        this.documentWriter.setSpanProperties(spanProperties);
        this.documentWriter.appendText(tab);
        this.documentWriter.endRun();
        // It counts as one character whatever its length, and _textLength is left alone, so no
        // empty run follows.
        ++this.paragraphTextLength;
        ++this.sectionTextLength;
        ++this.totalTextLength;
    }
    
    public void endBookmark(final String name) {
        // Unknown names are ignored, and removing the entry means a second end for the same name
        // does nothing.
        final BookmarkProperties bookmarkProperties = this.bookmarks.remove(name);
        if (bookmarkProperties != null) {
            this.documentWriter.endBookmark(bookmarkProperties);
        }
    }
    
    public int getFontIndex(final Long fontId) {
        final FontInfo fontInfo = this.fontsById.get(fontId);
        // Returns -1 for an id that no addFont call registered.
        return (fontInfo != null) ? fontInfo.fontIndex : -1;
    }
    
    public void startBookmark(final String name) {
        final BookmarkProperties bookmarkProperties = new BookmarkProperties();
        bookmarkProperties.setProperty(400, new StringProperty(name));
        // Names that start with an underscore are marked under id 401.
        if (name.startsWith("_")) {
            bookmarkProperties.setProperty(401, BooleanProperty.trueValue);
        }
        this.documentWriter.startBookmark(bookmarkProperties);
        // Starting a name that is already open replaces its entry, so only the newer one can be
        // ended.
        this.bookmarks.put(name, bookmarkProperties);
    }
    
    public int getStyleIndex(final Long styleId) {
        final StyleEntry styleEntry = this.stylesById.get(styleId);
        return (styleEntry != null) ? styleEntry.styleIndex : -1;
    }
    
    public void setFont(final Long fontId) {
        this.flushSpan();
        // An unknown id sets currentFont to null and leaves FONT_INDEX as it was.
        if ((this.currentFont = this.fontsById.get(fontId)) != null) {
            this.spanProperties.setProperty(SpanProperties.FONT_INDEX, IntProperty.valueOf(this.currentFont.fontIndex));
        }
    }
    
    public void setPageWidth(final Long pageWidth) {
        // Stored for resetSectionDefaults and also applied to the current section; the other page
        // and margin setters work the same way.
        this.pageWidth = pageWidth;
        if (pageWidth != null) {
            this.sectionProperties.setProperty(303, IntProperty.valueOf(pageWidth.intValue()));
        }
    }
    
    public void setPageHeight(final Long pageHeight) {
        this.pageHeight = pageHeight;
        if (pageHeight != null) {
            this.sectionProperties.setProperty(302, IntProperty.valueOf(pageHeight.intValue()));
        }
    }
    
    public void setMarginTop(final Long marginTop) {
        this.marginTop = marginTop;
        if (marginTop != null) {
            this.sectionProperties.setProperty(306, IntProperty.valueOf(marginTop.intValue()));
        }
    }
    
    @Override
    public void setColumnSpacing(final int spacing) {
        // Ignored until setColumnNumber has created a column.
        if (this.currentColumn != null) {
            this.currentColumn.spacing = spacing;
        }
    }
    
    public void setMarginBottom(final Long marginBottom) {
        this.marginBottom = marginBottom;
        if (marginBottom != null) {
            this.sectionProperties.setProperty(307, IntProperty.valueOf(marginBottom.intValue()));
        }
    }
    
    public void setColorTable(final ArrayList<ColorProperty> colorTable) {
        this.colorTable = colorTable;
    }
    
    @Override
    public void startBorder(final int type) {
        this.runState.startBorder(type);
    }
    
    @Override
    public void setBorderStyle(final Integer style) {
        this.runState.setBorderStyle(style);
    }
    
    public ColorProperty getColor(final int index) {
        // Returns null when no table was set or the index is out of range.
        return (this.colorTable != null && index >= 0 && index < this.colorTable.size()) ? this.colorTable.get(index) : null;
    }
    
    @Override
    public void setNestingLevel(final int level) {
        // Zero or negative levels are ignored and the previous level is kept.
        if (level > 0) {
            this.parserState.nestingLevel = level;
        }
    }
    
    @Override
    public void setRowAlignment(final int alignment) {
        this.currentLevel().setTableAlignment(alignment);
    }
    
    @Override
    public void setRowHeight(final int height) {
        this.currentLevel().setRowHeight(height);
    }
    
    @Override
    public void setCellWidth(final int width) {
        this.currentLevel().setCellWidthValue(width);
    }
    
    @Override
    public void setCellWidthType(final int type) {
        this.currentLevel().setCellWidthType(type);
    }
    
    @Override
    public void setCellBoundary(final int columnEnd) {
        // The column end and the current border state go to the level that is collecting cells.
        this.currentLevel().finishCell(columnEnd, this.runState);
    }
    
    @Override
    public void setRowWidth(final int width) {
        this.currentLevel().setTableWidthValue(width);
    }
    
    @Override
    public void setRowWidthType(final int type) {
        this.currentLevel().setTableWidthType(type);
    }
    
    @Override
    public void setTableIndent(final int indent) {
        this.currentLevel().setTableIndentValue(indent);
    }
    
    @Override
    public void setTableIndentType(final int type) {
        this.currentLevel().setTableIndentType(type);
    }
    
    @Override
    public void setRowAutofit(final int autofit) {
        this.currentLevel().setAutoFit(autofit);
    }
    
    @Override
    public void setColumnNumber(final int number) {
        // Only the next number in sequence adds a column. For example, with two columns stored, 3
        // adds one, while 2 or 5 is ignored and currentColumn stays as it was.
        if (number == this.columns.size() + 1) {
            final ColumnInfo currentColumn = new ColumnInfo();
            this.currentColumn = currentColumn;
            this.columns.add(currentColumn);
        }
    }
    
    @Override
    public void setTabAlignment(final int alignment) {
        this.tabStops.setTabAlignment(alignment);
    }
    
    @Override
    public void addTabPosition(final int position) {
        this.tabStops.addTabPosition(position);
    }
    
    @Override
    public void setTabLeader(final int leader) {
        this.tabStops.setTabLeader(leader);
    }
    
    public void setMarginLeft(final Long marginLeft) {
        this.marginLeft = marginLeft;
        if (marginLeft != null) {
            this.sectionProperties.setProperty(304, IntProperty.valueOf(marginLeft.intValue()));
        }
    }
    
    public void setMarginRight(final Long marginRight) {
        this.marginRight = marginRight;
        if (marginRight != null) {
            this.sectionProperties.setProperty(305, IntProperty.valueOf(marginRight.intValue()));
        }
    }
    
    @Override
    public void setColumnWidth(final int width) {
        // Ignored until setColumnNumber has created a column.
        if (this.currentColumn != null) {
            this.currentColumn._width = width;
        }
    }
    
    @Override
    public void endRow() {
        this.endRow2();
    }
    
    public void setGutter(final Long gutter) {
        this.gutter = gutter;
        if (gutter != null) {
            this.sectionProperties.setProperty(308, IntProperty.valueOf(gutter.intValue()));
        }
    }
    
    public void applyCharacterStyle(final Long styleId) {
        final StyleEntry styleEntry = this.stylesById.get(styleId);
        if (styleEntry != null && styleEntry.style instanceof SpanStyle) {
            // Only entries holding a SpanStyle are applied; other or unknown ids change nothing.
            this.spanProperties.setProperty(0, IntProperty.valueOf(styleEntry.styleIndex));
        }
    }
    
    public void applyParagraphStyle(final Long styleId) {
        final StyleEntry styleEntry = this.stylesById.get(styleId);
        if (styleEntry != null && styleEntry.style instanceof ParagraphStyle) {
            // Only entries holding a ParagraphStyle are applied.
            this.paragraphProperties.setProperty(0, IntProperty.valueOf(styleEntry.styleIndex));
        }
    }
    
    public ListEntry getList(final Long rtfListId) {
        return this.listsById.get(rtfListId);
    }
    
    public int getListIndex(final Long overrideId) {
        final ListEntry listEntry = this.listOverrides.get(overrideId);
        // Returns -1 for an id that no addListOverride call registered.
        return (listEntry != null) ? listEntry._listId : -1;
    }
    
    public void applyTableStyle(final Long styleId) {
        final StyleEntry styleEntry = this.stylesById.get(styleId);
        if (styleEntry != null && styleEntry.style instanceof TableStyle) {
            // Only TableStyle entries set the table type on the current level.
            this.currentLevel().setTableType(styleEntry.styleIndex);
        }
    }
    
    /**
     * Holds the property objects that were in use before a group, to be reinstated by
     * restoreState.
     */
    static class SavedState
    {
        public ElementProperties spanProperties;
        public ElementProperties paragraphProperties;
        public RtfBorderState runState;
        public TabStops tabStops;
        
        public SavedState(final ElementProperties spanProperties, final ElementProperties paragraphProperties, final RtfBorderState runState, final TabStops tabStops) {
            super();
            this.spanProperties = spanProperties;
            this.paragraphProperties = paragraphProperties;
            this.runState = runState;
            this.tabStops = tabStops;
        }
    }
    
    static class ColumnInfo
    {
        public int _width;
        public int spacing;
        
        /**
         * A width of -1 marks a column whose width was never set.
         */
        public ColumnInfo() {
            super();
            this._width = -1;
            this.spacing = 0;
        }
    }
}
