/*
 * Resolves the effective table, row and cell properties for one document position by layering
 * direct cell, row and table properties over the conditional and whole-table formats of a table
 * style and its base styles, then over static defaults. A caller first positions the resolver with
 * setup or update. update re-reads table holders, direct properties, the table style and the
 * format mask only when the document, version, source, level or position range changed, and takes
 * a short path when the position is the start of the next row. Each positioning step recomputes
 * border flags and reconfigures the shared BorderConflictResolver. The getters then read this
 * shared state, and pluggable TableFormatLookup strategies choose which property group of each
 * style format they consult.
 */
package com.fenlerel.office.word.documentModel.properties;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.implementation.TablePropertiesHolder;
import com.fenlerel.office.word.documentModel.properties.elementsTree.ElementsTreeIterator;
import com.fenlerel.office.word.documentModel.styles.Style;
import com.fenlerel.office.word.documentModel.styles.Styles;
import com.fenlerel.office.word.documentModel.styles.TableStyle;
import com.fenlerel.office.word.view.Base.BoxRect;
import com.fenlerel.office.word.view.layout.TableCell;
import com.fenlerel.office.word.view.layout.TableLayout;

/**
 * One instance tracks a single position at a time: every setup or update overwrites the fields
 * that all getters read, so results describe only the most recent positioning call.
 */
public class TableStylePropertyResolver
{
    /**
     * Table nesting level being resolved; 0 means outside any table, and then the style-based
     * lookups return null and the cached getters return nothing. setup sets it to 1, and update
     * sets it to 0 when no usable holder is found.
     */
    int _tableLevel;
    /**
     * Border flags from property 518, plus position bits added in recomputeCellBorders: 0x800 for
     * a first-column cell, 0x400 for a last-column cell, 0x200 for first of row and 0x100 for last
     * of row. remapBorderId uses these bits to choose table-level border ids.
     */
    int conditionalFlags = 0;
    
    /**
     * Direct table properties, valid while the position stays inside [cellStart, cellEnd); update
     * reloads them when the position leaves that range.
     */
    ElementProperties tableProperties;
    
    Styles styles;
    
    /**
     * documentModel, propertySource and documentVersion form the key that update compares against;
     * any mismatch forces a full reload, and clear and setup set the version to -1 to force one.
     */
    DocumentModel documentModel;
    ElementRangeSink propertySource;
    int documentVersion;
    
    /**
     * Position range covered by the current state; an update outside it triggers a reload.
     */
    int tableStart;
    int tableLength;
    
    /**
     * Range over which tableProperties stays valid; update zeroes both ends to force
     * tableProperties to be re-read.
     */
    int cellStart;
    int cellEnd;
    
    /**
     * Either the raw flags given to setup or property 518 read by recomputeCellBorders; it is
     * ANDed with tableStyleMask to decide which conditional formats apply.
     */
    int tableStyleFlags;
    /**
     * Position where the next row holder begins; update takes the short path only when the
     * requested position equals it. It is set to -1 when the current holder carries table
     * properties, which disables that path.
     */
    int rowStart;
    /**
     * Whether the last holder visited carried its own row properties; updateCellPosition uses the
     * previous value to decide whether to reload rowProperties from propertySource.
     */
    boolean hasRowProperties;
    
    /**
     * Iterator over table holders starting at the position passed to update; null outside a table.
     */
    ElementsTreeIterator<TablePropertiesHolder> tableHolders = null;
    ElementProperties rowProperties;
    public ElementProperties cellProperties;
    
    Style tableStyle;
    /**
     * Mask built by toTableFlagsMask from property 1019 (or from the localMask given to setup)
     * that limits which conditional formats are considered.
     */
    int tableStyleMask;
    
    /**
     * Strategy that decides which property group of a TableStyle.TableFormat is read. resolveId
     * returns the id to look up for a conditional flag, or -1 to skip that format; findProperty
     * reads the id from the chosen group; collect copies the whole group into a cache.
     */
    interface TableFormatLookup
    {
        public Property findProperty(int idMso, TableStyle.TableFormat tableFormat, int flag);
        public int resolveId(int current, int flag, int idMso, int styleMask);
        
        public void collect(HashMapElementProperties hashMapElementProperties, TableStyle.TableFormat tableFormat);
    }
    
    /**
     * Reads a format's getTableProps group; getCellPropertyOrDefault uses it through
     * findTableStyleProperty.
     */
    static class TableCellFormatLookup implements TableFormatLookup
    {
        public final static TableCellFormatLookup conditionalInstance = new TableCellFormatLookup();

        @Override
        public Property findProperty(int idMso, TableStyle.TableFormat tableFormat, int flag)
        {
            ElementProperties elements = tableFormat.getTableProps();
            if (elements != null)
                return elements.getProperty(idMso);
            return null;
        }

        @Override
        public void collect(HashMapElementProperties cache,
                TableStyle.TableFormat tableFormat)
        {
            // collect is not supported, so this lookup must not be passed to
            // collectTableProperties.
            throw new UnsupportedOperationException();
        }

        @Override
        public int resolveId(int cellFlags, int flag, int idMso, int styleMask)
        {
            // The conditional format is consulted only when its flag is present in the masked
            // flags; otherwise -1 makes findStyleProperty skip it.
            if ((cellFlags & flag) == 0)
                return -1;
            return idMso;
        } 
    }
    
    /**
     * Reads a format's getCellProps group; findDirectProperty uses it to fall back from direct
     * cell properties to the table style.
     */
    static class TableOuterFormatLookup implements TableFormatLookup
    {
        public final static TableOuterFormatLookup outerInstance = new TableOuterFormatLookup();

        @Override
        public Property findProperty(int idMso, TableStyle.TableFormat tableFormat, int flag)
        {
            ElementProperties elements = tableFormat.getCellProps();
            if (elements != null)
                return elements.getProperty(idMso);
            return null;
        }
        
        @Override
        public void collect(HashMapElementProperties cache, 
                TableStyle.TableFormat tableFormat)
        {
            throw new UnsupportedOperationException();
        }        
        
        @Override
        public int resolveId(int cellFlags, int flag, int idMso, int styleMask)
        {
            if ((cellFlags & flag) == 0)
                return -1;
            return idMso;
        } 
    }
    
