/*
 * Resolves table, row and cell formatting for a position in a DocumentModel. It combines
 * properties read through DocumentModelCore with the formats of a TableStyle and its base styles,
 * then falls back to built-in defaults. updateTableState, or one of its two wrappers, must run
 * first. It finds the properties holder for the position and caches the table, row and cell
 * properties, the style and the condition masks. A later call at the next row start moves through
 * the same iterator one row at a time. The getters read that cached state, and cell and border
 * lookups walk the style chain through a FormatPropertyFinder that decides which property set of
 * each TableFormat is read.
 */
package com.fenlerel.office.word.documentModel.properties;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.DocumentModelCore;
import com.fenlerel.office.word.documentModel.implementation.TablePropertiesHolder;
import com.fenlerel.office.word.documentModel.properties.elementsTree.ElementsTreeIterator;
import com.fenlerel.office.word.documentModel.styles.Style;
import com.fenlerel.office.word.documentModel.styles.Styles;
import com.fenlerel.office.word.documentModel.styles.TableStyle;
import com.fenlerel.office.word.documentModel.styles.TableStyle.TableFormat;
import com.fenlerel.office.word.view.Base.BoxRect;
import com.fenlerel.office.word.view.layout.PageLayout;
import com.fenlerel.office.word.view.layout.TableGrid2;

/**
 * Each instance keeps the state of one table position at a time; every update overwrites the
 * cached properties, masks and border state that the getters read.
 */
public class TablePropertyResolver
{
    int tableLevel;  // table level (0 if not a table)
    /**
     * document, documentHolder and documentVersion record what the cached state was built from;
     * updateTableState compares all three and rebuilds when any of them differs.
     */
    DocumentModel document;
    DocumentModelCore documentHolder;
    ElementProperties tableProps;  // table properties of a current table
    Styles styles;
    int documentVersion;

    /**
     * Together with tableLength this forms the half-open range [tableStartPos, tableStartPos +
     * tableLength); a position inside it at the same level reuses the cached state without
     * rereading the document.
     */
    int tableStartPos;  // start of the range the current state is valid for
    int tableLength;    // length of that range
    /**
     * cellStart and cellEnd bound, as a half-open range, the element whose properties fill
     * tableProps; setting both to 0 leaves an empty range, which forces them to be recomputed.
     */
    int cellStart;      // start of the current table
    int cellEnd;        // end of the current table
    int condMask;       // conditional formating mask used when accessed properties.
    /**
     * Set to -1 when the holder last read also carried table properties, meaning no row of this
     * table follows.
     */
    int rowIndex;       // position of the next row

    /**
     * True when rowProps came from the current holder rather than from the document;
     * advanceTableRow uses it to decide whether to reread row properties.
     */
    boolean hasRowProps;
    ElementProperties rowProps; // row properties
    public ElementProperties cellProps; // cell properties
    Style tableStyle;
    /**
     * Condition formats the table enables, produced by toCellFlags; it is ANDed with condMask
     * before any conditional format is consulted.
     */
    int conditionMask;
    /**
     * Holds condMask plus the position bits that computeCellFormat adds (0x800 first cell, 0x400
     * last cell, 0x200 row start, 0x100 row end); normalizePropertyId and the border resolver read
     * these bits.
     */
    int formatFlags = 0;
    /**
     * Iterator over table property holders, starting at the position of the last full update; it
     * stays just after the current row's holder so advanceTableRow can continue from there.
     */
    ElementsTreeIterator<TablePropertiesHolder> tableHolders = null;
    BorderConflictResolver borderResolver = new BorderConflictResolver();
    /**
     * Filled lazily by getTableStyleProperty and getParagraphStyleProperty; resetCaches empties
     * both whenever the cell, the table or the level changes, because their content depends on
     * condMask and conditionMask.
     */
    HashMapElementProperties cachedStyleProps = new HashMapElementProperties();
    boolean cachedStyleLoaded = false;
    HashMapElementProperties cachedFormatProps = new HashMapElementProperties();
    boolean cachedFormatLoaded = false;


    /**
     * Sets the state for a table given directly by the caller. formatLevel becomes conditionMask
     * through toCellFlags, flags becomes formatFlags and mask becomes condMask, and the four
     * neighbour flags seed the border resolver. tableProps, rowProps and cellProps are cleared, so
     * until an update loads them only style lookups and defaults can answer.
     */
    public void initTable(DocumentModel document, int flags, int mask,
            Style tableStyle, int top, int left, int bottom, int right, boolean primary, int formatLevel)
    {
        conditionMask = toCellFlags(formatLevel);

        // Base style ids in later chain lookups resolve through this set; the full path of
        // updateTableState resets it to the primary set.
        this.styles = primary ? document.getPrimaryStyles(): document.getSecondaryStyles();

        this.document = document;
        documentVersion = -1;
        tableLevel = 1;
        tableProps = null;
        rowProps = null;
        cellProps = null;
        this.tableStyle = tableStyle;
        formatFlags = flags;
        condMask = mask;

        borderResolver.setState(top, left, bottom, right, condMask, formatFlags);

        resetCaches();
    }

    /**
     * Each id is resolved with getProperty, so the table's own properties come first, then styles,
     * then defaults; a null result is still passed to putProperty.
     */
    public HashMapElementProperties collectProperties(int[] idsToCollect) {
        HashMapElementProperties out = new HashMapElementProperties();
        for (int id: idsToCollect) {
            out.putProperty(id, getProperty(id));
        }
        return out;
    }

    /**
     * start true requests level 0, which leaves the resolver outside any table; false requests
     * level 1.
     */
    public void updateForPosition(DocumentModel document, DocumentModelCore documentHolder, int pos, boolean start)
    {
        updateForLevel(document, documentHolder, pos, start ? 0 : 1);
    }

    public void updateForLevel(DocumentModel document, DocumentModelCore documentHolder, int pos, int requestedTableLevel)
    {
        updateTableState(document, documentHolder, pos, requestedTableLevel, null, null);
    }

