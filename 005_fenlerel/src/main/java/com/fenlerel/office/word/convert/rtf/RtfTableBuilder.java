/*
 * Gathers the definition of one RTF table row at a time: cell entries with their right edges,
 * per-cell properties and borders, and the table and row properties. endCell and advanceCell each
 * close the current entry and append a fresh one, so the entries list always ends with the open
 * entry. addCellProperties queues the target CellProperties objects. finishRow pairs entries and
 * targets in order, copies properties, computes widths, applies table borders and empties both
 * lists. tableProperties and rowProperties survive finishRow, while resetTableState renews only
 * the row properties and the width and indent values.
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

public class RtfTableBuilder
{
    /**
     * One cell's right edge, its collected properties and an optional preferred width; null width
     * fields mean unset.
     */
    private static class CellEntry
    {
        public int columnEnd;
        public CellProperties cellProperties = new CellProperties();
        public Integer preferredWidth;
        public Integer preferredWidthType;

        public void setProperty(int id, Property prop)
        {
            cellProperties.putProperty(id, prop);
        }

        // border slots 6..11 hold the cell borders
        public void applyBorders(RtfBorderState borderState)
        {
            // A null slot is skipped, so any property already stored under that id stays as it
            // was.
            applyBorder(borderState.borders[6], 509);
            applyBorder(borderState.borders[7], 508);
            applyBorder(borderState.borders[8], 510);
            applyBorder(borderState.borders[9], 511);
            applyBorder(borderState.borders[10], 520);
            applyBorder(borderState.borders[11], 521);
        }

        private void applyBorder(RtfBorderState.BorderEntry borderEntry, int id)
        {
            if (borderEntry != null)
            {
                BorderProperty borderProperty = borderEntry.toBorderProperty();
                cellProperties.putProperty(id, borderProperty);
            }
        }
    }

    /**
     * Begins with one open entry and sets table property 1018 to 1, the same value that
     * setTableBidi(0) writes.
     */
    public RtfTableBuilder(int level)
    {
        _level = level;
        currentEntry = new CellEntry();
        entries.add(currentEntry);
        tableProperties.putProperty(1018, IntProperty.create(1));
    }
    public void setPreferredWidth(int value)
    {
        currentEntry.preferredWidth = value;
    }

    public void setPreferredWidthType(int value)
    {
        currentEntry.preferredWidthType = value;
    }

    public void endCell(int position, RtfBorderState borderState)
    {
        // The closing entry takes its borders before borderState.clearMiddleBorders runs, so that
        // call cannot affect this cell.
        currentEntry.columnEnd = position;
        currentEntry.applyBorders(borderState);
        currentEntry = new CellEntry();
        borderState.clearMiddleBorders();
        entries.add(currentEntry);
    }

    public void addCellProperties(CellProperties props)
    {
        // Targets are matched to entries purely by position when finishRow runs.
        cellProperties.add(props);
    }

    public void finishRow(RtfBorderState borderState)
    {
        Iterator<CellEntry> i1 = entries.iterator();
        Iterator<CellProperties> i2 = cellProperties.iterator();
        int left = 0;
        // The loop stops at the shorter list. The trailing open entry, or any surplus target, gets
        // nothing.
        while (i1.hasNext() && i2.hasNext()) {
            CellEntry entry = i1.next();
            CellProperties target = i2.next();
            entry.cellProperties.copyTo(target);
            WidthProperty width = makeWidth(entry.preferredWidth, entry.preferredWidthType);
            // Without a preferred width, the width is the distance from the previous right edge,
            // so edges 1440 and 2880 give two cells of width 1440.
            if (width == null)
            {
                width = new WidthProperty(2, entry.columnEnd - left);
            }
            target.putProperty(503, width);
            left = entry.columnEnd;
        }
        // Ids 1000 and 1002 are written only when a value or a type was set for them.
        WidthProperty width = makeWidth(tableWidthValue, tableWidthType);
        if (width != null) {
            tableProperties.putProperty(1000, width);
        }
        width = makeWidth(tableIndentValue, tableIndentType);
        if (width != null) {
            tableProperties.putProperty(1002, width);
        }
        applyTableBorders(borderState);
        // The lists are reset to a single open entry, but tableProperties and rowProperties carry
        // over to the next row.
        entries.clear();
        currentEntry = new CellEntry();
        entries.add(currentEntry);
        cellProperties.clear();
    }

    // border slots 12..17 hold the table borders
    private void applyTableBorders(RtfBorderState borderState)
    {
        // Null slots are skipped here too, and these borders go into tableProperties.
        applyBorder(borderState.borders[12], 1008);
        applyBorder(borderState.borders[13], 1007);
        applyBorder(borderState.borders[14], 1009);
        applyBorder(borderState.borders[15], 1010);
        applyBorder(borderState.borders[16], 1011);
        applyBorder(borderState.borders[17], 1012);
    }

    private void applyBorder(RtfBorderState.BorderEntry borderEntry, int id) {
        if (borderEntry != null) {
            BorderProperty borderProperty = borderEntry.toBorderProperty();
            tableProperties.putProperty(id, borderProperty);
        }
    }

    /**
     * Returns null only when both value and type are unset. A missing value counts as 0 and a
     * missing type counts as 2. Input type 2 becomes type 1 with the value divided by 5 using
     * integer division, so 500 gives (1, 100) and 7 gives (1, 1). Input 1 and any unknown type
     * both become type 3.
     */
    private WidthProperty makeWidth(Integer value, Integer type) {
        if (value == null && type == null)
        {
            return null;
        }
        else {
            int v = value != null ? value : 0;
            int t;
            switch (type != null ? type : 2)
            {
            case 0:
                t = 0;
                break;
            case 1:
                t = 3;
                break;
            case 2:
                t = 1;
                v /= 5;
                break;
            case 3:
                t = 2;
                break;
            default:
                t = 3;
                break;
            }
            return new WidthProperty(t, v);
        }
    }

    public void setRowIndent(int indent)
    {
        tableProperties.putProperty(1013, IntProperty.create(indent));
        // The same value is stored as table property 1013 and as the row height.
        rowProperties.putProperty(TableRowProperties.rowHeightId, IntProperty.create(indent));
    }

    public void setRowLeftIndent(int indent)
    {
        // The sign picks the mode stored in 1103: zero stores 0 and leaves 1102 as it was; a
        // positive value stores 2 and the value; a negative value stores 1 and the magnitude, so
        // -360 gives 1103=1 and 1102=360. Negating Integer.MIN_VALUE overflows back to itself.
        if (indent == 0) {
            rowProperties.putProperty(1103, IntProperty.create(0));
        } else if (indent > 0) {
            rowProperties.putProperty(1103, IntProperty.create(2));
            rowProperties.putProperty(1102, IntProperty.create(indent));
        } else if (indent < 0) {
            rowProperties.putProperty(1103, IntProperty.create(1));
            rowProperties.putProperty(1102, IntProperty.create(-indent));
        }
    }

    public void setCellProperty(int id, Property prop)
    {
        currentEntry.setProperty(id, prop);
    }

    public void setTableProperty(int id, Property prop)
    {
        tableProperties.putProperty(id, prop);
    }

    public void setRowProperty(int id, Property prop)
    {
        rowProperties.putProperty(id, prop);
    }

    public void setTableWidthValue(int value)
    {
        tableWidthValue = value;
    }

    public void setTableWidthType(int value)
    {
        tableWidthType = value;
    }

    public void setTableIndentValue(int value)
    {
        tableIndentValue = value;
    }

    public void setTableIndentType(int value)
    {
        tableIndentType = value;
    }

    public void setTableBidi(int index) {
        // Index 0 stores 1 in property 1018, and any other index stores 0.
        if (index == 0) {
            tableProperties.putProperty(1018, IntProperty.create(1));
        } else {
            tableProperties.putProperty(1018, IntProperty.create(0));
        }
    }


    public void setTableFlag(int value)
    {
        tableProperties.putProperty(0, IntProperty.create(value));
    }

    public void resetTableState()
    {
        rowProperties = new TableRowProperties();
        tableWidthValue = null;
        tableWidthType = null;
        tableIndentValue = null;
        tableIndentType = null;
    }

    protected void setLevel(int level)
    {
        _level = level;
    }

    public void advanceCell() {
        // When every queued target has roughly two entries, where size 5 or 6 with 2 targets
        // passes the check, the open entry takes the edge of entries[targets-1] plus one and is
        // moved from the end to index targets. Otherwise it takes the edge of the entry just
        // before it plus one. With a lone entry, that entry is itself, so its edge grows by one.
        if (cellProperties.size() > 0 && (entries.size() - 1) / 2 == cellProperties.size()) {
            CellEntry last = entries.get(cellProperties.size() - 1);
            currentEntry.columnEnd = last.columnEnd + 1;
            entries.remove(entries.size() - 1);
            entries.add(cellProperties.size(), currentEntry);
        } else {
            CellEntry last = entries.size() < 2 ? entries.get(0) : entries.get(entries.size() - 2);
            currentEntry.columnEnd = last.columnEnd + 1;
        }
        currentEntry = new CellEntry();
        entries.add(currentEntry);
    }

    /**
     * Its last element is always currentEntry, which advanceCell relies on when it removes the
     * tail.
     */
    protected ArrayList<CellEntry> entries = new ArrayList<CellEntry>();
    protected ArrayList<CellProperties> cellProperties = new ArrayList<CellProperties>();
    /**
     * The constructor replaces this initial entry with one that is also stored in entries.
     */
    protected CellEntry currentEntry = new CellEntry();
    public TableProperties tableProperties = new TableProperties();
    public TableRowProperties rowProperties = new TableRowProperties();
    /**
     * Null marks an unset value, which makeWidth treats as absent.
     */
    protected Integer tableWidthValue;
    protected Integer tableWidthType;
    protected Integer tableIndentValue;
    protected Integer tableIndentType;
    /**
     * Set by the constructor and setLevel and never read by this class.
     */
    public int _level;
}