    /**
     * Reads a format's getParagraphProps group and supports collect, so collectCellProperties and
     * getTableCachedProperty can fill a cache from it.
     */
    static class RowFormatLookup implements TableFormatLookup
    {
        static final RowFormatLookup rowInstance = new RowFormatLookup();

        private RowFormatLookup()
        {
        }

        @Override
        public Property findProperty(int idMso, TableStyle.TableFormat tableFormat, int flag)
        {
            ElementProperties elements = tableFormat.getParagraphProps();
            if (elements != null)
                return elements.getProperty(idMso);
            return null;
        }

        @Override
        public void collect(HashMapElementProperties cache,
                TableStyle.TableFormat tableFormat)
        {
            ElementProperties elements = tableFormat.getParagraphProps();
            if (elements != null)
                elements.copyTo(cache);
        }

        @Override
        public int resolveId(int cellFlags, int flag, int idMso, int styleMask)
        {
            if ((cellFlags & flag) == 0)
                return -1;
            return idMso;
        } 
    }
    
    /**
     * Reads a format's getSpanProps group; getCellCachedProperty uses its collect to fill
     * cellPropertyCache.
     */
    static class ParagraphFormatLookup implements TableFormatLookup
    {
        final static ParagraphFormatLookup paragraphInstance = new ParagraphFormatLookup();

        private ParagraphFormatLookup()
        {
        }

        @Override
        public Property findProperty(int idMso, TableStyle.TableFormat tableFormat, int flag)
        {
            ElementProperties elements = tableFormat.getSpanProps();
            if (elements != null)
                return elements.getProperty(idMso);
            return null;
        }

        @Override
        public void collect(HashMapElementProperties cache,
                TableStyle.TableFormat tableFormat)
        {
            ElementProperties elements = tableFormat.getSpanProps();
            if (elements != null)
                elements.copyTo(cache);
        }

        @Override
        public int resolveId(int cellFlags, int flag, int idMso, int styleMask)
        {
            if ((cellFlags & flag) == 0)
                return -1;
            return idMso;
        } 
    }
    
    /**
     * Border-specific lookup for ids 508 to 511 that, for a conditional format whose flag does not
     * apply to this cell, can redirect the lookup to the opposite-side id and pick between ids 512
     * and 513 depending on the edge kind of the flag. configure stores initial copies of the
     * neighbour values so that resolveId can restore them after a redirect.
     */
    static class BorderConflictResolver implements TableFormatLookup
    {
        private boolean valid = false;
        
        private int initialLeftFlags;
        /**
         * In recomputeCellBorders these slots receive row indices of neighbouring cells passed in
         * the order right, left, bottom, top, so leftCellFlags holds the right neighbour's index.
         * resolveId temporarily replaces one of them with tableFlags during a redirect.
         */
        private int leftCellFlags;
        private int initialRightFlags;
        private int rightCellFlags;
        private int initialTopFlags;
        private int topCellFlags;
        private int initialBottomFlags;
        private int bottomCellFlags;
        private int tableFlags;
        
        private int initialConditionalFlags;
        /**
         * Flags whose bits 0x800, 0x400, 0x200 and 0x100 findProperty tests to decide isFirst;
         * resolveId swaps in a neighbour's value when it redirects.
         */
        private int currentFlags;
        
        /**
         * For a start-edge flag (128, 64, 512 or 256) this returns id 513 only when the cell is
         * not first, the flag is 128 or 64, and tableStyleFlags contains it; otherwise it returns
         * 510. For an end-edge flag, it returns 510 for the first cell and 513 for others. For
         * example, flag 64, isFirst false and tableStyleFlags 64 give 513.
         */
        private static Property selectLeftBorder(boolean isFirst,
                ElementProperties fmt, int styleFmtMask, int tableStyleFlags)
        {
            if (isStartEdgeFlag(styleFmtMask))
            {
                if (!isFirst && !isStartOnlyFlag(styleFmtMask) && (tableStyleFlags & styleFmtMask) != 0)
                    return fmt.getProperty(513);
                return fmt.getProperty(510);
            }
            else if (isEndEdgeFlag(styleFmtMask))
            {
                if (isFirst)
                    return fmt.getProperty(510);
                else
                    return fmt.getProperty(513);
            }
            else
                return fmt.getProperty(510);
        }
        
        private static Property selectRightBorder(boolean isFirst, 
                ElementProperties fmt, int styleFmtMask, int tableStyleFlags)
        {
            if (isStartEdgeFlag(styleFmtMask))
            {
                if (!isFirst && !isStartOnlyFlag(styleFmtMask) && (tableStyleFlags & styleFmtMask) != 0)
                    return fmt.getProperty(513);
                return fmt.getProperty(511);
            }
            else if (isEndEdgeFlag(styleFmtMask))
            {
                if (isFirst)
                    return fmt.getProperty(511);
                else
                    return fmt.getProperty(513);
            }
            else
                return fmt.getProperty(511);
        }
        
        /**
         * This mirrors selectLeftBorder on the other axis: a start-edge flag gives 508 for the
         * first cell and 512 otherwise, and an end-edge flag gives 512 only for a non-first cell
         * whose flag is 32 or 16 and is set in tableStyleFlags. All other flags give 508.
         */
        private static Property selectTopBorder(boolean isFirst, 
                ElementProperties fmt, int styleFmtMask, int tableStyleFlags)
        {
            if (isStartEdgeFlag(styleFmtMask))
            {
                if (isFirst)
                    return fmt.getProperty(508);
                else
                    return fmt.getProperty(512);
            }
            else if (isEndEdgeFlag(styleFmtMask))
            {
                if (!isFirst && !isEndOnlyFlag(styleFmtMask) && (tableStyleFlags & styleFmtMask) != 0)
                    return fmt.getProperty(512);
                return fmt.getProperty(508);
            }
            else
                return fmt.getProperty(508);
        }
        
        private static Property selectBottomBorder(boolean isFirst, 
                ElementProperties fmt, int styleFmtMask, int tableStyleFlags)
        {
            if (isStartEdgeFlag(styleFmtMask))
            {
                if (isFirst)
                    return fmt.getProperty(509);
                else
                    return fmt.getProperty(512);
            }
            else if (isEndEdgeFlag(styleFmtMask))
            {
                if (!isFirst && !isEndOnlyFlag(styleFmtMask) && (tableStyleFlags & styleFmtMask) != 0)
                    return fmt.getProperty(512);
                return fmt.getProperty(509);
            }
            else
                return fmt.getProperty(509);
        }
        