    /**
     * grid and page are optional. Only when both are non-null does computeCellFormat add the cell
     * position bits and load neighbour flags into the border resolver, and only then can an
     * invalid resolver force a rebuild.
     */
    public void updateTableState(DocumentModel document, DocumentModelCore documentHolder, int pos,
            int requestedTableLevel, TableGrid2 grid, PageLayout page)
    {
        // The live iterator is reused only when all of these hold; a change of document, holder,
        // version or level, or an exhausted iterator, falls through to the full search.
        if(tableHolders != null &&
                pos == rowIndex &&
                document == this.document &&
                document.getDocumentVersion() == documentVersion &&
                documentHolder == this.documentHolder &&
                requestedTableLevel == tableLevel &&
                requestedTableLevel > 0 &&
                tableHolders.hasNext())
        {
            // pos is the start of the next row of the same table
            advanceTableRow(grid, page);
        }
        else
        {
            // The state is rebuilt only when it cannot serve pos: pos lies outside the cached
            // range, the source or level changed, or neighbour data is needed but the resolver was
            // invalidated by an update without a grid. Otherwise only the document fields below
            // are refreshed.
            if ((document != this.document ||
                    documentHolder != this.documentHolder ||
                    document.getDocumentVersion() != documentVersion ||
                    pos < tableStartPos || pos >= tableStartPos + tableLength ||
                    tableLevel != requestedTableLevel) ||
                    (grid != null && page != null && !borderResolver.isValid()))
            {
                styles = document.getPrimaryStyles();

                // new document or another table
                if (   document != this.document
                    || document.getDocumentVersion() != documentVersion
                    || documentHolder != this.documentHolder
                    || (requestedTableLevel > 0 && tableLevel != requestedTableLevel))
                {
                    // reset cache
                    tableProps = null;
                    // Zeroing both bounds leaves an empty range, so the range check further down
                    // reloads tableProps, the style and conditionMask.
                    cellStart = 0;
                    cellEnd = 0;
                }

                tableLevel = requestedTableLevel;

                if (tableLevel > 0)
                {
                    tableHolders = documentHolder.getTablePropertiesIterator(pos);

                    if (tableHolders.hasNext())
                    {
                        boolean found = false;

                        int currentPosition;
                        TablePropertiesHolder tableProperties;

                        // Advances from pos past holders deeper than tableLevel until one at
                        // tableLevel or shallower is found, or until the holders run out.
                        do
                        {
                            currentPosition = tableHolders.nextPosition();
                            tableProperties = tableHolders.next();

                            found = tableProperties.getLevel() <= tableLevel;
                        }
                        while (!found && tableHolders.hasNext());

                        // A holder whose table properties are applicable does not count as a match
                        // either; a failed search leaves the resolver at level 0 with empty
                        // caches.
                        found &= !tableProperties.isApplicable(ElementPropertiesType.tableProperties);
                        if (!found)
                        {
                            tableHolders = null;
                            resetCaches();
                            tableLevel = 0; // no level
                        }
                        else
                        {
                            // tableProps is reloaded only when pos leaves [cellStart, cellEnd) or
                            // the source changed, so consecutive rows of one table share it.
                            if (   document != this.document
                                || document.getDocumentVersion() != documentVersion
                                || documentHolder != this.documentHolder
                                || pos < cellStart || pos >= cellEnd)
                            {
                                cellStart = documentHolder.getElementStart(pos, tableLevel, ElementPropertiesType.tableProperties);
                                if (grid != null)
                                {
                                    cellEnd = cellStart + grid.length();
                                }
                                else
                                {
                                    cellEnd = cellStart + documentHolder.getElementLength(cellStart, tableLevel, ElementPropertiesType.tableProperties);
                                }

                                // Table properties are read at the last position of the element,
                                // cellEnd - 1.
                                tableProps = documentHolder.getElementProperties(cellEnd - 1, tableLevel, ElementPropertiesType.tableProperties);

                                tableStyle = null;
                                // Property 0 holds the style id. A missing style, or one that is
                                // not a TableStyle, leaves tableStyle null, and that turns off
                                // every style lookup.
                                IntProperty styleId = (IntProperty) tableProps.getPropertyIfSet(0);
                                if (styleId != null)
                                {
                                    tableStyle = styles.getStyle(styleId.getValue());

                                    if (!(tableStyle instanceof TableStyle))
                                    {
                                        tableStyle = null;
                                    }
                                }

                                IntProperty formatProp = (IntProperty) tableProps.getPropertyIfSet(1019);
                                if (formatProp == null)
                                    formatProp = (IntProperty) TableProperties.defaultTableProperties.getPropertyIfSet(1019);

                                conditionMask = toCellFlags(formatProp.getValue());
                            }

                            // cellProps must be set before computeCellFormat runs, because that
                            // method reads the cell's own 518 flags through getTableFlags.
                            cellProps = tableProperties.getProperties(ElementPropertiesType.cellProperties);

                            if (tableProperties.hasProperties(ElementPropertiesType.tableRowProperties))
                            {
                                rowProps = tableProperties.getProperties(ElementPropertiesType.tableRowProperties);
                                hasRowProps = true;
                            }
                            else
                            {
                                hasRowProps = false;
                                rowProps = documentHolder.getElementProperties(pos, tableLevel, ElementPropertiesType.tableRowProperties);
                            }

                            // The position of this holder is remembered so that a later call at
                            // exactly that position takes the fast path.
                            rowIndex = currentPosition;

                            computeCellFormat(grid, page);
                        }
                    }
                    else
                    {
                        // no level
                        tableHolders = null;
                        resetCaches();
                        tableLevel = 0; // no level
                    }
                }

                // The reuse range comes from the document holder's range around pos, and it is set
                // for table and non-table positions alike.
                tableStartPos = documentHolder.getRangeStart(pos);
                tableLength = documentHolder.getRangeEnd(pos) - tableStartPos;
            }

            this.document = document;
            this.documentHolder = documentHolder;
            documentVersion = document.getDocumentVersion();
        }
    }

