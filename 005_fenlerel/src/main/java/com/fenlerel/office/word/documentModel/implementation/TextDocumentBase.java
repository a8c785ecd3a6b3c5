/*
 * Builds a TextDocument's content from a stream of writer calls, keeping pending properties until
 * the call that closes their element consumes them. Each closing call keys a PropertiesHolder in
 * the matching elements tree, either at the last appended character or at the current position.
 * Fields, comments and bookmarks open and close ranges at the current position. Tables use a stack
 * of TableLoader objects, one per nesting level, which write into the tables tree and compute
 * per-cell flags from row and column when a table ends. Listeners are notified in steps as the
 * text grows and when writing is closed, and changed paragraph ranges are reported at section and
 * outermost table ends.
 */
package com.fenlerel.office.word.documentModel.implementation;

import android.util.Log;
import android.util.SparseArray;

import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.documentModel.DocumentWriter;
import com.fenlerel.office.word.documentModel.properties.CNFStyleProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.EmptyProperties;
import com.fenlerel.office.word.documentModel.properties.FieldProperties;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;
import com.fenlerel.office.word.documentModel.properties.SingleElementProperties;
import com.fenlerel.office.word.documentModel.properties.TableProperties;
import com.fenlerel.office.word.documentModel.properties.TableStylePropertyResolver;
import com.fenlerel.office.word.documentModel.properties.elementsTree.IElementsTree;
import com.fenlerel.office.word.documentModel.styles.DefaultStyles;
import com.fenlerel.office.word.documentModel.styles.Style;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Writes an imported text into a TextDocument: text is appended, and the span, paragraph,
 * section, table, field, comment and bookmark marks are keyed at the position reached. Run,
 * paragraph, row and cell properties are set before the mark that closes them.
 */
public class TextDocumentBase implements DocumentWriter {


    /**
     * Collects one table's marks while it is written. startTable opens the level, the setters hold
     * pending table, row and cell properties, endCell and startRow key cell and row marks at the
     * writer's current position, and endTable computes per-cell flags and keys the table mark. The
     * writer is held through a WeakReference and dereferenced without a check, so it must stay
     * reachable while the loader is in use.
     */
    static class TableLoader {
        private final WeakReference<TextDocumentBase> owner;
        /**
         * Writer position when the table opened; it is -1 until startTable runs. endTable uses it
         * as the start of the range reported as changed.
         */
        private int startPosition = -1;
        private ElementProperties tableProperties;
        private ElementProperties rowProperties;
        private ElementProperties cellProperties;
        /**
         * Nesting level of this table, set by enterTableLevel and written as _tableLevel into
         * every new holder this loader creates.
         */
        private int level = 0;
        /**
         * Cells collected per row. Each row end appends a fresh empty list, so the last list is
         * the row still being filled.
         */
        ArrayList<ArrayList<HashMapElementProperties>> rows;
        private static String TAG = "tableLoader";

        public TableLoader(TextDocumentBase owner) {
            this.owner = new WeakReference<TextDocumentBase>(owner);
            tableProperties = null;
            rowProperties = null;
            cellProperties = null;
        }

        public void startTable() {
            // Must be set before enterTableLevel, which reads startPosition to find or create the
            // holder at the table's start.
            startPosition = owner.get().currentPosition;
            enterTableLevel();
            rows = new ArrayList();
            // The first row's list; cells are always added to the last list.
            rows.add(new ArrayList<HashMapElementProperties>());
            if (DebugFlags.LOGGING_ENABLED)
                Log.v(TAG, "startTable " + owner.get().tableDepth());
        }

        public void setTableProps(ElementProperties props) {
            tableProperties = props;
        }

        public void setRowProps(ElementProperties props) {
            rowProperties = props;
        }

        public void setCellProps(ElementProperties props) {
            cellProperties = props;
        }