        /**
         * The four flag groups correspond to bit values that appear in styleFlagBits and in the
         * results of computeHorizontalBorder and computeVerticalBorder.
         */
        private static boolean isStartEdgeFlag(int styleFmtMask)
        {
            return styleFmtMask == 128 || styleFmtMask == 64 ||
                    styleFmtMask == 512 || styleFmtMask == 256;
        }

        private static boolean isEndEdgeFlag(int styleFmtMask)
        {
            return styleFmtMask == 32 || styleFmtMask == 16 ||
                    styleFmtMask == 2048 || styleFmtMask == 1024;
        }

        private static boolean isEndOnlyFlag(int styleFmtMask)
        {
            return styleFmtMask == 2048 || styleFmtMask == 1024;
        }

        private static boolean isStartOnlyFlag(int styleFmtMask)
        {
            return styleFmtMask == 512 || styleFmtMask == 256; 
        }
        
        @Override
        public Property findProperty(int idMso, TableStyle.TableFormat tableFormat, int flag)
        {
            Property ret;
            // A flag of -1 marks the whole-table format from findFormatProperty, and its borders
            // are read from the table group instead of the cell group.
            if (flag == -1)
                ret = getBorderFormatProperty(tableFormat.getTableProps(), idMso);
            else
            {
                ElementProperties fmt = tableFormat.getCellProps();
                if (fmt != null)
                {
                    if (idMso == 508)
                    {
                        // With id 508, isFirst comes from bit 0x800 of currentFlags. If the
                        // edge-based choice finds nothing and the flag is set in rightCellFlags,
                        // the lookup falls back to the bottom-side choice for a non-first cell.
                        // The other three ids follow the same pattern with their own bit and
                        // neighbour slot.
                        boolean isFirst = (currentFlags & 0x800) > 0;
                        
                        ret = selectTopBorder(isFirst, fmt, flag, rightCellFlags);
                        if (ret == null && (rightCellFlags & flag) > 0)
                            ret = selectBottomBorder(false, fmt, flag, flag);
                        
                        return ret;
                    }
                    else if (idMso == 509)
                    {
                        boolean isFirst = (currentFlags & 0x400) > 0;
                        
                        ret = selectBottomBorder(isFirst, fmt, flag, leftCellFlags);
                        if (ret == null && (leftCellFlags & flag) > 0)
                            ret = selectTopBorder(false, fmt, flag, flag);
                        
                        return ret;
                    }
                    else if (idMso == 510)
                    {
                        boolean isFirst = (currentFlags & 0x200) > 0;

                        ret = selectLeftBorder(isFirst, fmt, flag, bottomCellFlags);
                        if (ret == null && (bottomCellFlags & flag) > 0)
                            ret = selectRightBorder(false, fmt, flag, flag);
                        
                        return ret;
                    }
                    else if (idMso == 511)
                    {
                        boolean isFirst = (currentFlags & 0x100) > 0;
                        
                        ret =  selectRightBorder(isFirst ,fmt, flag, topCellFlags);
                        if (ret == null && (topCellFlags & flag) > 0)
                            ret = selectLeftBorder(false, fmt, flag, flag);
                        
                        return ret;
                    }
                }
                // Ids other than 508 to 511, or a format with no cell group, give null here.
                ret = null;
            }
            
            return ret;
        }

        @Override
        public void collect(HashMapElementProperties hashMapElementProperties,
                TableStyle.TableFormat tableFormat)
        {
            throw new UnsupportedOperationException();
        }
        
        /**
         * Stores each value twice, as current and initial, and marks the resolver valid. After
         * this, update no longer forces a reload for a layout-driven call.
         */
        public void configure(int left, int right, int top, int bottom, int tableFmtFlags, int conditionalFlags)
        {
            valid = true;
            
            leftCellFlags = initialLeftFlags = left;
            rightCellFlags = initialRightFlags = right;
            topCellFlags = initialTopFlags = top;
            bottomCellFlags = initialBottomFlags = bottom;
            tableFlags = tableFmtFlags;
            currentFlags = initialConditionalFlags = conditionalFlags;
        }
        
        /**
         * Called when update has no layout or cell; a later update with a layout then takes the
         * full reload path.
         */
        public void invalidate()
        {
            valid = false;
        }
        
        public boolean isValid()
        {
            return valid;
            
        }        
        /**
         * The cast requires that the stored property is a BorderProperty.
         */
        public Property getBorderFormatProperty(ElementProperties props, int idMso)
        {
            if (props != null)
                return (BorderProperty)props.getProperty(idMso);
            
            return null;
        }

        // When the flag does not apply to this cell, a border may still come from
        // the neighbouring cell's opposite side; otherwise the state is reset.
        @Override
        public int resolveId(int cellFlags, int flag, int idMso, int styleMask)
        {
            // A redirect changes the neighbour slot used by findProperty for the returned id. For
            // example, id 508 redirected to 509 sets leftCellFlags to tableFlags, so the 509
            // branch of findProperty compares against the table flags and takes isFirst from bit
            // 0x400 of the borrowed currentFlags.
            if ((cellFlags & flag) == 0)
            {
                if (idMso == 508)
                {
                    if ((rightCellFlags & styleMask & flag) != 0)
                    {
                        leftCellFlags = tableFlags;
                        currentFlags = rightCellFlags;
                        return 509;
                    }
                }
                else if (idMso == 509)
                {
                    if ((leftCellFlags & styleMask & flag) != 0)
                    {
                        rightCellFlags = tableFlags;
                        currentFlags = leftCellFlags;
                        return 508;
                    }
                }
                else if (idMso == 510)
                {
                    if ((bottomCellFlags & styleMask & flag) != 0)
                    {
                        topCellFlags = tableFlags;
                        currentFlags = bottomCellFlags;
                        return 511;
                    }
                }
                else if (idMso == 511)
                {
                    if ((topCellFlags & styleMask & flag) != 0)
                    {
                        bottomCellFlags = tableFlags;
                        currentFlags = topCellFlags;
                        return 510;
                    }
                }
                
                // If no redirect applies, all slots return to their configured values before this
                // format is skipped, so a redirect made for an earlier flag does not affect later
                // flags.
                leftCellFlags = initialLeftFlags;
                rightCellFlags = initialRightFlags;
                topCellFlags = initialTopFlags;
                bottomCellFlags = initialBottomFlags;
                currentFlags = initialConditionalFlags;
                
                if ((cellFlags & flag) == 0)
                    return -1;
            }
            
            return idMso;
        }
    }
    