    /**
     * Moves to the next row of the current table through the iterator left by the last update.
     * Holders deeper than tableLevel are skipped, and the last skipped position becomes the start
     * of the new reuse range. Example: rowIndex 100, a deeper holder at 130 and a same-level
     * holder at 150 give tableStartPos 130 and tableLength 20. Without the deeper holder the range
     * is [100, 150).
     */
    private void advanceTableRow(TableGrid2 grid, PageLayout page)
    {
        int currentPosition;
        TablePropertiesHolder tableProperties;
        int nextCellStart = rowIndex;

        while (true)
        {
            currentPosition = tableHolders.nextPosition();
            tableProperties = tableHolders.next();

            // When no further holder exists, the loop stops and takes the last holder even if that
            // holder is deeper.
            if (tableProperties.getLevel() > tableLevel && tableHolders.hasNext())
                nextCellStart = currentPosition;
            else
                break;
        }

        // If the row just left had its own row holder, row properties are re-read from the
        // document at the new row start; otherwise the previous rowProps stay, unless the new
        // holder carries its own row properties, which then take their place.
        if (hasRowProps)
        {
            rowProps = documentHolder.getElementProperties(rowIndex, tableLevel, ElementPropertiesType.tableRowProperties);
        }

        hasRowProps = tableProperties.hasProperties(ElementPropertiesType.tableRowProperties);
        if (hasRowProps)
        {
            rowProps = tableProperties.getProperties(ElementPropertiesType.tableRowProperties);
        }
        cellProps = tableProperties.getProperties(ElementPropertiesType.cellProperties);

        // no next row
        if (tableProperties.hasProperties(ElementPropertiesType.tableProperties))
        {
            // With rowIndex -1 the condition pos == rowIndex fails for any non-negative position,
            // so the next call does a full search.
            rowIndex = -1;
        }
        else
        {
            rowIndex = currentPosition;
        }

        computeCellFormat(grid, page);

        tableStartPos = nextCellStart;
        tableLength = currentPosition - tableStartPos;
    }

    /**
     * Rebuilds the cell-dependent flags after cellProps changes and clears the caches that depend
     * on them. condMask becomes the cell's own flags, and formatFlags adds the position bits to
     * them. Example: a first cell at a row start with flags 0x10 gives formatFlags 0x10 | 0x800 |
     * 0x200 = 0xA10.
     */
    private void computeCellFormat(TableGrid2 grid, PageLayout page)
    {
        resetCaches();

        condMask = getTableFlags();
        formatFlags = condMask;

        if (grid != null && page != null)
        {
            TableGrid2.CellIterator cellIt = grid.getPositionOf(page);

            if (grid.isFirstCell(page))
            {
                formatFlags |= 0x800;
            }
            if (grid.isLastCell(page))
            {
                formatFlags |= 0x400;
            }
            if (grid.isAtRowStart(cellIt))
            {
                formatFlags |= 0x200;
            }
            if (grid.isEndOfRowAt(grid.getRowIndex(cellIt), cellIt))
            {
                formatFlags |= 0x100;
            }

            // A neighbour's flags stay 0 when it does not exist: no vertical neighbour is found
            // (-1), or the cell is at a row start or end for the horizontal sides. So cellIndex -
            // 1 and cellIndex + 1 are read only inside a row.
            int cellIndex = grid.getCellIndex(page);
            int topNeighbor = grid.findVerticalNeighbor(cellIndex, true);
            int bottomNeighbor = grid.findVerticalNeighbor(cellIndex, false);
            int topFormatFlags = topNeighbor != -1? grid.getCell(topNeighbor).getTableFlags() : 0;
            int bottomFormatFlags = bottomNeighbor != -1? grid.getCell(bottomNeighbor).getTableFlags() : 0;
            int leftFormatFlags = (formatFlags & 0x200) == 0? grid.getCell(cellIndex - 1).getTableFlags() : 0;
            int rightFormatFlags = (formatFlags & 0x100) == 0? grid.getCell(cellIndex + 1).getTableFlags() : 0;

            // The arguments arrive in setState's top, left, bottom, right parameters, so curTop
            // holds the lower neighbour's flags, curLeft the upper one's, curBottom the right
            // one's and curRight the left one's.
            borderResolver.setState(bottomFormatFlags, topFormatFlags,
                    rightFormatFlags, leftFormatFlags, condMask, formatFlags);
        }
        else
        {
            // Without grid and page there is no neighbour data; marking the resolver invalid makes
            // a later update that has grid and page rebuild the state.
            borderResolver.invalidate();
        }
    }

    /**
     * With the document reference dropped, the next update sees a different document and takes the
     * full path; the cached properties stay until then.
     */
    public void clear()
    {
        document = null;
        documentHolder = null;
        documentVersion = -1;
        tableHolders = null;
    }

    private void resetCaches() {
        cachedStyleProps.removeAll();
        cachedStyleLoaded = false;
        cachedFormatProps.removeAll();
        cachedFormatLoaded = false;
    }

    /**
     * Turns format flags (property 1019, or initTable's formatLevel) into the mask of condition
     * formats that may apply. Bits 1, 2, 4 and 8 are always set. 0x20, 0x40, 0x80 and 0x100 add
     * 0x800, 0x400, 0x200 and 0x100. A clear 0x200 adds the alternating-row flags 0x30, and a
     * clear 0x400 adds the alternating-column flags 0xC0. Example: 0x20 | 0x200 gives 0xF | 0x800
     * | 0xC0 = 0x8CF.
     */
    public static int toCellFlags(int flags)
    {
        int out = 0xF;

        if ((flags & 0x20) != 0)
        {
            out |= 0x800;
        }

        if ((flags & 0x40) != 0)
        {
            out |= 0x400;
        }

        if ((flags & 0x80) != 0)
        {
            out |= 0x200;
        }

        if ((flags & 0x100) != 0)
        {
            out |= 0x100;
        }

        if ((flags & 0x200) == 0)
        {
            out |= 0x30;
        }

        if ((flags & 0x400) == 0)
        {
            out |= 0xC0;
        }

        return out;
    }


    /**
     * Answers from a cache of paragraph properties merged over the whole style chain. The first
     * call after a reset fills the cache, so results follow the masks in force at that moment.
     * Returns null outside a table or when there is no table style.
     */
    public Property getParagraphStyleProperty(int id)
    {
        Property out = null;

        if (tableLevel > 0 && tableStyle != null)
        {
            if (!cachedFormatLoaded) {
                collectFormatProperties(cachedFormatProps, ConditionalFormatLookup.PARAGRAPH_INSTANCE);
                cachedFormatLoaded = true;
            }
            out = cachedFormatProps.getPropertyIfSet(id);
        }

        return out;
    }

