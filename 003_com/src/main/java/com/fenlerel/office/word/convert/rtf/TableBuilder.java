/*
 * Builds one table row at a time into TableProperties, TableRowProperties and per-cell
 * CellProperties. Cell settings go to a pending CellEntry that is always the last element of
 * cellEntries; finishCell closes it with a given right edge and borders, and startCell closes it
 * with an edge one past a neighbouring entry. Callers supply target CellProperties through
 * addCellProperties, and flushRow pairs these with the entries by position, writes cell widths,
 * table width, indent and borders, then empties both lists. Row properties and the table width and
 * indent values survive flushRow and are cleared only by resetRow.
 */
package com.fenlerel.office.word.convert.rtf;

import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.CellProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.TableProperties;
import com.fenlerel.office.word.documentModel.properties.TableRowProperties;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;

import java.util.ArrayList;
import java.util.Iterator;

public class TableBuilder
{
    /**
     * Settings gathered for one cell until the row is flushed; widthValue and widthType stay null
     * until set, and then makeWidth returns null and flushRow falls back to the edge distance.
     */
    private static class CellEntry
    {
        public int columnEnd;
        public CellProperties cellProps;
        public Integer widthValue;
        public Integer widthType;

        public CellEntry()
        {
            cellProps = new CellProperties();
        }

        private void setBorder(RtfBorderState.BorderEntry border, int id)
        {
            if (border == null)
                return;

            BorderProperty borderProp = border.toBorderProperty();
            cellProps.setProperty(id, borderProp);
        }

        /**
         * Copies border slots 6 to 11 onto the cell; a null slot is skipped, so a border already
         * stored under that id stays.
         */
        public void setBorders(RtfBorderState borderState)
        {
            setBorder(borderState.borders[6], 509);
            setBorder(borderState.borders[7], 508);
            setBorder(borderState.borders[8], 510);
            setBorder(borderState.borders[9], 511);
            setBorder(borderState.borders[10], 520);
            setBorder(borderState.borders[11], 521);
        }

        public void setProperty(int id, Property prop)
        {
            cellProps.setProperty(id, prop);
        }
    }

    /**
     * Never empty: its last element is always currentCell, the entry still being filled.
     */
    protected ArrayList<CellEntry> cellEntries = new ArrayList<CellEntry>();
    /**
     * Targets from addCellProperties, matched to cellEntries by index in flushRow; items beyond
     * the shorter list get nothing and are then cleared.
     */
    protected ArrayList<CellProperties> cellProperties = new ArrayList<CellProperties>();
    protected CellEntry currentCell = new CellEntry();

    /**
     * These stay null until set and are not cleared by flushRow, only by resetRow.
     */
    protected Integer tableWidthValue;
    protected Integer tableWidthType;
    protected Integer tableIndentValue;
    protected Integer tableIndentType;

    public TableProperties tableProperties = new TableProperties();
    public TableRowProperties rowProperties = new TableRowProperties();

    public int nestingLevel;

    /**
     * Returns null only when both parts are unset; otherwise a missing value counts as 0 and a
     * missing type as 2. Type 0 maps to 0, 1 to 3, 3 to 2 and any other type to 3, while type 2
     * divides the value by 5 with integer division and maps to 1: value 5000 with type 2 becomes
     * WidthProperty(1, 1000), and 7 becomes 1.
     */
    private WidthProperty makeWidth(Integer value, Integer type)
    {
        if ((value == null) && (type == null))
        {
            return null;
        }
        else
        {
            value = value != null ? value : 0;
            int intType = type != null ? type : 2;
            int propType;
            switch (intType)
            {
                case 0:
                    propType = 0;
                    break;
                case 1:
                    propType = 3;
                    break;
                case 2:
                    value /= 5;
                    propType = 1;
                    break;
                case 3:
                    propType = 2;
                    break;
                default:
                    propType = 3;
                    break;
            }
            return new WidthProperty(propType, value);
        }
    }

    private void setBorder(RtfBorderState.BorderEntry border, int id)
    {
        if (border == null)
            return;

        BorderProperty borderProp = border.toBorderProperty();
        tableProperties.setProperty(id, borderProp);
    }

    /**
     * Writes border slots 12 to 17 into tableProperties; a null slot leaves any existing value
     * under that id.
     */
    private void setCellBorders(RtfBorderState borderState)
    {
        setBorder(borderState.borders[12], 1008);
        setBorder(borderState.borders[13], 1007);
        setBorder(borderState.borders[14], 1009);
        setBorder(borderState.borders[15], 1010);
        setBorder(borderState.borders[16], 1011);
        setBorder(borderState.borders[17], 1012);
    }

    /**
     * The entry made by the field initializer is replaced here, so the list starts with exactly
     * one pending entry; 1018 starts at 1, the same value setAutoFit(0) writes.
     */
    public TableBuilder(int nestingLevel)
    {
        currentCell = new CellEntry();
        cellEntries.add(currentCell);
        tableProperties.setProperty(1018, IntProperty.valueOf(1));
        this.nestingLevel = nestingLevel;
    }

    /**
     * The borders are read into this cell before clearTableBorders runs, and the fresh pending
     * entry is appended last so it stays at the end of the list.
     */
    public void finishCell(int columnEnd, RtfBorderState borderState)
    {
        currentCell.columnEnd = columnEnd;
        currentCell.setBorders(borderState);
        currentCell = new CellEntry();

        borderState.clearTableBorders();
        cellEntries.add(currentCell);
    }