        /**
         * Order matters: flags are put into the collected cell properties before storeTable keys
         * the table mark at the current position.
         */
        public void endTable() {
            if (tableProperties == null) {
                tableProperties = EmptyProperties.empty;
            }

            applyBorderStyles();

            storeTable();

            if (DebugFlags.LOGGING_ENABLED)
                Log.v(TAG, "endTable " + owner.get().tableDepth());

            // The writer calls this before popping the loader, so a depth of 1 means an outermost
            // table; only then is the whole table, from startPosition to the current position,
            // reported as changed paragraphs.
            if (owner.get().tableDepth() == 1) {
                TextDocumentBase o = owner.get();
                o._textDoc.notifyParagraphsChanged(this.startPosition,
                        owner.get().currentPosition - this.startPosition);
            }
        }

        // Computes the conditional formatting flags of every cell from its row and column position
        private void applyBorderStyles() {
            // Border width comes from property 1019 of the table, or else from the default table
            // properties.
            IntProperty intProperty = (IntProperty) tableProperties.getPropertyIfSet(1019);
            int borderWidth;
            int tableSpacing = 0;
            int tablePadding = 0;
            Style tableStyle = null;
            if (intProperty != null) {
                borderWidth = intProperty.getValue();
            } else {
                intProperty = (IntProperty) TableProperties.defaultTableProperties.getPropertyIfSet(1019);
                borderWidth = intProperty.getValue();
            }
            IntProperty tableSpacingProperty = (IntProperty) tableProperties.getPropertyIfSet(1020);
            IntProperty tablePaddingProperty = (IntProperty) tableProperties.getPropertyIfSet(1021);
            // The table style is looked up through style id property 0 only when spacing or
            // padding is missing. Otherwise, or when no style id is set, it stays null, and null
            // is what the resolver then receives.
            if (tableSpacingProperty == null || tablePaddingProperty == null) {
                IntProperty tableStyleProperty = (IntProperty) tableProperties.getPropertyIfSet(0);
                if (tableStyleProperty != null) {
                    tableStyle = owner.get()._textDoc.getDocument().getStyles().getStyle(tableStyleProperty.getValue());
                }
            }
            if (tableSpacingProperty != null) {
                tableSpacing = tableSpacingProperty.getValue();
            } else {
                tableSpacing = TableStylePropertyResolver.getDefaultLeftMargin(tableStyle);
            }
            if (tablePaddingProperty != null) {
                tablePadding = tablePaddingProperty.getValue();
            } else {
                tablePadding = TableStylePropertyResolver.getDefaultRightMargin(tableStyle);
            }
            // The trailing list added by the last row end holds no cells, so it is not counted.
            // Example: two rows closed by endRow give lists of sizes 2, 2 and 0, so rowsCount is 2
            // and isLastRow is true for i = 1.
            int rowsCount = rows.size() - 1;
            for (int i = 0; i < rowsCount; i++) {
                ArrayList<HashMapElementProperties> row = rows.get(i);
                int cellsCount = row.size();
                for (int j = 0; j < cellsCount; j++) {
                    boolean isLastRow = (i == rowsCount - 1);
                    // The row-based flag depends on the row index, on whether this is the last
                    // row, on the spacing and on the border width. The column-based flag below
                    // uses the cell index, the last-cell test and the padding in the same way.
                    int horizontalBorderFlag = TableStylePropertyResolver.computeVerticalBorder(i, isLastRow, tableSpacing, borderWidth);

                    boolean isLastCell = (j == cellsCount - 1);
                    int verticalBorderFlag = TableStylePropertyResolver.computeHorizontalBorder(j, isLastCell, tablePadding, borderWidth);

                    HashMapElementProperties cellProperties = row.get(j);

                    // Both flags are OR'ed into one value and stored, interned, as property 518 of
                    // the cell, replacing any earlier value.
                    int cnfStyle = horizontalBorderFlag | verticalBorderFlag;
                    cellProperties.putProperty(518, CNFStyleProperty.intern(cnfStyle));
                }
            }
        }

        /**
         * Called when a row ends: it opens the list for the next row, keys the finished row's mark
         * at the current position, then clears the row properties so the next row starts without
         * any.
         */
        public void startRow() {
            rows.add(new ArrayList<HashMapElementProperties>());
            storeRow();
            rowProperties = null;
        }