    /**
     * Same as getParagraphStyleProperty, but the cache holds span properties collected through
     * StyleFormatLookup.
     */
    public Property getTableStyleProperty(int id)
    {
        Property out = null;

        if (tableLevel > 0 && tableStyle != null)
        {
            if (!cachedStyleLoaded) {
                collectFormatProperties(cachedStyleProps, StyleFormatLookup.STYLE_INSTANCE);
                cachedStyleLoaded = true;
            }
            out = cachedStyleProps.getPropertyIfSet(id);
        }

        return out;
    }

    public void collectTableStyleProperties(HashMapElementProperties out)
    {
        collectFormatProperties(out, StyleFormatLookup.STYLE_INSTANCE);
    }

    /**
     * Only ConditionalFormatLookup and StyleFormatLookup implement collectProperties; the other
     * finders throw UnsupportedOperationException when passed here.
     */
    public void collectFormatProperties(HashMapElementProperties out, FormatPropertyFinder formatFinder) {
        if (tableLevel > 0 && tableStyle != null)
        {
            collectStyleChain(tableStyle, out, formatFinder);
        }
    }


    /**
     * Recurses into the base style first, so base formats are collected before derived ones.
     * Within each TableStyle the whole-table formats come first, then each enabled condition
     * format from last to first in formatOrder, the reverse of findStyleProperty's search order.
     * Non-table styles add nothing themselves but still pass on to their base.
     */
    private void collectStyleChain(Style style, HashMapElementProperties out, FormatPropertyFinder formatFinder)
    {
        int nextStyleId = style.getBaseID();
        Style nextStyle = styles.getStyle(nextStyleId);
        if (nextStyle != null) {
            collectStyleChain(nextStyle, out, formatFinder);
        }

        if (style instanceof TableStyle)
        {
            TableStyle tableStyle = (TableStyle) style;

            collectFormat(tableStyle.getWholeTableFormat(), out, formatFinder);
            collectFormat(tableStyle.getWholeTableCondFormat(), out, formatFinder);

            int maskFlags = condMask & conditionMask;
            for (int i = formatOrder.length - 1; i >= 0; --i)
            {
                int flag = formatOrder[i];
                if ((maskFlags & flag) != 0)
                {
                    collectFormat(tableStyle.getFormatByCondition(flag), out, formatFinder);
                }
            }
        }
    }

    private void collectFormat(TableStyle.TableFormat format, HashMapElementProperties out, FormatPropertyFinder formatFinder)
    {
        if (format != null)
        {
            formatFinder.collectProperties(out, format);
        }
    }


    /**
     * Cell-level lookup in four stages. It checks the conditional and whole-table formats of each
     * style in the chain, then the table's own properties under the id mapped by
     * normalizePropertyId. Next it checks the whole-table formats again under that mapped id with
     * slot -1, and last CellProperties.DEFAULT under the original id. Returns null when tableLevel
     * is 0.
     */
    public Property findProperty(int id, FormatPropertyFinder formatFinder)
    {
        Property out = null;

        if (tableLevel > 0)
        {
            int nextStyleId;
            for (Style nextStyle = tableStyle;
                    nextStyle != null;
                    nextStyle = styles.getStyle(nextStyleId))
            {
                out = findStyleProperty(nextStyle, id, formatFinder);
                if (out != null)
                    return out;

                nextStyleId = nextStyle.getBaseID();
            }

            // properties
            int tpId = normalizePropertyId(id, formatFlags);
            if (tpId != -1 && tableProps != null)
                out = tableProps.getPropertyIfSet(tpId);

            if (out == null)
            {
                for (Style nextStyle = tableStyle;
                        nextStyle != null;
                        nextStyle = styles.getStyle(nextStyleId))
                {
                    assert nextStyle instanceof TableStyle;
                    out = findInFormat(((TableStyle) nextStyle).getWholeTableFormat(), tpId, formatFinder, -1);
                    if (out != null)
                        return out;

                    nextStyleId = nextStyle.getBaseID();
                }

                if (out == null)
                {
                    // defaults
                    out = CellProperties.DEFAULT.getPropertyIfSet(id);
                }
            }
        }

        return out;
    }

    /**
     * The first match in formatOrder wins, so 2 outranks 1, 8 outranks 4, and so on. For each
     * flag, matchSlot decides whether the condition applies and which id to read; that returned id
     * is looked up, with the flag passed as slot. Example: with maskFlags 0x8CF and a default
     * finder, flags 2, 1, 8 and 4 are tried, and 1024 is skipped because 0x8CF lacks it.
     */
    private Property findStyleProperty(Style style, int id, FormatPropertyFinder formatFinder) {
        Property out = null;

        if (!(style instanceof TableStyle)) {
            return null;
        }

        TableStyle tableStyle = (TableStyle) style;

        int maskFlags = condMask & conditionMask;
        for (int i = 0; i < formatOrder.length; ++i)
        {
            int flag = formatOrder[i];
            int slot = formatFinder.matchSlot(maskFlags, flag, id, conditionMask);
            if (slot != -1)
            {
                out = findInFormat(tableStyle.getFormatByCondition(flag), slot, formatFinder, flag);
                if (out != null)
                    return out;
            }
        }

        out = findInFormat(tableStyle.getWholeTableFormat(), id, formatFinder, -1);
        return out;
    }

    /**
     * Priority order of the condition flags for lookups; each entry is a single condition bit of
     * the masks above.
     */
    private static final int[] formatOrder = new int[] {
            2, 1,
            8, 4,
            1024, 2048,
            256, 512,
            16,
            32,
            64,
            128,
            4096,
    };


    public Property getProperty(int id)
    {
        return getPropertyWithDefaults(id, true, true);
    }