    // Conditional format flags in lookup priority order
    private static final int[] styleFlagBits = new int[] {
        2,
        1,
        8,
        4,
        1024,
        2048,
        256,
        512,
        16,
        32,
        64,
        128,
        4096,
    };
    
    /**
     * Checks only this style's own formats and leaves its base chain to the callers. Flags are
     * tried in styleFlagBits order and the first hit wins; the whole-table format is tried last
     * with flag -1. For example, with tableStyleFlags 3 and mask 15, flag 2 is tried before flag
     * 1, and flag 8 is skipped by resolveId.
     */
    private Property findStyleProperty(Style style, int idMso, TableFormatLookup lookup)
    {
        if (!(style instanceof TableStyle))
            return null;
        
        TableStyle tableStyle = (TableStyle)style;
        
        Property p = null;
        
        // Masking with tableStyleMask means flag 4096 never passes, because toTableFlagsMask never
        // sets that bit.
        int flags = this.tableStyleFlags & this.tableStyleMask;

        for (int currentFlag : styleFlagBits)
        {
            // For BorderConflictResolver, resolveId may change realIdMso and update resolver
            // state; the other lookups only filter by flag.
            int realIdMso = lookup.resolveId(flags, currentFlag, idMso, tableStyleMask);
            if (realIdMso != -1)
            {
                p = findFormatProperty(tableStyle.getConditionalFormat(currentFlag), realIdMso, lookup, currentFlag);
                if (p != null)
                    return p;
            }
        }
        
        p = findFormatProperty(((TableStyle)style).getWholeTableFormat(), idMso, lookup, -1);
        
        return p;
    }
    
    /**
     * A null format yields null, so a style that lacks a conditional format for a flag is passed
     * over silently.
     */
    private Property findFormatProperty(TableStyle.TableFormat tableFormat, int idMso, 
            TableFormatLookup lookup, int fmtMask)
    {
        if (tableFormat == null)
            return null;
        
        return lookup.findProperty(idMso, tableFormat, fmtMask);
        
    }    
    
    /**
     * Recurses into the base style first, so the derived style's groups are copied afterwards. The
     * base chain must end at an id for which getStyle returns null, because each base style is
     * visited recursively.
     */
    private void collectStyleChain(Style style, HashMapElementProperties cache, TableFormatLookup lookup)
    {
        int basedOn = style.getBaseId();
        Style basedStyle = this.styles.getStyle(basedOn);
        
        if (basedStyle != null)
            collectStyleChain(basedStyle, cache, lookup);
        
        if (style instanceof TableStyle)
        {
            TableStyle tableStyle = (TableStyle)style;
            collectFormatProperties(tableStyle.getWholeTableFormat(), cache, lookup);
            collectFormatProperties(tableStyle.getWholeTableCondFormat(), cache, lookup);

            int flags = this.tableStyleFlags & this.tableStyleMask;

            // Walks styleFlagBits backwards, so the highest-priority formats are copied last.
            for (int i = styleFlagBits.length - 1; i >= 0; --i)
            {
                int currentFlag = styleFlagBits[i];
                if ((flags & currentFlag) != 0)
                {
                    collectFormatProperties(tableStyle.getConditionalFormat(currentFlag), cache, lookup);
                }
            }
        }
    }

    private void collectFormatProperties(
            TableStyle.TableFormat tableFormat,
            HashMapElementProperties cache,
            TableFormatLookup lookup)
    {
        if (tableFormat != null)
        {
            lookup.collect(cache, tableFormat);
        }
    }
    
    /**
     * Rows in one band of the style's banded rows (property 1020 of the whole table), 1 when the
     * style sets none.
     */
    public static int getRowBandSize(TableStyle style)
    {
        IntProperty size = style.getRowBandSize();
        return size != null ? size.getValue() : 1;
    }

    /**
     * Columns in one band of the style's banded columns (property 1021), 1 when unset.
     */
    public static int getColumnBandSize(TableStyle style)
    {
        IntProperty size = style.getColumnBandSize();
        return size != null ? size.getValue() : 1;
    }

    /**
     * Width type 0 gives 0, type 2 gives the stored value and type 3 gives the constant 40. Any
     * other type fails the assertion when assertions are enabled and otherwise returns the stored
     * value; a null property gives 0.
     */
    public static int widthValueOf(WidthProperty wp)
    {
        if (wp == null)
            return 0;
        
        switch (wp.getType())
        {
        case 0:
            return 0;
        case 2:
            return wp.getValue();
        case 3:
            return 40;
        default:
            assert false;
        }
        
        return wp.getValue();        
    }
    
    /**
     * Border styles 0 and 1 and a missing border give width 0; otherwise the size is divided by 8,
     * so _size 12 gives 1.5.
     */
    public static float getBorderWidth(BorderProperty bp)
    {
        if (bp == null || bp.getBorderStyle() == 1 
                || bp.getBorderStyle() == 0)
            return 0;
        
        return bp._size / 8.0f;
    }
    
    /**
     * A missing border or an auto or missing color gives 0xff000000, and border styles 0 and 1
     * give 0xff639ae7.
     */
    public static int getBorderColor(BorderProperty bp)
    {
        if (bp == null)
            return 0xff000000;
        
        if (bp.getBorderStyle() == 0 
                || bp.getBorderStyle() == 1)
            return 0xff639ae7;
        
        ColorProperty cp = bp.getColor();
        if (cp == null || cp.isAutoColor())
            return 0xff000000; 
        
        return cp.getColor();
    }
    
    /**
     * Despite the name, this returns the style's row band size when it is set, and otherwise the
     * default table property 1020; unlike getRowBandSize it does not fall back to 1.
     */
    public static int getDefaultLeftMargin(Style style)
    {
        if (style != null && style instanceof TableStyle)
        {
            IntProperty tmr = ((TableStyle)style).getRowBandSize();
            if (tmr != null)
                return tmr.getValue();

        }
        
        return ((IntProperty)TableProperties.defaultTableProperties.getProperty(1020)).getValue();
    }
    