        public void endCell() {
            // Only HashMapElementProperties cells are collected for flags. A null or other cell is
            // still keyed as a mark but gets no property 518.
            assert (this.cellProperties instanceof HashMapElementProperties);
            if (this.cellProperties instanceof HashMapElementProperties) {
                rows.get(rows.size() - 1).add((HashMapElementProperties) this.cellProperties);
            }
            storeCell();
            // Cleared so the next cell has no properties unless setCellProps is called again.
            cellProperties = null;
        }

        private void storeCell() {
            IElementsTree<TablePropertiesHolder> tree = owner.get()._textDoc.getTablesTree();

            int start = owner.get().currentPosition;
            // startOf returns the position itself when a holder already begins there. That holder
            // is then reused and only its cell part is replaced; otherwise a new holder at this
            // loader's level is made.
            int runStart = tree.startOf(start);
            int typeLevel = level;

            TablePropertiesHolder holder;
            if (start == runStart) {
                holder = tree.get(start);
            } else {
                holder = new TablePropertiesHolder();
                holder._tableLevel = typeLevel;
            }
            if (cellProperties == null) {
                cellProperties = EmptyProperties.empty;
            }
            holder._cellPropertiesHolder = new PropertiesHolder(cellProperties, 0);
            tree.insert(holder, start);
        }

        private void storeRow() {
            IElementsTree<TablePropertiesHolder> tree = owner.get()._textDoc.getTablesTree();

            int start = owner.get().currentPosition;
            int runStart = tree.startOf(start);
            int typeLevel = level;

            boolean newEntry = true;
            TablePropertiesHolder holder;
            // A holder already at this position, such as the one just written by a cell end at the
            // same spot, keeps its cell properties. Only a new holder gets the pending cell
            // properties or EmptyProperties.
            if (start == runStart) {
                holder = tree.get(start);
                newEntry = false;
            } else {
                holder = new TablePropertiesHolder();
                holder._tableLevel = typeLevel;
            }
            if (newEntry) {
                if (cellProperties == null) {
                    cellProperties = EmptyProperties.empty;
                }
                holder._cellPropertiesHolder = new PropertiesHolder(cellProperties, 0);
            }
            if (rowProperties == null) {
                rowProperties = EmptyProperties.empty;
            }
            holder._rowPropertiesHolder = new PropertiesHolder(rowProperties, 0);
            tree.insert(holder, start);
        }

        private void storeTable() {
            boolean newEntry;
            IElementsTree<TablePropertiesHolder> tree = owner.get()._textDoc.getTablesTree();

            int start = owner.get().currentPosition;
            int runStart = tree.startOf(start);
            int typeLevel = level;

            TablePropertiesHolder holder;
            if (start == runStart) {
                holder = tree.get(start);
                newEntry = false;
            } else {
                holder = new TablePropertiesHolder();
                holder._tableLevel = typeLevel;
                newEntry = true;
            }
            if (newEntry) {
                if (cellProperties == null) {
                    cellProperties = EmptyProperties.empty;
                }
                holder._cellPropertiesHolder = new PropertiesHolder(cellProperties, 0);
            }
            // Row properties are added only when the holder has none, so a row mark already keyed
            // here by storeRow is kept.
            if (holder._rowPropertiesHolder == null) {
                if (rowProperties == null) {
                    rowProperties = EmptyProperties.empty;
                }
                holder._rowPropertiesHolder = new PropertiesHolder(rowProperties, 0);
            }
            if (tableProperties == null) {
                tableProperties = EmptyProperties.empty;
            }
            holder._tablePropertiesHolder = new PropertiesHolder(tableProperties, 0);
            tree.insert(holder, start);
        }

        /**
         * Finds the level for a table opening at startPosition. Without a holder there, a new one
         * is inserted with the table level at that position plus one; an existing holder gets its
         * own _tableLevel plus one. Example: a table in body text where getTableLevel gives 0 gets
         * level 1, and a table opened inside one of its cells gets 2.
         */
        private void enterTableLevel() {
            IElementsTree<TablePropertiesHolder> tree = owner.get()._textDoc.getTablesTree();
            TablePropertiesHolder tph;
            int start = startPosition;
            int runStart = tree.startOf(start);
            if (start != runStart) {
                tph = new TablePropertiesHolder();
                tph._beginElementLevel = owner.get()._textDoc.getTableLevel(start) + 1;
                tree.insert(tph, start);
            } else {
                tph = tree.get(start);
                tph._beginElementLevel = tph._tableLevel + 1;
            }
            level = tph._beginElementLevel;
        }

    }