    /**
     * Lookup order is the table's own properties, then the table properties of the styles, then
     * defaults. When tableLevel is above 0, findInStyles returns defaults itself, so passing
     * defaultNeeded false does not exclude them.
     */
    public Property getPropertyWithDefaults(int id, boolean stylePropsNeeded, boolean defaultNeeded)
    {
        Property out = null;

        // table properties
        if (tableProps != null)
        {
            out = tableProps.getPropertyIfSet(id);
        }

        // style properties
        if (out == null && stylePropsNeeded)
        {
            out = findInStyles(id, TableFormatLookup.DEFAULT_INSTANCE);
        }

        // defaults
        if (out == null && defaultNeeded)
        {
            out = TableProperties.defaultTableProperties.getPropertyIfSet(id);
        }

        return out;
    }

    /**
     * Walks from tableStyle along getBaseID until a style lookup returns a property or a base id
     * resolves to no style.
     */
    public Property findInStyles(int id, FormatPropertyFinder formatFinder)
    {
        Property out = null;

        if (tableLevel > 0)
        {
            int nextStyleId;
            for (Style nextStyle = tableStyle;
                    nextStyle != null;
                    nextStyle = styles.getStyle(nextStyleId))
            {
                out = findStyleProperty(nextStyle, id, formatFinder);
                if (out != null)
                    return out;

                nextStyleId = nextStyle.getBaseID();
            }

            // defaults
            if (out == null)
            {
                out = TableProperties.defaultTableProperties.getPropertyIfSet(id);
            }
        }

        return out;
    }

    private Property findInFormat(TableStyle.TableFormat format, int id, FormatPropertyFinder formatFinder, int slot)
    {
        return format == null ? null : formatFinder.findProperty(id, format, slot);
    }


    /**
     * Strategy for reading one kind of property set from a TableFormat. matchSlot returns the id
     * to look up for a condition flag, or -1 to skip that flag. findProperty then receives that id
     * plus the flag, or -1 as slot for a whole-table format.
     */
    static interface FormatPropertyFinder
    {
        Property findProperty(int propertyId, TableFormat tableFormat, int slot);

        void collectProperties(HashMapElementProperties out, TableFormat tableFormat);

        int matchSlot(int maskFlags, int flag, int propertyId, int conditionMask);
    }


    /**
     * Reads the paragraph properties of each format; it fills the paragraph cache.
     */
    static class ConditionalFormatLookup implements FormatPropertyFinder
    {
        private ConditionalFormatLookup() {}

        static final ConditionalFormatLookup PARAGRAPH_INSTANCE = new ConditionalFormatLookup();

        @Override
        public Property findProperty(int propertyId, TableFormat tableFormat, int slot)
        {
            ElementProperties paragraphProps = tableFormat.getParagraphProperties();
            return paragraphProps != null ? paragraphProps.getPropertyIfSet(propertyId) : null;
        }

        @Override
        public void collectProperties(HashMapElementProperties out, TableFormat tableFormat)
        {
            ElementProperties paragraphProps = tableFormat.getParagraphProperties();
            if (paragraphProps != null) paragraphProps.copyTo(out);
        }

        @Override
        public int matchSlot(int maskFlags, int flag, int propertyId, int conditionMask)
        {
            return (maskFlags & flag) != 0 ? propertyId : -1;
        }
    }

    /**
     * Reads the cell properties of each format for getCellProperty; it does not support
     * collecting.
     */
    static  class BodyFormatLookup implements FormatPropertyFinder
    {
        public static final BodyFormatLookup INSTANCE = new BodyFormatLookup();

        @Override
        public Property findProperty(int propertyId, TableFormat tableFormat, int slot)
        {
            ElementProperties bodyProps = tableFormat.getCellProperties();
            return bodyProps != null ? bodyProps.getPropertyIfSet(propertyId) : null;
        }

        @Override
        public void collectProperties(HashMapElementProperties out, TableFormat tableFormat)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public int matchSlot(int maskFlags, int flag, int propertyId, int conditionMask)
        {
            return (maskFlags & flag) != 0 ? propertyId : -1;
        }
    }



    /**
     * Reads the span properties of each format; it fills the style cache and
     * collectTableStyleProperties.
     */
    static class StyleFormatLookup implements FormatPropertyFinder
    {
        private StyleFormatLookup() {}

        static final StyleFormatLookup STYLE_INSTANCE = new StyleFormatLookup();

        @Override
        public Property findProperty(int propertyId, TableFormat tableFormat, int slot)
        {
            ElementProperties spanProps = tableFormat.getSpanProperties();
            return spanProps != null ? spanProps.getPropertyIfSet(propertyId) : null;
        }

        @Override
        public void collectProperties(HashMapElementProperties out, TableFormat tableFormat)
        {
            ElementProperties spanProps = tableFormat.getSpanProperties();
            if (spanProps != null) spanProps.copyTo(out);
        }

        @Override
        public int matchSlot(int maskFlags, int flag, int propertyId, int conditionMask)
        {
            return (maskFlags & flag) != 0 ? propertyId : -1;
        }
    }


    /**
     * Resolves cell borders from conditional formats while taking neighbouring cells into account.
     * setState stores the flags of the four neighbours and of the cell. When a condition flag is
     * off for this cell but set in a neighbour's flags, matchSlot redirects the lookup to the
     * opposite side's id. Unlike the other finders, each resolver instance carries its own mutable
     * state.
     */
    static class BorderConflictResolver implements FormatPropertyFinder
    {
        private int tableMask;
        private int currentFlags;
        
        private int curTop, curLeft, curBottom, curRight;
        private int initTop, initLeft, initBottom, initRight;
        private int initFlags;
        private boolean valid = false;

        public BorderConflictResolver()
        {
        }

        /**
         * The init copies keep the arguments so matchSlot can restore them after a redirect.
         */
        public void setState(int topFlags, int leftFlags, int bottomFlags, int rightFlags, int tableFlags, int pageFlags)
        {
            valid = true;

            initTop = curTop = topFlags;
            initLeft = curLeft = leftFlags;
            initBottom = curBottom = bottomFlags;
            initRight = curRight = rightFlags;
            tableMask = tableFlags;

            initFlags = pageFlags;
            currentFlags = pageFlags;
        }