    /**
     * Walks entries and targets together and stops at the shorter list, so the trailing pending
     * entry gets a target only when targets outnumber the closed entries.
     */
    public void flushRow(RtfBorderState borderState)
    {
        int prevEnd = 0;
        Iterator<CellEntry> entryIt = cellEntries.iterator();
        Iterator<CellProperties> propIt = cellProperties.iterator();

        while (entryIt.hasNext() && propIt.hasNext())
        {
            CellEntry entry = entryIt.next();
            CellProperties props = propIt.next();
            entry.cellProps.copyTo(props);

            // set the default cell width if it hasn't been set up
            WidthProperty width = makeWidth(entry.widthValue, entry.widthType);
            if (width == null)
                width = new WidthProperty(2, entry.columnEnd - prevEnd);
            // Written after copyTo, so this is the last value set for 503 on props.
            props.setProperty(503, width);
            prevEnd = entry.columnEnd;
        }

        // set the table width, if any
        WidthProperty tw = makeWidth(tableWidthValue, tableWidthType);
        if (tw != null)
            tableProperties.setProperty(1000, tw);

        // set the table indent, if any
        tw = makeWidth(tableIndentValue, tableIndentType);
        if (tw != null)
            tableProperties.setProperty(1002, tw);

        // set borders
        setCellBorders(borderState);

        // Back to a single pending entry, the same shape the constructor leaves.
        cellEntries.clear();
        currentCell = new CellEntry();
        cellEntries.add(currentCell);
        cellProperties.clear();
    }

    /**
     * Replaces rowProperties outright and clears table width and indent; tableProperties and the
     * cell lists are left as they are.
     */
    public void resetRow()
    {
        rowProperties = new TableRowProperties();
        tableWidthValue = tableWidthType = null;
        tableIndentValue = tableIndentType = null;
    }

    /**
     * Closes the pending entry with an edge one past a reference entry, then appends a new pending
     * entry; without an explicit width such a cell ends up 1 wide in flushRow. When targets exist
     * and (entries - 1) / 2 equals their count, the pending entry moves to sit right after the
     * last entry that has a target: with 2 targets and 5 entries it takes entry 1's edge plus 1
     * and moves from index 4 to index 2.
     */
    public void startCell()
    {
        if (!cellProperties.isEmpty() && (cellEntries.size() - 1) / 2 == cellProperties.size())
        {
            // move the pending entry right after the last entry that has cell properties
            CellEntry currentEntry = cellEntries.get(cellProperties.size() - 1);
            currentCell.columnEnd = currentEntry.columnEnd + 1;
            cellEntries.remove(cellEntries.size() - 1);
            cellEntries.add(cellProperties.size(), currentCell);
        }
        else
        {
            // Otherwise the reference is the entry before the pending one; in a one-entry list it
            // is the pending entry itself, so a fresh builder gets edge 0 + 1 = 1.
            CellEntry refEntry = cellEntries.size() < 2 ? cellEntries.get(0) : cellEntries.get(cellEntries.size() - 2);
            currentCell.columnEnd = refEntry.columnEnd + 1;
        }

        currentCell = new CellEntry();
        cellEntries.add(currentCell);
    }

    public void addCellProperties(CellProperties props)
    {
        cellProperties.add(props);
    }

    public void setCellProperty(int id, Property prop)
    {
        currentCell.setProperty(id, prop);
    }

    public void setTableProperty(int id, Property prop)
    {
        tableProperties.setProperty(id, prop);
    }

    public void setRowProperty(int id, Property prop)
    {
        rowProperties.setProperty(id, prop);
    }

    public void setTableIndentType(int type)
    {
        tableIndentType = type;
    }

    /**
     * Inverted mapping: 0 stores 1 under 1018 and any other value stores 0.
     */
    public void setAutoFit(int autofit)
    {
        if (autofit == 0)
            tableProperties.setProperty(1018, IntProperty.valueOf(1));
        else
            tableProperties.setProperty(1018, IntProperty.valueOf(0));
    }

    public void setTableType(int type)
    {
        tableProperties.setProperty(0, IntProperty.valueOf(type));
    }

    protected void setNestingLevel(int nestingLevel)
    {
        this.nestingLevel = nestingLevel;
    }

    /**
     * The alignment goes to both the table and the row properties.
     */
    public void setTableAlignment(int alignment)
    {
        tableProperties.setProperty(1013, IntProperty.valueOf(alignment));
        rowProperties.setProperty(TableRowProperties.dyT, IntProperty.valueOf(alignment));
    }

    /**
     * Zero sets only type 0 and leaves any earlier 1102 value in place; a positive height sets
     * type 2 with the height, and a negative one sets type 1 with its magnitude, so -300 gives
     * type 1 and 300. Integer.MIN_VALUE negates to itself, so it stays negative.
     */
    public void setRowHeight(int height)
    {
        if (height == 0)
        {
            rowProperties.setProperty(1103, IntProperty.valueOf(0));
        }
        else if (height > 0)
        {
            rowProperties.setProperty(1103, IntProperty.valueOf(2));
            rowProperties.setProperty(1102, IntProperty.valueOf(height));
        }
        else if (height < 0)
        {
            rowProperties.setProperty(1103, IntProperty.valueOf(1));
            rowProperties.setProperty(1102, IntProperty.valueOf(-height));
        }
    }

    public void setCellWidthValue(int value)
    {
        currentCell.widthValue = value;
    }

    public void setCellWidthType(int type)
    {
        currentCell.widthType = type;
    }

    public void setTableWidthValue(int value)
    {
        tableWidthValue = value;
    }

    public void setTableWidthType(int type)
    {
        tableWidthType = type;
    }

    public void setTableIndentValue(int value)
    {
        tableIndentValue = value;
    }
}