    /**
     * This returns the style's column band size when it is set, and otherwise the default table
     * property 1021.
     */
    public static int getDefaultRightMargin(Style style)
    {
        if (style != null && style instanceof TableStyle)
        {
            IntProperty tmr = ((TableStyle)style).getColumnBandSize();
            if (tmr != null)
                return tmr.getValue();
        }
        
        return ((IntProperty)TableProperties.defaultTableProperties.getProperty(1021)).getValue();
    }
    
    /**
     * Short path used by update when pos equals rowStart; the caller has already checked that the
     * iterator has another holder. It skips holders nested deeper than _tableLevel, and lastPos
     * ends at the position of the last skipped holder, or at the old rowStart when none was
     * skipped.
     */
    private void updateCellPosition(TableLayout tableLayout, TableCell tCell)
    {
        int lastPos = rowStart;
        
        int tmp = rowStart;
        int nextPos;
        TablePropertiesHolder holder;
        while (true)
        {
            nextPos = tableHolders.nextPosition();
            holder = tableHolders.next();
            if (holder.getLevel() <= _tableLevel || !tableHolders.hasNext())
                break;
            lastPos = nextPos;
        }

        // hasRowProperties still describes the previous holder here; when it was true, row
        // properties are re-read from the source at the old rowStart before the flag is replaced
        // below.
        if (hasRowProperties)
            rowProperties = propertySource.getTableProperties(tmp, _tableLevel, ElementPropertiesType.tableRowProperties);
        
        hasRowProperties = holder.hasProperties(ElementPropertiesType.tableRowProperties);
        cellProperties = holder.getProperties(ElementPropertiesType.cellProperties);

        // A holder that carries table properties sets rowStart to -1, so the next update cannot
        // take the short path.
        if (holder.hasProperties(ElementPropertiesType.tableProperties))
            rowStart = -1;
        else
            rowStart = nextPos;

        // The borders are recomputed before tableStart and tableLength change, so the range now
        // covers only the skipped nested holders up to the next row.
        recomputeCellBorders(tableLayout, tCell);

        tableStart = lastPos;  
        tableLength = nextPos - tableStart;
    }
    
    /**
     * Lazily filled by getTableCachedProperty and getCellCachedProperty; clearCaches empties both
     * and marks them stale whenever cell borders are recomputed or the position leaves a table.
     */
    HashMapElementProperties tablePropertyCache = new HashMapElementProperties();
    boolean tablePropertyCacheValid = false;
    
    HashMapElementProperties cellPropertyCache = new HashMapElementProperties();
    boolean cellPropertyCacheValid = false;
    
    private void clearCaches()
    {
        tablePropertyCache.removeAll();
        tablePropertyCacheValid = false;
        
        cellPropertyCache.removeAll();
        cellPropertyCacheValid = false;
    }
    
    /**
     * The only border resolver; setup and recomputeCellBorders configure it, and getBorderProperty
     * passes it to findTableProperty.
     */
    BorderConflictResolver borderResolver = new BorderConflictResolver();
    
    /**
     * For the first index, this returns 0x200 when flag 0x80 is set, otherwise 0x80 when flag
     * 0x400 is clear. Later indices return 0x100 when hasMore and flag 0x100 are set; otherwise,
     * when 0x400 is clear, the index (less 1 if 0x80 is set) divided by columnCount chooses 0x80
     * for even bands and 0x40 for odd. For example, idx 5, columnCount 2 and tableFlags 0x80 give
     * count 4, band 2, result 0x80. A zero columnCount throws ArithmeticException on that branch.
     */
    public static int computeHorizontalBorder(int idx, boolean hasMore, int columnCount, int tableFlags)
    {
        int ret = 0;
        
        if (idx == 0)
        {
            if ((tableFlags & 0x80) > 0)
                ret = 0x200;
            else if ((tableFlags & 0x400) == 0)
                ret = 0x80;
        }
        else
        {
            if (hasMore && (tableFlags & 0x100) > 0)
                ret = 0x100;
            else if ((tableFlags & 0x400) == 0)
            {
                int count = idx - ((tableFlags & 0x80) > 0 ? 1 : 0);
                
                ret |= ((count / columnCount) & 1) == 0 ? 0x80 : 0x40;
            }
        }
        
        return ret;
    }
    
    /**
     * Same scheme with bits 0x20, 0x800, 0x200, 0x40, 0x400 and 0x10. For example, idx 2,
     * columnCount 1 and tableFlags 0x20 give count 1, an odd band, so the result is 0x10.
     */
    public static int computeVerticalBorder(int idx, boolean hasMore, int columnCount, int tableFlags)
    {
        int ret = 0;
        
        if (idx == 0)
        {
            if ((tableFlags & 0x20) > 0)
                ret = 0x800;
            else if ((tableFlags & 0x200) == 0)
                ret = 0x20;
        }
        else
        {
            if (hasMore && (tableFlags & 0x40) > 0)
                ret = 0x400;
            else if ((tableFlags & 0x200) == 0)
            {
                int count = idx - ((tableFlags & 0x20) > 0 ? 1 : 0);
                
                ret |= ((count / columnCount) & 1) == 0 ? 0x20 : 0x10;
            }
        }
        
        return ret;
        
    }
    
    /**
     * Caches are cleared first because the flags that select conditional formats change here.
     */
    private void recomputeCellBorders(TableLayout tableLayout, TableCell tCell)
    {
        clearCaches();
       
        // Property 518 is read from direct cell properties only, and it replaces any flags given
        // to setup.
        conditionalFlags = tableStyleFlags = getTableBorderFlags();

        if (tableLayout == null || tCell == null)
            borderResolver.invalidate();
        else
        {
            TableLayout.PositionIterator pi = tableLayout.getPosition(tCell);
            if (tableLayout.isFirstColumnCell(tCell))
                conditionalFlags |= 0x800;
            if (tableLayout.isLastColumnCell(tCell))
                conditionalFlags |= 0x400;
            if (tableLayout.isFirstOfRow(pi))
                conditionalFlags |= 0x200;
            if (tableLayout.isLastOfRow(tableLayout.getRowOfPosition(pi), pi))
                conditionalFlags |= 0x100;
            
            int cellIdx = tableLayout.getCellIndex(tCell);
            int left = tableLayout.getAdjacentCell(cellIdx, true);
            int right = tableLayout.getAdjacentCell(cellIdx, false);
            // A missing neighbour (-1) becomes index 0. The cells before and after are read only
            // when the cell is not first or last of its row, so getCell is never asked for index
            // -1 through this path when the layout reports first-of-row correctly.
            int leftIdx = left != -1 ? tableLayout.getCell(left).getRowIndex() : 0;
            int rightIdx = right != -1 ? tableLayout.getCell(right).getRowIndex() : 0;
            int topIdx = (conditionalFlags & 0x200) == 0 ? tableLayout.getCell(cellIdx - 1).getRowIndex() : 0;
            int bottomIdx = (conditionalFlags & 0x100) == 0 ? tableLayout.getCell(cellIdx + 1).getRowIndex() : 0;
            
            borderResolver.configure(rightIdx, leftIdx, bottomIdx, topIdx, tableStyleFlags, 
                                            conditionalFlags);
        }
    }
    