        public Property getBorderProperty(ElementProperties props, int id) {
            BorderProperty borderProperty = props != null? (BorderProperty) props.getPropertyIfSet(id) : null;
            return borderProperty;
        }

        /**
         * Flags 128, 64, 512 and 256 count as leading and 32, 16, 2048 and 1024 as trailing; the
         * pair helpers pick out 512/256 and 2048/1024.
         */
        private static boolean isLeadingSlot(int slot) {
            return slot == 128 || slot == 64 ||
                    slot == 512 || slot == 256;
        }

        private static boolean isTrailingSlot(int slot) {
            return slot == 32 || slot == 16 ||
                    slot == 2048 || slot == 1024;
        }

        private static boolean isTrailingPair(int slot) {
            return slot == 2048 || slot == 1024;
        }

        private static boolean isLeadingPair(int slot) {
            return slot == 512 || slot == 256;
        }

        /**
         * For a leading flag, entry 513 replaces 510 when the cell is not in the first row, the
         * flag is not 512 or 256, and bottomFlags shares the flag. A trailing flag reads 510 only
         * in the first row and 513 elsewhere; any other flag reads 510.
         */
        private static Property selectTopBorder(boolean isFirstRow, ElementProperties props, int slot, int bottomFlags) {
            if (isLeadingSlot(slot)) {
                boolean borderSpansOverRowBoundary = !isFirstRow && !isLeadingPair(slot) &&
                        ((bottomFlags & slot) != 0);

                return borderSpansOverRowBoundary? props.getPropertyIfSet(513) : props.getPropertyIfSet(510);
            } else if (isTrailingSlot(slot)) {
                return isFirstRow? props.getPropertyIfSet(510) : props.getPropertyIfSet(513);
            } else {
                return props.getPropertyIfSet(510);
            }
        }

        /**
         * Mirror of selectTopBorder, using 511 and the last-row test against topFlags.
         */
        private static Property selectBottomBorder(boolean isLastRow, ElementProperties props, int slot, int topFlags) {
            if (isLeadingSlot(slot)) {
                boolean borderSpansOverRowBoundary = !isLastRow && !isLeadingPair(slot) &&
                        ((topFlags & slot) != 0);

                return borderSpansOverRowBoundary? props.getPropertyIfSet(513) : props.getPropertyIfSet(511);
            } else if (isTrailingSlot(slot)) {
                return isLastRow? props.getPropertyIfSet(511) : props.getPropertyIfSet(513);
            } else {
                return props.getPropertyIfSet(511);
            }
        }

        /**
         * Leading flags read 508 in the first column and 512 elsewhere. Trailing flags read 512
         * only when the cell is not in the first column, the flag is not 2048 or 1024, and
         * leftFlags shares the flag; otherwise they read 508.
         */
        private static Property selectLeftBorder(boolean isFirstColumn, ElementProperties props, int slot, int leftFlags) {
            if (isLeadingSlot(slot)) {
                return isFirstColumn? props.getPropertyIfSet(508) : props.getPropertyIfSet(512);
            } else if (isTrailingSlot(slot)) {
                boolean borderSpansOverColumnBoundary = !isFirstColumn && !isTrailingPair(slot) &&
                        ((leftFlags & slot) != 0);

                return borderSpansOverColumnBoundary? props.getPropertyIfSet(512) : props.getPropertyIfSet(508);
            } else {
                return props.getPropertyIfSet(508);
            }
        }

        /**
         * Mirror of selectLeftBorder, using 509 and the last-column test against rightFlags.
         */
        private static Property selectRightBorder(boolean isLastColumn, ElementProperties props, int slot, int rightFlags) {
            if (isLeadingSlot(slot)) {
                return isLastColumn? props.getPropertyIfSet(509) : props.getPropertyIfSet(512);
            } else if (isTrailingSlot(slot)) {
                boolean borderSpansOverColumnBoundary = !isLastColumn && !isTrailingPair(slot) &&
                    ((rightFlags & slot) != 0);

                return borderSpansOverColumnBoundary? props.getPropertyIfSet(512) : props.getPropertyIfSet(509);
            } else {
                return props.getPropertyIfSet(509);
            }
        }

        @Override
        public Property findProperty(int propertyId, TableFormat tableFormat, int slot)
        {
            Property prop;

            // Here slot is the condition flag from findStyleProperty, or -1 for a whole-table
            // format, which reads the border straight from table properties. For cell formats,
            // each side uses its select helper with one bit of currentFlags: 0x800 for 508, 0x400
            // for 509, 0x200 for 510 and 0x100 for 511. If that gives nothing and the neighbour
            // field for that side shares the flag, the opposite side is tried with the flag as its
            // neighbour flags.
            if (slot == -1) {
                prop = getBorderProperty(tableFormat.getTableProperties(), propertyId);
            } else {
                ElementProperties props = tableFormat.getCellProperties();

                if (props != null) {
                    if (propertyId == 508) {
                        prop = selectLeftBorder((currentFlags & 0x800) > 0,
                            props, slot, curLeft);

                        if (prop == null && (curLeft & slot) > 0) {
                            prop = selectRightBorder(false, props, slot, slot);
                        }
                    } else
                    if (propertyId == 509) {
                        prop = selectRightBorder((currentFlags & 0x400) > 0,
                            props, slot, curTop);

                        if (prop == null && (curTop & slot) > 0) {
                            prop = selectLeftBorder(false, props, slot, slot);
                        }
                    } else
                    if (propertyId == 510) {
                        prop = selectTopBorder((currentFlags & 0x200) > 0,
                            props, slot, curRight);

                        if (prop == null && (curRight & slot) > 0) {
                            prop = selectBottomBorder(false, props, slot, slot);
                        }
                    } else
                    if (propertyId == 511) {
                        prop = selectBottomBorder((currentFlags & 0x100) > 0,
                            props, slot, curBottom);

                        if (prop == null && (curBottom & slot) > 0) {
                            prop = selectTopBorder(false, props, slot, slot);
                        }
                    } else {
                        prop = null;
                    }

                } else {
                    prop = null;
                }
            }

            return prop;
        }

        @Override
        public void collectProperties(HashMapElementProperties out, TableFormat tableFormat)
        {
            throw new UnsupportedOperationException();
        }