    /**
     * An open field: its properties and the position where its range began, kept so endField can
     * close the matching range and detect an empty field.
     */
    static class FieldEntry {
        public ElementProperties _props;
        public int _startPosition;

        public FieldEntry(ElementProperties props, int startPosition) {
            _props = props;
            _startPosition = startPosition;
        }
    }

    private final TextDocument _textDoc;

    /**
     * Pending properties are consumed and cleared by the next endRun, endParagraph or endSection.
     */
    private ElementProperties pendingRunProperties;
    private ElementProperties pendingParagraphProperties;
    private ElementProperties pendingSectionProperties;
    /**
     * Length of the document text after the last append; every mark is keyed at this position or
     * at the character before it.
     */
    private int currentPosition;

    /**
     * Position right after the last run mark; text appended past it belongs to the open run.
     */
    private int runEnd = 0;
    /**
     * Position after the last paragraph closed outside a table; the plain text split counts from
     * here.
     */
    private int lastParagraphEnd = 0;
    private boolean plainTextMode = false;
    private final ArrayList<TableLoader> tableStack = new ArrayList<TableLoader>();
    private final ArrayList<FieldEntry> fieldStack = new ArrayList<FieldEntry>();
    /**
     * Open comments keyed by the id given to beginCommentRange; endCommentRange looks them up by
     * the same id.
     */
    private final SparseArray<ElementProperties> openComments = new SparseArray<ElementProperties>();

    /**
     * Position of the last cell end, which startTableInternal compares with the current position.
     */
    private int rowMarkPosition = 0;
    /**
     * paragraphClosed and lastChar let startTableInternal close an open paragraph before a table,
     * ending it with a newline only when needed.
     */
    private boolean paragraphClosed = true;
    private char lastChar = '\n';
    /**
     * Start positions of the current and previous sections, used for the ranges reported as
     * changed in endSection.
     */
    private int sectionStart = 0;
    private int previousSectionStart = 0;

    /**
     * maybeTrimDocument notifies listeners once the position passes this checkpoint by more than
     * half of it, then moves the checkpoint to the current position.
     */
    private int trimCheckpoint = 2000;

    TextDocumentBase(TextDocument textDoc) {
        _textDoc = textDoc;
        // Writing starts after any text the document already holds, so all three positions begin
        // at its length.
        currentPosition = runEnd = lastParagraphEnd = textDoc._text.getLength();
    }

    @Override
    public void setBatchMode(boolean plainText) {
        this.plainTextMode = plainText;
    }

    @Override
    public void appendText(CharSequence text) {
        if (text.length() != 0) {
            paragraphClosed = false;
            _textDoc._text.appendText(text);
            lastChar = text.charAt(text.length() - 1);
            currentPosition = _textDoc._text.getLength();
            // Very long plain text paragraphs are split into separate "Plain Text" paragraphs
            if (plainTextMode && (currentPosition - lastParagraphEnd) > 15000) {
                _textDoc._text.appendText("\n");
                lastChar = '\n';
                currentPosition = _textDoc._text.getLength();
                endRun();
                ParagraphProperties pp = new ParagraphProperties();
                pp.putProperty(0, IntProperty.create(
                        DefaultStyles.getOrCreateStyleId("Plain Text", _textDoc.getDocument())));
                setParagraphProperties(pp);
                endParagraph();
            }
        }
    }

    @Override
    public void setSpanProperties(ElementProperties props) {
        pendingRunProperties = props;
    }