    /**
     * Bits 1, 2, 4 and 8 are always allowed. Local bits 0x20, 0x40, 0x80 and 0x100 enable 0x800,
     * 0x400, 0x200 and 0x100; a clear 0x200 enables 0x30, and a clear 0x400 enables 0xc0. For
     * example, localMask 0x420 gives 0x83F.
     */
    public static int toTableFlagsMask(int localMask)
    {
        int tableMask = 15;
        
        if ((localMask & 0x20) != 0)
        	tableMask |= 0x800;
        
        if ((localMask & 0x40) != 0)
            tableMask |= 0x400;
        
        if ((localMask & 0x80) != 0)
            tableMask |= 0x200;
        
        if ((localMask & 0x100) != 0)
            tableMask |= 0x100;
        
        if ((localMask & 0x200) == 0)
            tableMask |= 0x30;
        
        if ((localMask & 0x400) == 0)
            tableMask |= 0xc0;
        
        return tableMask;
    }

    /**
     * Positions the resolver from explicit flags and neighbour indices without reading the
     * document. normalViewFlag chooses getStyles or getSynchronizedStyles, but a later reload in
     * update replaces styles with getStyles. documentVersion -1 makes the next update reload.
     */
    public void setup(DocumentModel documentModel, 
            int conditionalFlags, int tableFlags, Style tableStyle, int leftIdx, int rightIdx,
            int bottomIdx, int topIdx, boolean normalViewFlag, int localMask)
    {
        this.tableStyleMask = toTableFlagsMask(localMask);
        
        styles = normalViewFlag ? documentModel.getStyles() : documentModel.getSynchronizedStyles();
        
        this.documentModel = documentModel;
        
        this.documentVersion = -1;
        this._tableLevel = 1;
        
        this.tableProperties = null;
        this.rowProperties = null;
        this.cellProperties = null;
        
        this.tableStyle = tableStyle;
        
        this.conditionalFlags = conditionalFlags;
        this.tableStyleFlags = tableFlags;
        
        // Unlike recomputeCellBorders, the indices are passed to configure in the given left,
        // right, bottom, top order.
        borderResolver.configure(leftIdx, rightIdx, bottomIdx, topIdx, 
                this.tableStyleFlags, this.conditionalFlags);
        
        clearCaches();
    }
    
    /**
     * Without a layout or cell, recomputing borders invalidates the border resolver.
     */
    public void update(DocumentModel documentModel, ElementRangeSink documentData, int pos, int level)
    {
        this.update(documentModel, documentData, pos, level, null, null);
    }
    
    public void update(DocumentModel documentModel, ElementRangeSink documentData, int pos, int level, TableLayout tableLayout, TableCell tCell)
    {
        // Short path: same key, same positive level, the position at the start of the next row,
        // and holders remaining.
        if (tableHolders != null && pos == rowStart 
               && documentModel == this.documentModel && documentModel.getDocumentVersion() == documentVersion && documentData == propertySource
               && level == _tableLevel && level > 0 && tableHolders.hasNext())
        {
            updateCellPosition(tableLayout, tCell);
        }
        else
        {
            // If none of these conditions hold, nothing is recomputed and only the key below is
            // refreshed.
            if (documentModel != this.documentModel || documentData != this.propertySource || documentModel.getDocumentVersion() != documentVersion 
                    || pos < tableStart || pos >= tableStart + tableLength || _tableLevel != level 
                    || (tableLayout != null && tCell != null && !borderResolver.isValid()))
            {
                this.styles = documentModel.getStyles();
                
                // The comparisons here and below use the previous key, which is why the key fields
                // are assigned only at the end of the method.
                if (documentModel != this.documentModel || documentModel.getDocumentVersion() != documentVersion
                        || documentData != this.propertySource || (level > 0 && _tableLevel != level))
                {
                    tableProperties = null;
                    cellStart = 0;
                    cellEnd = 0;
                }
                
                this._tableLevel = level;
                
                if (_tableLevel > 0)
                {
                    tableHolders = documentData.getTablesIterator(pos);

                    if (tableHolders.hasNext())
                    {
                        TablePropertiesHolder holder;
                        int nextPos;
                        
                        boolean isCell = false;
                        
                        // Skips holders nested deeper than the requested level; isCell records
                        // whether one at or above that level was found before the iterator ran
                        // out.
                        do
                        {
                            nextPos = tableHolders.nextPosition();
                            holder = tableHolders.next();
                            if (holder.getLevel() > _tableLevel)
                                continue;

                            isCell = true;

                            break;
                        }
                        while (tableHolders.hasNext());
                        
                        
                        // No such holder, or a holder to which table properties apply, leaves the
                        // resolver outside a table at level 0.
                        if (!isCell || holder.isApplicable(ElementPropertiesType.tableProperties))
                        {
                            tableHolders = null;
                            
                            clearCaches();
                            
                            this._tableLevel = 0;
                        }
                        else
                        {                            
                            if (documentModel != this.documentModel 
                                    || documentModel.getDocumentVersion() != documentVersion
                                    || documentData != this.propertySource 
                                    || pos < cellStart
                                    || pos >= cellEnd)
                            {
                                // Table properties, the table style and the flag mask are reloaded
                                // only when the key changed or pos has left [cellStart, cellEnd);
                                // a neighbouring cell of the same table reuses them.
                                tableProperties = documentData.getTableProperties(pos, _tableLevel, ElementPropertiesType.tableProperties);

                                cellStart = documentData.findTableElementStart(pos, _tableLevel, ElementPropertiesType.tableProperties);
                                cellEnd = cellStart + documentData.getTableElementLength(cellStart, _tableLevel, ElementPropertiesType.tableProperties);

                                tableStyle = null;
                                
                                // Property 0 holds a style id, and only a TableStyle is kept, so
                                // tableStyle is either null or a TableStyle.
                                IntProperty tsip = (IntProperty)tableProperties.getProperty(0);
                                if (tsip != null)
                                {
                                    tableStyle = styles.getStyle(tsip.getValue());
                                    if (!(tableStyle instanceof TableStyle))
                                        tableStyle = null;
                                }
                                
                                // Property 1019 falls back to the default table properties and
                                // provides the local mask for toTableFlagsMask.
                                IntProperty tmp = (IntProperty)tableProperties.getProperty(1019);
                                if (tmp == null)
                                    tmp = (IntProperty)TableProperties.defaultTableProperties.getProperty(1019);
                                
                                int tableStyleFlags = tmp.getValue();

                                this.tableStyleMask = toTableFlagsMask(tableStyleFlags);
                            }

                            cellProperties = holder.getProperties(ElementPropertiesType.cellProperties);

                            if (holder.hasProperties(ElementPropertiesType.tableRowProperties))
                            {
                                rowProperties = holder.getProperties(ElementPropertiesType.tableRowProperties);
                                hasRowProperties = true;
                            }
                            else
                            {
                                hasRowProperties = false;
                                // When the holder carries no row properties, they are looked up
                                // from the source at pos instead.
                                rowProperties = documentData.getTableProperties(pos, _tableLevel, ElementPropertiesType.tableRowProperties);
                            }
                            
                            rowStart = nextPos;
                            
                            recomputeCellBorders(tableLayout, tCell);
                        }
                    }
                    else
                    {
                        tableHolders = null;

                        clearCaches();
                        
                        this._tableLevel = 0;
                    }
                }

                // Every reload, including one that ends at level 0, resets the covered range from
                // the source.
                tableStart = documentData.getTableStart(pos);
                tableLength = documentData.getTableEnd(pos) - tableStart;
            }

            this.documentModel = documentModel;
            this.propertySource = documentData;
            this.documentVersion = documentModel.getDocumentVersion();
        }
    }