        /**
         * Changes flags for the next lookup.
         */
        @Override
        public int matchSlot(int maskFlags, int flag, int propertyId, int conditionMask)
        {
            // An enabled flag keeps the id and leaves the state as it is. A disabled flag is
            // redirected when the neighbour field for that side, masked by conditionMask, contains
            // it: 508 becomes 509 and back, and 510 becomes 511 and back. currentFlags then comes
            // from that neighbour, and one other field is set to tableMask. Otherwise all fields
            // return to their setState values and -1 skips the flag. A redirect persists into
            // later enabled flags until such a reset.
            if ((maskFlags & flag) == 0) {

                if (propertyId == 508) {
                    if ((curLeft & conditionMask & flag) != 0) {
                        curTop = tableMask;
                        currentFlags = curLeft;
                        return 509;
                    }
                } else
                if (propertyId == 509) {
                    if ((curTop & conditionMask & flag) != 0) {
                        curLeft = tableMask;
                        currentFlags = curTop;
                        return 508;
                    }
                } else
                if (propertyId == 510) {
                    if ((curRight & conditionMask & flag) != 0) {
                        curBottom = tableMask;
                        currentFlags = curRight;
                        return 511;
                    }
                } else
                if (propertyId == 511 && (curBottom & conditionMask & flag) != 0) {
                    curRight = tableMask;
                    currentFlags = curBottom;
                    return 510;
                }

                curTop = initTop;
                curLeft = initLeft;
                curBottom = initBottom;
                curRight = initRight;
                currentFlags = initFlags;

                if ((maskFlags & flag) == 0) {
                    propertyId = -1;
                }

            }
            return propertyId;
        }

        /**
         * Becomes true on setState and false on invalidate; updateTableState rebuilds the state
         * when grid and page are given while this is false.
         */
        public boolean isValid() {
            return valid;
        }

        public void invalidate() {
            valid = false;
        }
    }


    /**
     * Reads the table properties of each format; getProperty reaches it through findInStyles.
     */
    static class TableFormatLookup implements FormatPropertyFinder
    {
        public static final TableFormatLookup DEFAULT_INSTANCE = new TableFormatLookup();

        @Override
        public Property findProperty(int propertyId, TableFormat tableFormat, int slot)
        {
            ElementProperties tableProps = tableFormat.getTableProperties();
            return tableProps != null ? tableProps.getPropertyIfSet(propertyId) : null;
        }

        @Override
        public void collectProperties(HashMapElementProperties out, TableFormat tableFormat)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public int matchSlot(int maskFlags, int flag, int propertyId, int conditionMask)
        {
            return (maskFlags & flag) != 0 ? propertyId : -1;
        }
    }


    public int getTableLevel() {
        return tableLevel;
    }

    // maps a cell property id to the matching table property id
    static int normalizePropertyId(int id, int formatFlags)
    {
        // Example: 504 to 507 map to 1003 to 1006, and 515 to 517 map to 1014 to 1016. A border
        // maps to 1007 to 1010 when its formatFlags bit (0x800, 0x400, 0x200 or 0x100) is set;
        // otherwise 508 and 509 share 1011 and 510 and 511 share 1012. Other ids pass through
        // unchanged.
        int tpId = id;
        if ((id >= 515 && id <= 517) ||
            (id >= 504 && id <= 507) )
        {
            tpId = id - 504 + 1003;
        } else

        if (id >= 508 && id <= 511)
        {
            if (id == 508)
            {
                if ((formatFlags & 0x800) > 0)
                {
                    tpId = 1007;
                }
                else
                {
                    tpId = 1011;
                }
            } else
            if (id == 509)
            {
                if ((formatFlags & 0x400) > 0)
                {
                    tpId = 1008;
                }
                else
                {
                    tpId = 1011;
                }

            } else
            if (id == 510)
            {
                if ((formatFlags & 0x200) > 0)
                {
                    tpId = 1009;
                }
                else
                {
                    tpId = 1012;
                }
            } else
            if (id == 511)
            {
                if ((formatFlags & 0x100) > 0)
                {
                    tpId = 1010;
                }
                else
                {
                    tpId = 1012;
                }
            }
        }

        return tpId;
    }

    /**
     * Reads row properties, then row defaults; no style is consulted.
     */
    public Property getRowProperty(int id)
    {
        Property out = null;

        if (rowProps != null)
        {
            out = rowProps.getPropertyIfSet(id);
        }

        if (out == null)
        {
            out = TableRowProperties.defaultRowProperties.getPropertyIfSet(id);
        }

        return out;
    }

    /**
     * Reads the cell's 518 value from cellProps only, without styles; gives 0 when the value is
     * absent or cellProps is null.
     */
    public int getTableFlags()
    {
        int out = 0;

        // properties
        IntProperty prop = (IntProperty) getCellPropertyOrStyle(518, false);
        if (prop != null) out |= prop.getValue();

        return out;
    }

    public Property getCellProperty(int id)
    {
        return getCellPropertyOrStyle(id, true);
    }

    /**
     * With useStyle, a missing cell value is answered by findProperty, whose result is returned
     * even when it is null.
     */
    public Property getCellPropertyOrStyle(int id, boolean useStyle)
    {
        Property out = null;

        if (cellProps != null)
        {
            out = cellProps.getPropertyIfSet(id);
        }

        if (out == null && useStyle)
        {
            return findProperty(id, BodyFormatLookup.INSTANCE);
        }

        return out;
    }

    /**
     * Uses the row width first, then table property 1001. tableProps must be loaded when the row
     * has no width, because it is read without a null check; when neither is set the result is 0.
     */
    public int getPreferredWidth()
    {
        Property out = null;

        // row properties
        if (rowProps != null)
        {
            out = rowProps.getPropertyIfSet(TableRowProperties.rowWidthId);
        }

        // table properties
        if (out == null)
        {
            out = tableProps.getPropertyIfSet(1001);
        }

        return out != null ? getWidthValue((WidthProperty) out) : 0;
    }

    public static int getBorderColor(BorderProperty border)
    {
        return TableProperties.getBorderColor(border);
    }