    /**
     * Attaches the pending run properties at the last appended character and clears them.
     * EmptyProperties is used when none were set. With no text appended since the last run mark
     * there is no run to close, and nothing happens.
     */
    @Override
    public void endRun() {
        if (currentPosition <= runEnd)
            return;
        if (pendingRunProperties == null)
            pendingRunProperties = EmptyProperties.empty;
        PropertiesHolder runPropertiesHolder = new PropertiesHolder(pendingRunProperties, 0);

        // The mark is keyed at the run's last character. Example: with runEnd at 10 and text
        // appended up to position 13, the mark goes at 12 and runEnd becomes 13.
        int startPosition = currentPosition - 1;
        _textDoc._spansTree.insert(runPropertiesHolder, startPosition);
        pendingRunProperties = null;
        runEnd = currentPosition;
    }

    @Override
    public void setParagraphProperties(ElementProperties props) {
        pendingParagraphProperties = props;
    }

    @Override
    public void endParagraph() {
        if (pendingParagraphProperties == null)
            pendingParagraphProperties = EmptyProperties.empty;
        PropertiesHolder paragraphPropertiesHolder = new PropertiesHolder(pendingParagraphProperties, 0);

        // Keyed at the last character, which is normally the paragraph's newline.
        int paragraphEnd = currentPosition - 1;
        _textDoc._paragraphsTree.insert(paragraphPropertiesHolder, paragraphEnd);
        // Inside a table, lastParagraphEnd is not moved and the listener check does not run here.
        if (!isInTable()) {
            maybeTrimDocument();
            lastParagraphEnd = currentPosition;
        }
        pendingParagraphProperties = null;
        paragraphClosed = true;
    }

    @Override
    public void setSectionProperties(ElementProperties props) {
        pendingSectionProperties = props;
    }

    @Override
    public void endSection() {
        if (pendingSectionProperties == null)
            pendingSectionProperties = EmptyProperties.empty;
        PropertiesHolder sectionPropertiesHolder = new PropertiesHolder(pendingSectionProperties, 0);
        _textDoc._sectionsTree.insert(sectionPropertiesHolder, currentPosition - 1);
        IntProperty sectionTypeProp = (IntProperty) pendingSectionProperties.getPropertyIfSet(300);
        // When property 300 of the section equals 2, the reported range starts at the previous
        // section's start and so covers both sections; otherwise it covers only this section.
        if (sectionTypeProp != null && sectionTypeProp.getValue() == 2) {
            _textDoc.notifyParagraphsChanged(previousSectionStart, currentPosition - previousSectionStart);
        } else {
            _textDoc.notifyParagraphsChanged(sectionStart, currentPosition - sectionStart);
        }
        // The next section starts at the current position.
        previousSectionStart = sectionStart;
        sectionStart = currentPosition;
        pendingSectionProperties = null;
    }

    @Override
    public void endCell() {
        TableLoader tableLoader = currentTable();
        if (tableLoader != null) {
            tableLoader.endCell();
            // Remembered so that a table opened right after this cell end gets an empty paragraph
            // first.
            rowMarkPosition = currentPosition;
        }
    }

    @Override
    public void beginField(FieldProperties props) {
        _textDoc._fields.setRangeAt(currentPosition, props);
        fieldStack.add(new FieldEntry(props, currentPosition));
    }

    @Override
    public void endField() {
        // With no open field this does nothing. Fields close in reverse order of opening, so the
        // last entry is the one closed.
        if (fieldStack.size() - 1 >= 0) {
            FieldEntry entry = fieldStack.get(fieldStack.size() - 1);
            fieldStack.remove(fieldStack.size() - 1);
            // An empty field gets a placeholder character
            if (entry._startPosition == currentPosition) {
                // Appending moves currentPosition one further, so the range closed below has
                // length one.
                appendText("*");
            }
            _textDoc._fields.removeFromRange(currentPosition, entry._props);
        }
    }

    @Override
    public void beginCommentRange(int id) {
        SingleElementProperties commentIdProps =
                new SingleElementProperties(1300, IntProperty.create(id));
        // SparseArray.append with a repeated id replaces the open entry.
        openComments.append(id, commentIdProps);
        _textDoc._comments.setRangeAt(currentPosition, commentIdProps);
    }

    @Override
    public void endCommentRange(int id) {
        // An id with no open comment, or one already closed, is skipped when assertions are off.
        ElementProperties commentIdProps = openComments.get(id);
        assert commentIdProps != null;
        if (commentIdProps != null) {
            openComments.remove(id);
            _textDoc._comments.removeFromRange(currentPosition, commentIdProps);
        }
    }