    /**
     * main selects level 0, meaning outside any table; otherwise level 1 is used.
     */
    public void update(DocumentModel documentModel, ElementRangeSink documentData, int pos, boolean main)
    {
        update(documentModel, documentData, pos, main ? 0 : 1);
    }
    
    /**
     * Does nothing outside a table or without a table style. The lookup must implement collect, so
     * only RowFormatLookup or ParagraphFormatLookup can be passed.
     */
    public void collectTableProperties(HashMapElementProperties cache, TableFormatLookup lookup)
    {
        if (_tableLevel > 0 && tableStyle != null)
        {
            collectStyleChain(tableStyle, cache, lookup);
        }       
    }

    public int getTableLevel()
    {
        return _tableLevel;
    }

    /**
     * Reads property 518 from direct cell properties only (the second argument false skips the
     * style fallback); a missing property gives 0.
     */
    public int getTableBorderFlags()
    {
        int ret = 0;
        
        IntProperty prop = (IntProperty)findDirectProperty(518, false);
        if (prop != null)
            ret |= prop.getValue();
        
        return ret;
    }
    
    /**
     * The row's width takes precedence over table property 1001. When the row has no width,
     * tableProperties must have been loaded by update, because it is read without a null check.
     */
    public int getRowWidth()
    {
        Property wp = null;
        
        if (rowProperties != null)
            wp = rowProperties.getProperty(TableRowProperties.rowWidthId);
        
        if (wp == null)
            wp = tableProperties.getProperty(1001);
        
        if (wp != null)
            return widthValueOf((WidthProperty)wp);
        
        return 0;
    }
    
    /**
     * Property 517 selects the color source: 0 or missing gives 0, 1 reads 516 and any other value
     * reads 515. An auto or missing color also gives 0, unlike getBorderColor, which uses
     * 0xff000000.
     */
    public int getCellBorderColor()
    {
        IntProperty tp = (IntProperty)getDirectProperty(517);
        int t = tp != null ? tp.getValue() : 0;
        
        ColorProperty cp = null;
        if (t==0)
            return 0x0;
        else if (t==1)
            cp = (ColorProperty)getDirectProperty(516);
        else
            cp = (ColorProperty)getDirectProperty(515);
            
        if (cp == null || cp.isAutoColor())
            return 0x0; 

        return cp.getColor();
    }
    
    /**
     * Direct cell properties come first; when the second argument is true, a miss falls through to
     * findTableProperty with the lookup that reads cell groups of the style formats.
     */
    public Property findDirectProperty(int idMso, boolean safe)
    {
        Property p = null;
                
        if (cellProperties != null)
            p = cellProperties.getProperty(idMso);
        
        if (p == null && safe)
            p = findTableProperty(idMso, TableOuterFormatLookup.outerInstance);
        
        return p;
    }
    
    /**
     * Walks the table style and its base chain, trying each style's conditional formats and then
     * its whole-table format. Inside a table, default table properties are the final fallback;
     * outside a table the result is null.
     */
    public Property findTableStyleProperty(int idMso, TableFormatLookup lookup)
    {
        Property p = null;
        
        if (_tableLevel > 0)
        {            
            Style style = tableStyle;
            
            while (style != null)
            {
                p = findStyleProperty(style, idMso, lookup);                
                if (p != null)
                    return p;
                
                int basedOn = style.getBaseId();
                style = this.styles.getStyle(basedOn);
            }
            
            if (p ==  null)
                p = TableProperties.defaultTableProperties.getProperty(idMso);
        }
        
        return p;
    }
    