    public static float getBorderWidth(BorderProperty border)
    {
        return TableProperties.getBorderWidth(border);
    }

    public int getDefaultBorderColor()
    {
        // Property 517 selects the color source: 0 or missing gives 0, 1 reads 516 and any other
        // value reads 515. A missing or automatic color also gives 0.
        IntProperty borderType = (IntProperty) getCellProperty(517);
        int borderTypeValue = borderType != null ? borderType.getValue() : 0;

        if (borderTypeValue == 0)
        {
            return 0;
        }
        else
        {
            ColorProperty border = borderTypeValue == 1
                ? (ColorProperty) getCellProperty(516)
                : (ColorProperty) getCellProperty(515);

            return border != null && !border.isAutocolor() ? border.getColor() : 0;
        }
    }

    /**
     * Inside a table, findProperty already falls back to CellProperties.DEFAULT, so the last step
     * here only supplies a value when tableLevel is 0.
     */
    public BorderProperty getBorder(int borderId)
    {
        BorderProperty border = null;

        // cell properties
        if (cellProps != null)
        {
            border = (BorderProperty) cellProps.getPropertyIfSet(borderId);
        }

        // find
        if (border == null)
        {
            border = (BorderProperty) findProperty(borderId, borderResolver);
        }

        // defaults
        if (border == null)
        {
            border = (BorderProperty) CellProperties.DEFAULT.getPropertyIfSet(borderId);
        }

        return border;
    }

    /**
     * Ids 504, 505, 506 and 507 give top, bottom, left and right. Each goes through
     * getCellProperty and getWidthValue, so a missing margin is 0.
     */
    public void fillCellMargins(BoxRect margins)
    {
        margins.top = getWidthValue((WidthProperty) getCellProperty(504));
        margins.left = getWidthValue((WidthProperty) getCellProperty(506));
        margins.right = getWidthValue((WidthProperty) getCellProperty(507));
        margins.bottom = getWidthValue((WidthProperty) getCellProperty(505));
    }

    /**
     * Type 0 gives 0, type 2 the stored value and type 3 the fixed 40. Any other type trips an
     * assertion when assertions are enabled and otherwise returns the stored value.
     */
    public static int getWidthValue(WidthProperty prop)
    {
        if (prop == null)
        {
            return 0;
        }
        else
        {
            switch (prop.getType())
            {
                case 0:
                    return  0;

                case 2:
                    return  prop.getValue();

                case 3:
                    return  40;

                default:
                    assert false;
                    return prop.getValue();
            }
        }
    }

    /**
     * Returns the row banding value of a TableStyle that sets it, else default 1020, which must
     * exist because it is read without a null check.
     */
    public static int getTableSpacing(Style tableStyle)
    {
        if (tableStyle != null && tableStyle instanceof TableStyle)
        {
            IntProperty value = ((TableStyle) tableStyle).getRowBandingProperty();
            if (value != null)
            {
                return value.getValue();
            }
        }

        return ((IntProperty) TableProperties.defaultTableProperties.getPropertyIfSet(1020)).getValue();
    }

    /**
     * Returns the column banding value of a TableStyle that sets it, else default 1021, read
     * without a null check.
     */
    public static int getTablePadding(Style tableStyle)
    {
        if (tableStyle != null && tableStyle instanceof TableStyle)
        {
            IntProperty value = ((TableStyle) tableStyle).getColumnBandingProperty();
            if (value != null)
            {
                return value.getValue();
            }
        }

        return ((IntProperty) TableProperties.defaultTableProperties.getPropertyIfSet(1021)).getValue();
    }

    /**
     * Picks the condition flag for a row. Row 0 gets 2048 when tableFlags has 0x20, or otherwise
     * 32 unless 0x200 is set. A last row gets 1024 when 0x40 is set. Other rows alternate between
     * 32 and 16 every lineCount rows unless 0x200 is set, in which case the result is 0.
     */
    public static int getHorizontalBorderFlag(int rowPos, boolean isLastRow, int lineCount, int tableFlags)
    {
        int out = 0;

        if (rowPos == 0)
        {
            if ((tableFlags & 0x20) > 0)
            {
                out = 2048;
            }
            else
            if ((tableFlags & 0x200) == 0)
            {
                out = 32;
            }
        }
        else
        {
            if (isLastRow && (tableFlags & 0x40) > 0)
            {
                out = 1024;
            }
            else
            if ((tableFlags & 0x200) == 0)
            {
                // The band index skips row 0 when 0x20 is set, and an even index gives 32.
                // Example: rowPos 3 with 0x20 and lineCount 1 gives (3 - 1) / 1 = 2, even, so 32;
                // rowPos 2 gives 1 and so 16. A lineCount of 0 throws ArithmeticException.
                boolean isOdd = ((rowPos - ((tableFlags & 0x20) > 0 ? 1 : 0)) / lineCount & 1) == 0;
                out |= isOdd ? 32 : 16;
            }
        }

        return out;
    }

    /**
     * Column counterpart of getHorizontalBorderFlag. Column 0 gets 512 when 0x80 is set, or
     * otherwise 128 unless 0x400 is set. A last column gets 256 when 0x100 is set. Other columns
     * alternate between 128 and 64 unless 0x400 is set.
     */
    public static int getVerticalBorderFlag(int columnPos, boolean isLastColumn, int columnCount, int tableFlags)
    {
        int out = 0;

        if (columnPos == 0)
        {
            if ((tableFlags & 0x80) > 0)
            {
                out = 512;
            }
            else
            if ((tableFlags & 0x400) == 0)
            {
                out = 128;
            }
        }
        else
        {
            if (isLastColumn && (tableFlags & 0x100) > 0)
            {
                out = 256;
            }
            else
            if ((tableFlags & 0x400) == 0)
            {
                // Example: columnPos 2 without 0x80 and columnCount 1 gives index 2, even, so 128;
                // columnPos 3 gives 3 and so 64. A columnCount of 0 throws ArithmeticException.
                boolean isOdd = ((columnPos - ((tableFlags & 0x80) > 0 ? 1 : 0)) / columnCount & 1) == 0;
                out |= isOdd ? 128 : 64;
            }
        }

        return out;
    }
}
