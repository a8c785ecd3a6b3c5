/*
 * Holds the table, row and cell properties gathered while a table is processed. Cells are kept in
 * two lists: cellPropertiesList holds the row's cells by index, and cellPropertiesStack is a stack
 * whose top entry is returned by currentCell. applyCellProperties copies each list cell onto the
 * stack entry at the same index. reset clears both lists and the row properties but keeps the
 * table properties.
 */
package com.fenlerel.office.word.convert.doc;

import com.fenlerel.office.word.documentModel.properties.CellProperties;
import com.fenlerel.office.word.documentModel.properties.TableProperties;
import com.fenlerel.office.word.documentModel.properties.TableRowProperties;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;

import java.util.ArrayList;

public class TableStateTracker {
    ArrayList<CellProperties> cellPropertiesList = new ArrayList<>();
    ArrayList<CellProperties> cellPropertiesStack = new ArrayList<>();
    int cellCount;
    TableProperties tableProperties = new TableProperties();
    TableRowProperties tableRowProperties = new TableRowProperties();

    /**
     * Pushes one cell so that currentCell has an entry before any other call.
     */
    public TableStateTracker() {
        pushCell();
    }

    /**
     * Inserts count cells at index position, each with width width. Inserting all of them at the same index
     * keeps them contiguous, and position must not exceed the list size.
     */
    public void insertCells(short position, short count, int width) {
        // For example, insertCells(1, 2, w) on [A, B] gives [A, new, new, B], because each insert
        // pushes the earlier new cell to the right.
        for (int n = 0; n < count; n++) {
            CellProperties cellProperties = new CellProperties();
            // Each new cell gets only a width, stored under property id 503.
            cellProperties.setProperty(503, new WidthProperty(2, width));
            this.cellPropertiesList.add(position, cellProperties);
        }
    }

    public void pushCell() {
        this.cellPropertiesStack.add(new CellProperties());
    }

    public CellProperties currentCell() {
        assert !this.cellPropertiesStack.isEmpty();
        ArrayList<CellProperties> arrayList = this.cellPropertiesStack;
        return arrayList.get(arrayList.size() - 1);
    }

    public void popCell() {
        assert !this.cellPropertiesStack.isEmpty();
        ArrayList<CellProperties> arrayList = this.cellPropertiesStack;
        arrayList.remove(arrayList.size() - 1);
    }

    public final TableProperties getTableProperties() {
        return this.tableProperties;
    }

    public final TableRowProperties getTableRowProperties() {
        return this.tableRowProperties;
    }

    public void applyCellProperties() {
        assert this.cellPropertiesStack.size() == this.cellPropertiesList.size();
        // Copies only up to the shorter list, so mismatched sizes skip the extra entries when
        // assertions are off.
        int min = Math.min(this.cellPropertiesStack.size(), this.cellPropertiesList.size());
        for (int i = 0; i < min; i++) {
            this.cellPropertiesList.get(i).copyTo(this.cellPropertiesStack.get(i));
        }
    }

    /**
     * end is an exclusive end that may reach the list size, so an empty range with start == end is
     * valid.
     */
    public boolean isValidRange(int start, int end) {
        if (start < 0 || end > this.cellPropertiesList.size() || start > end) {
            assert false;
            return false;
        }
        return true;
    }

    public CellProperties getCell(int index) {
        return this.cellPropertiesList.get(index);
    }

    /**
     * Table properties survive a reset, while row properties and both cell lists start fresh, with
     * one stack cell pushed again.
     */
    public void reset() {
        this.cellPropertiesStack.clear();
        this.cellPropertiesList.clear();
        this.tableRowProperties = new TableRowProperties();
        pushCell();
    }

    /**
     * Precondition: the cell list is empty. The clear still runs, so with assertions off any old
     * cells are dropped before count new cells are added.
     */
    public void initCells(short count) {
        assert this.cellPropertiesList.size() == 0;
        this.cellPropertiesList.clear();
        for (int i = 0; i < count; i++) {
            this.cellPropertiesList.add(new CellProperties());
        }
    }
}