    /**
     * Lookup runs in four stages. The first searches the style chain through the given lookup. The
     * second reads direct table properties at the remapped id. The third reads the chain's
     * whole-table formats at the remapped id. The last reads the cell defaults at the original id.
     * Outside a table the result is null.
     */
    public Property findTableProperty(int idMso, TableFormatLookup lookup)
    {
        Property p = null;
        
        if (_tableLevel > 0)
        {            
            Style style = tableStyle;
            
            while (style != null)
            {
                p = findStyleProperty(style, idMso, lookup);                
                if (p != null)
                    return p;
                
                int basedOn = style.getBaseId();
                style = this.styles.getStyle(basedOn);
            }

            int tableIdMso = remapBorderId(idMso, conditionalFlags);
            
            if (tableIdMso != -1 && tableProperties != null)
                p = tableProperties.getProperty(tableIdMso);
            
            if (p ==  null)
            {
                style = tableStyle;
                            
                while (style != null)
                {
                    assert style instanceof TableStyle;
                    p = findFormatProperty(((TableStyle)style).getWholeTableFormat(), tableIdMso, lookup, -1);                
                    if (p != null)
                        return p;

                    int basedOn = style.getBaseId();
                    style = this.styles.getStyle(basedOn);
                }

                if (p == null)
                    p = CellProperties.defaults.getProperty(idMso);                
            }
        }
        
        return p;
    }

    // Maps a cell property id to the matching table-level property id
    static int remapBorderId(int idMso, int conditionalFlags)
    {
        int ret = idMso;
        
        if ((idMso >= 515 && idMso <= 517) 
                || (idMso >= 504 && idMso <= 507))
        {
            ret = idMso - 504 + 1003;
        }
        else if (idMso >= 508 && idMso <= 511)
        {
            if (idMso == 508)
                ret = (conditionalFlags & 0x800) > 0 ? 1007 : 1011;
            else if (idMso == 509)
                ret = (conditionalFlags & 0x400) > 0 ? 1008 : 1011;
            else if (idMso == 510)
                ret = (conditionalFlags & 0x200) > 0 ? 1009 : 1012;
            else if (idMso == 511) 
                ret = (conditionalFlags & 0x100) > 0 ? 1010 : 1012;
        }
            
        return ret;

    }

    /**
     * 
     * @return border from cell or conditional format
     */
    public BorderProperty getBorderProperty(int idMso)
    {        
        BorderProperty bp = null;
        if (cellProperties != null)
            bp = (BorderProperty)cellProperties.getProperty(idMso);
        
        if (bp ==  null)
            bp = (BorderProperty)findTableProperty(idMso, borderResolver);

        if (bp == null)
            bp = (BorderProperty)CellProperties.defaults.getProperty(idMso);
        
        return bp;
        
    }
    
    public Property getCellProperty(int idMso)
    {
        return this.getCellPropertyOrDefault(idMso, true, true);
    }
    
    /**
     * Direct table properties come first, then the table style through the lookup that reads table
     * groups when isOutsideTable is true. Default table properties are used when usePartDefault is
     * true, which matters mainly outside a table, because inside one findTableStyleProperty
     * already falls back to them.
     */
    public Property getCellPropertyOrDefault(int idMso, boolean isOutsideTable, boolean usePartDefault)
    {
        Property p = null;
        
        if (tableProperties != null)
            p = tableProperties.getProperty(idMso);
        
        if (p ==  null && isOutsideTable)
        {
            p  = findTableStyleProperty(idMso, TableCellFormatLookup.conditionalInstance);
        }
        
        if (p ==  null && usePartDefault)
            p = TableProperties.defaultTableProperties.getProperty(idMso);
        
        return p;
    }
    
    /**
     * Fills the cache from the paragraph groups of the style chain through RowFormatLookup.
     */
    public void collectCellProperties(HashMapElementProperties cache)
    {
        collectTableProperties(cache, RowFormatLookup.rowInstance);        
    }
    /**
     * Falls back to the default row properties when the current row does not set the id.
     */
    public Property getRowProperty(int idMso)
    {
        Property p = null;
        
        if (rowProperties != null)
            p = rowProperties.getProperty(idMso);
        
        if (p ==  null)
            p = TableRowProperties.defaultRowProperties.getProperty(idMso);
        
        return p;
    }

    /**
     * Drops only the comparison key and the iterator, so the next update performs a full reload;
     * properties, style and caches keep their values until then.
     */
    public void clear()
    {
        documentModel = null;
        propertySource = null;
        documentVersion = -1;
        tableHolders = null;
    }

    /**
     * Each requested id maps to the getCellProperty result, which may be null.
     */
    public HashMapElementProperties getPropertiesFor(int [] props)
    {
        HashMapElementProperties cache = new HashMapElementProperties();
        
        for (int idMso : props)
        {
            cache.setProperty(idMso, getCellProperty(idMso));
        }
        
        return cache;
    }

    /**
     * Property 504 sets top, 505 bottom, 506 left and 507 right; each value comes from direct cell
     * properties or the style and table fallback, where they remap to 1003 to 1006. A missing
     * width becomes 0.
     */
    public void applyCellMargins(BoxRect margins)
    {
        margins.top = widthValueOf((WidthProperty)getDirectProperty(504));
        margins.left = widthValueOf((WidthProperty)getDirectProperty(506));
        margins.right = widthValueOf((WidthProperty)getDirectProperty(507));
        margins.bottom = widthValueOf((WidthProperty)getDirectProperty(505));
    }
    
    public Property getDirectProperty(int propId)
    {
        return findDirectProperty(propId, true);
    }

    /**
     * Fills cellPropertyCache from the span groups of the style chain on first use after each
     * clearCaches, then answers from it; the result is null outside a table or without a style.
     */
    public Property getCellCachedProperty(int idMso)
    {
        Property p = null;
        
        if (_tableLevel > 0 && tableStyle != null)
        {
            if (!cellPropertyCacheValid)
            {
                collectTableProperties(cellPropertyCache, ParagraphFormatLookup.paragraphInstance);
                cellPropertyCacheValid = true;
            }
            
            p = cellPropertyCache.getProperty(idMso);
        }
        
        return p;
    }

    /**
     * Fills tablePropertyCache from the paragraph groups of the style chain on first use after
     * each clearCaches; the result is null outside a table or without a style.
     */
    public Property getTableCachedProperty(int idMso)
    {
        Property p = null;
        
        if (_tableLevel > 0 && tableStyle != null)
        {
            if (!tablePropertyCacheValid)
            {
                collectCellProperties(tablePropertyCache);
                tablePropertyCacheValid = true;
            }
            
            p = tablePropertyCache.getProperty(idMso);
        }
        
        return p;
    }
    
}