    @Override
    public void startBookmark(ElementProperties props) {
        // Unlike fields and comments, bookmarks are not tracked by the writer; endBookmark passes
        // its props straight to the range.
        _textDoc._bookmarks.setRangeAt(currentPosition, props);
    }

    @Override
    public void endBookmark(ElementProperties props) {
        _textDoc._bookmarks.removeFromRange(currentPosition, props);
    }

    @Override
    public void endRow() {
        TableLoader tableLoader = currentTable();
        if (tableLoader != null) {
            // The loader's startRow acts as its row end: it keys the row mark and opens the next
            // row's list. The listener check runs only for rows of an outermost table.
            tableLoader.startRow();
            if (tableStack.size() <= 1)
                maybeTrimDocument();
        }
    }

    @Override
    public void endTable() {
        TableLoader tableLoader = currentTable();
        // The loader ends before it is removed from the stack, because its endTable tests
        // tableDepth() to see whether it is outermost.
        if (tableLoader != null)
            tableLoader.endTable();

        int tableLevel = tableStack.size() - 1;
        if (tableLevel >= 0) {
            tableStack.remove(tableLevel);
            // Level 0 means the outermost table has just ended.
            if (tableLevel == 0) {
                maybeTrimDocument();
            }
        }
    }

    /**
     * Ends the writing of this text: its listeners are told, and the next getHelper starts a new
     * writer.
     */
    @Override
    public void closeTextInfo() {
        _textDoc.notifyListeners();
        _textDoc.helper = null;
    }

    @Override
    public void setCellProperties(ElementProperties props) {
        TableLoader tableLoader = currentTable();
        if (tableLoader != null)
            tableLoader.setCellProps(props);
    }

    @Override
    public void setTableProperties(ElementProperties props) {
        TableLoader tableLoader = currentTable();
        if (tableLoader != null)
            tableLoader.setTableProps(props);
    }

    @Override
    public void setTableRowProperties(ElementProperties props) {
        TableLoader tableLoader = currentTable();
        if (tableLoader != null)
            tableLoader.setRowProps(props);
    }

    /**
     * Opens a table; props, when not null, become its table properties.
     */
    @Override
    public void startTable(ElementProperties props) {
        // The table is opened first so that the properties go to the new loader rather than to an
        // enclosing table.
        startTableInternal();
        if (props != null)
            setTableProperties(props);
    }

    // Makes sure the table starts after a closed paragraph
    private void startTableInternal() {
        // An open paragraph is closed, with a newline appended only if the text does not already
        // end in one. If the paragraph is closed but a cell ended at this very position, an empty
        // paragraph is added, so the new table does not start where that cell mark was keyed.
        if (!paragraphClosed) {
            if (lastChar != '\n') {
                appendText("\n");
                endRun();
            }

            endParagraph();
            if (DebugFlags.LOGGING_ENABLED)
                Log.v("TextDocumentBase", "Paragraph not closed");
        } else if (rowMarkPosition == currentPosition) {
            appendText("\n");
            endRun();
            endParagraph();
        }
        // The new loader becomes the current table, so the setters and ends that follow apply to
        // it.
        TableLoader tl = new TableLoader(this);
        tableStack.add(tl);
        tl.startTable();
    }

    private TableLoader currentTable() {
        int tablesCount = tableStack.size() - 1;
        return tablesCount < 0 ? null : tableStack.get(tablesCount);
    }

    private boolean isInTable() {
        return tableStack.size() > 0;
    }

    private int tableDepth() {
        return tableStack.size();
    }

    private void maybeTrimDocument() {
        // Example: with the checkpoint at 2000, listeners are notified once currentPosition
        // exceeds 3000. If that happens at 3050, the checkpoint becomes 3050, and the next notice
        // needs a position above 4575.
        if (currentPosition - trimCheckpoint > (trimCheckpoint >> 1)) {
            _textDoc.notifyListeners();
            trimCheckpoint = currentPosition;
        }
    }

}
