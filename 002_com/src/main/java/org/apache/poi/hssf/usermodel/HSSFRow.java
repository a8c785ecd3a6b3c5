package org.apache.poi.hssf.usermodel;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.ExtendedFormatRecord;
import org.apache.poi.hssf.record.RowRecord;

/**
 * High level representation of a row of a spreadsheet.
 */
public final class HSSFRow implements Comparable<Object>
{
    private RowRecord         rowRecord;
    /**
     * Sparse array: slot i holds the cell in column i, or null. Its length is capacity, not the
     * number of cells.
     */
    private HSSFCell[]        cells; // indexed by column
    private HSSFWorkbook      sheet;
    private int               rowIndex;
    private HSSFSheet workbook;

    /**
     * Creates a new row with the given index and a fresh row record.
     */
    HSSFRow(HSSFWorkbook sheet, HSSFSheet workbook, int rowIndex) {
        // Starts with room for five columns. addCell grows the array when a higher column arrives.
        this.cells        = new HSSFCell[5];
        this.rowIndex     = rowIndex;
        this.sheet        = sheet;
        this.workbook     = workbook;
        this.rowRecord    = new RowRecord(rowIndex);
        // Validates the index (0..65535) and writes it into the new record. An out-of-range index
        // makes the constructor throw IllegalArgumentException.
        this.setRowNumber( rowIndex );
    }

    /**
     * Creates a row from an existing low level row record.
     */
    HSSFRow(HSSFWorkbook sheet, HSSFSheet workbook, RowRecord record) {
        this.cells        = new HSSFCell[5];
        this.sheet        = sheet;
        this.workbook     = workbook;
        this.rowRecord    = record;
        // The row number is taken from the record and validated, so a record numbered outside
        // 0..65535 is rejected here.
        setRowNumber( record.getRowNumber() );
    }

    /**
     * Creates a blank cell in the given column.
     */
	public HSSFCell createCell(int column) {
		// 3 is the blank cell type
		return createCellOfType(column, 3);
	}

    /**
     * Builds the cell and stores it at its column, which also updates the record's column bounds.
     * Then it registers the cell's value record with the sheet under this row's number.
     */
    public HSSFCell createCellOfType(int columnIndex, int type) {
        HSSFCell cell = new HSSFCell(sheet, workbook,
                this.getRowNumber(), (short) columnIndex, type);

        this.addCell(cell);
        CellValueRecordInterface cval = cell.getCellValueRecord();
        this.workbook.getSheet().addValueRecord(this.getRowNumber(), cval);
        return cell;
    }

    /**
     * Remove a cell from this row.
     * @param cell the cell to remove
     */
    public void removeCell(HSSFCell cell) {
        if (cell == null) {
            throw new IllegalArgumentException("cell must not be null");
        }
        removeCellInternal(cell, true);
    }

    /**
     * Remove the cell from the row and, if requested, its value record from the sheet.
     */
    private void removeCellInternal(HSSFCell cell, boolean alsoRemoveRecords) {
        int column = cell.getColumnIndex();
        if (column < 0) {
            throw new RuntimeException("Negative cell indexes not allowed");
        }
        // The cell must be the very instance stored at its column. Another cell object for the
        // same column is rejected.
        if (column >= cells.length || cell != cells[column]) {
            throw new RuntimeException("Specified cell is not from this row");
        }
        // Cleared before the bounds are recomputed, so the searches below no longer see this cell.
        cells[column] = null;

        if (alsoRemoveRecords) {
            CellValueRecordInterface cval = cell.getCellValueRecord();
            this.workbook.getSheet().removeValueRecord(this.getRowNumber(), cval);
        }
        // The last column is stored as last cell + 1. Example: cells at 0 and 4 give lastCol 5;
        // removing 4 finds 0 and sets 1. With no cells left the search returns -1 and lastCol
        // becomes 0.
        if (cell.getColumnIndex() + 1 == this.rowRecord.getLastCol()) {
           this.rowRecord.setLastCol((short) (findPrevCellIndex(this.rowRecord.getLastCol()) + 1));
        }
        // Runs after the lastCol update because findNextCellIndex stops at getLastCellNum. It
        // yields -1 when no cell remains.
        if (cell.getColumnIndex() == this.rowRecord.getFirstCol()) {
            this.rowRecord.setFirstCol(findNextCellIndex(this.rowRecord.getFirstCol()));
        }
    }

    /**
     * Removes all the cells from this row, together with their value records.
     */
    protected void removeAllCells() {
        // Each removal also drops the cell's value record from the sheet and adjusts the row's
        // column bounds.
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] != null) {
                removeCellInternal(cells[i], true);
            }
        }
        // Resets the array to its initial capacity once every slot has been cleared.
        cells = new HSSFCell[5];
    }

    /**
     * create a HSSFCell from a record
     *  @param  cell the Cell Value Record
     *  @return  A high level representation of the created cell.
     */
    public HSSFCell createCellFromRecord(CellValueRecordInterface cell) {
        // Wraps an existing value record. Unlike createCellOfType, nothing is added to the sheet
        // here.
        HSSFCell hcell = new HSSFCell(sheet, workbook, cell);

        addCell(hcell);
        return hcell;
    }

    /**
     * Use to set desired row number for this row
     * @param rowIndex the row number (0-based)
     */
    public void setRowNumber(int rowIndex) {
        // Binary sheets hold 65536 rows, so valid indexes are 0..65535.
        if (rowIndex < 0 || rowIndex > 65535) {
            throw new IllegalArgumentException            ("Invalid row number (" + rowIndex
                                               + ") outside allowable range (0.." + 65535 +
                                               ")");
        }
        this.rowIndex = rowIndex;
        if (rowRecord != null)
            this.rowRecord.setRowNumber( rowIndex );
    }

    /**
     * Get the row number this row represents
     * @return   row number (0-based)
     */
    public int getRowNumber() {
        return this.rowIndex;
    }

    /**
     * Stores the cell at its column, growing the array if needed,
     * and updates the first and last column of the row record.
     */
    private void addCell(HSSFCell cell) {
        int column = cell.getColumnIndex();
        // Grows to double the length, or to exactly column + 1 if that is larger. Example: length
        // 5 and column 20 gives 21, not 10.
        if (column >= this.cells.length) {
            HSSFCell[] oldCells = this.cells;
            int newLength = this.cells.length*2;
            if (newLength < column + 1) {
                newLength = column + 1;
            }
            this.cells = new HSSFCell[newLength];
            System.arraycopy(oldCells, 0, this.cells, 0, oldCells.length);
        }
        this.cells[column] = cell;

        // -1 marks a record that has no first column yet.
        if (this.rowRecord.getFirstCol() == -1) {
            this.rowRecord.setFirstCol((short) column);
        }
        else if (column < this.rowRecord.getFirstCol()) {
            this.rowRecord.setFirstCol((short) column);
        }
        // lastCol is one past the highest column, so column 7 sets it to 8.
        if (this.rowRecord.getLastCol() == -1 || column >= this.rowRecord.getLastCol()) {
            this.rowRecord.setLastCol((short) (column + 1));
        }
    }

    /**
     * Get a low level cell at a given index
     * @param column the cell number 0 based
     * @return null if cell doesn't exist
     */
    private HSSFCell getCellInternal(int column) {
        if (column < 0 || column >= cells.length) {
            return null;
        }
        return cells[column];
    }

    /**
     * Get the cell representing a given column, with the column number
     * read as an unsigned 16-bit value.
     *
     * @see #getCell(int)
     */
    public HSSFCell getCell(short cellnum) {
		// Masking reads the short as unsigned. (short) 40000 is stored as -25536 and maps back to
		// column 40000.
		return getCell(cellnum & 0xffff);
	}

    /**
     * Get the cell representing a given column (0-based), applying the
     * workbook's missing cell policy: 0 returns the cell as it is,
     * 1 returns null for blank cells, 2 creates a blank cell if none exists.
     */
    public HSSFCell getCell(int column) {
        // With policy 2, a plain read adds a blank cell to the row and to the sheet. Values other
        // than 0, 1 and 2 act like 0.
        int policy = this.sheet.fCh;
        HSSFCell cell = getCellInternal(column);

        if (policy != 0) {
            if (policy == 1) {
                if (cell != null && cell.getCellType() == 3) {
                    cell = null;
                }
            } else if (policy == 2 && cell == null) {
                cell = createCellOfType(column, 3);
            }
        }
        return cell;
    }

    /** Return the cell for a column, treated by the given policy
     * @param column 0 based column number
     * @param policy   0 - return the cell as it is
     *                 1 - return null if the cell is blank
     *                 2 - create a blank cell if there is no cell
     *                 any other value is treated like 0
     * @return the cell for that column or null (see the policy description)
     */
    public HSSFCell getCellByPolicy(int column, int policy) {
        HSSFCell cell = getCellInternal(column);

        // Same rules as getCell(int), except the caller supplies the policy instead of the
        // workbook field.
        switch (policy) {
            case 1:
                boolean isBlank = (cell != null)
                                   && (cell.getCellType() == 3);

                return (isBlank == true) ? null
                                         : cell;
            case 2:
                return (cell == null) ? createCellOfType(column, 3)
                                      : cell;
            default:
                return cell;
        }
    }

    /**
     * Get the number of the first cell contained in this row.
     * @return short representing the first logical cell in the row,
     * or -1 if the row does not contain any cells.
     */
    public short getFirstCellNum() {
        // Decided by counting cells, not by reading the record, so an emptied row reports -1 here.
        return (getPhysicalNumberOfCells() == 0)
               ? (short) -1
               : this.rowRecord.getFirstCol();
    }

    /**
     * Get the last cell number of this row.
     * @return short representing the last logical cell in the row plus one,
     * or -1 if the row does not contain any cells.
     */
    public short getLastCellNum() {
        // After the last cell is removed the record holds 0, so the count check is what yields -1.
        return (getPhysicalNumberOfCells() == 0)
               ? (short) -1
               : this.rowRecord.getLastCol();
    }

    /**
     * Gets the number of defined cells (NOT number of cells in the actual row!).
     *  That is to say if only columns 0,4,5 have values then there would be 3.
     * @return short representing the number of defined cells in the row.
     */
    public int getPhysicalNumberOfCells() {
        int count = 0;
        
        // Scans the whole array, so cost grows with capacity rather than with the number of cells.
        for (int i = 0; i < cells.length; i++) {
            if (this.cells[i] != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns whether any cell exists between the two columns, both included.
     * A negative first column counts as 0.
     */
    public boolean hasCellsBetween(int firstColumn, int lastColumn) {
        // lastColumn is inclusive and clamped to the array. If lastColumn is negative or below
        // firstColumn, the loop never runs and false is returned.
        int end = cells.length;
        if (firstColumn < 0) {
            firstColumn = 0;
        }
        if (end > lastColumn) {
            end = lastColumn + 1;
        }
        for (int i = firstColumn; i < end; i++) {
            if (cells[i] != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Specifies the height of the row in twentieths of a point.
     * @param height
     */
    public void setHeight(short height) {
        this.rowRecord.setHeight(height);
    }

    /**
     * Sets whether the row's height is zero.
     */
    public void setZeroHeight(boolean zHeight) {
        this.rowRecord.setZeroHeight(zHeight);
    }

    /**
     * @return true if a row's height is zero.
     */
    public boolean getZeroHeight() {
        return this.rowRecord.getZeroHeight();
    }

    /**
     * Specifies the height of the row.
     * @param height - Height in points.
     */
    public void setHeightInPoints(float height) {
        // Converts points to twentieths: 12.5 points stores 250. The cast drops fractions, and
        // heights above 1638.35 points wrap around in the short.
        this.rowRecord.setHeight((short) (height*20));
    }

    /**
     * Get the row's height. If the record marks the height as default,
     * the sheet's default row height is returned.
     * @return short indicating the rows height
     * @see #setHeight
     */
    public short getHeight() {
        short height = this.rowRecord.getHeight();

        // Bit 15 set means the record uses the default height, so the sheet's default row height
        // is returned. Otherwise the low 15 bits are the height.
        if ((height & 0x8000) != 0) {
            height = workbook.getSheet().getDefaultRowHeight();
        }
        else {
            height &= 0x7FFF;
        }
        return height;
    }

    /**
     * Get the lowlevel record object corresponding to this row.
     * @return RowRecord
     */
    protected RowRecord getRowRecord() {
        return this.rowRecord;
    }

    /**
     * Returns the highest column below startIndex that holds a cell, or -1 if none does. Lookups
     * read the cell array directly, so the workbook's missing-cell policy does not apply.
     */
    private short findPrevCellIndex(short startIndex) {
        short prevIndex = (short) (startIndex - 1);
        HSSFCell prevCell = this.getCellInternal(prevIndex);

        while (prevCell == null && prevIndex >= 0) {
            prevCell = this.getCellInternal(--prevIndex);
        }
        return prevIndex;
    }

    /**
     * Returns the lowest column above startIndex that holds a cell, up to getLastCellNum, or -1 if
     * none is found.
     */
    private short findNextCellIndex(short startIndex) {
        short nextIndex = (short) (startIndex + 1);
        HSSFCell nextCell = this.getCellInternal(nextIndex);
        
        while (nextCell == null && nextIndex <= this.getLastCellNum()) {
            nextCell = this.getCellInternal(++nextIndex);
        }
        return (nextIndex > this.getLastCellNum()) ? -1
                                                 : nextIndex;
    }

    /**
     * Returns whether a row style exists.
     * @return whether a row style exists.
     */
    public boolean hasRowStyle() {
    	return rowRecord.getFormatted();
    }

    /**
     * Get the HSSFCellStyle that applies to this row (if one is explicitly set).
     * Will return null if no style was set.
     * @return HSSFCellStyle or null if not set.
     */
    public HSSFCellStyle getRowStyle() {
        HSSFCellStyle retval = null;

        if (hasRowStyle() == false) {
            return retval;
        }
        // The index is honoured only while the formatted flag is set. getRowStyleIndex returns it
        // regardless.
        short styleIdx = rowRecord.getXFIndex();
        ExtendedFormatRecord xfr =
           sheet.getWorkbook().getExFormatAt(styleIdx);
        retval = new HSSFCellStyle(styleIdx, xfr, sheet);
        return retval;
    }
    
    /**
     * Get the index of the style set on this row.
     * @return the style index from the row record
     */
    public short getRowStyleIndex() {
        return rowRecord.getXFIndex();
    }
    
    /**
     * Set the HSSFCellStyle that applies to this row and mark the row as styled.
     * @param style -
     *                the HSSFCellStyle to apply to this row
     * 
     * @see #setRowStyleEnabled(boolean)
     */
    public void setRowStyle(HSSFCellStyle style) {
        // The formatted flag must be set too. Otherwise hasRowStyle stays false and getRowStyle
        // ignores the index.
        rowRecord.setFormatted(true);
        rowRecord.setXFIndex(style.getIndex());
    }
    
    /**
     * Set the style index that applies to this row and mark the row as styled.
     * @param style -
     *                the style index to apply to this row
     * 
     * @see #setRowStyleEnabled(boolean)
     */
    public void setRowStyleIndex(short style) {
        rowRecord.setFormatted(true);
        rowRecord.setXFIndex(style);
    }
    
    /**
     * Set whether this row has a custom style set
     * @param shouldUse If false, has no custom row style set
     */
    public void setRowStyleEnabled(boolean shouldUse) {
    	// Turning this off keeps the stored style index; only the flag changes.
    	rowRecord.setFormatted(shouldUse);
    }

    /**
     * Applies a style to the row. If the row already has a style, the two
     * are merged by the workbook; otherwise a style without an index is
     * first registered with the workbook.
     * @param srcStyle the style to apply
     */
    public void applyStyle(HSSFCellStyle srcStyle, g filter) {
        if (hasRowStyle()) {
          
            // An existing row style is combined with srcStyle by the workbook, and the combined
            // result is what gets applied.
            srcStyle = sheet.a(getRowStyle(), srcStyle, filter);
        }
        else if(srcStyle.getIndex() < 0) {
        	// A negative index means the style has no index yet. It is registered before its index
        	// is written to the record.
        	sheet.I(srcStyle);
        	
        }
      
        this.setRowStyle(srcStyle);
    }

    /**
     * Return an iterator of the physical cells contained in this row,
     * in column order.
     *
     * @return an iterator over cells in this row.
     */
    public Iterator<HSSFCell> createCellIterator()
    {
        return new CellIterator();
    }
    
    /**
     * Alias for {@link #createCellIterator()}.
	 * @see #createCellIterator()
	 */
    public Iterator<HSSFCell> iterator() {
    	return this.createCellIterator();
    }

    /**
     *  Compares the row numbers of two rows.
     *
     * @param obj the row to compare this row against
     *
     * @return -1 if less than, 0 if equal to, 1 if greater than.
     */
    @Override
    public int compareTo(Object obj)
    {
        int result = -1;
        // Throws ClassCastException for anything that is not an HSSFRow. Ordering matches equals:
        // by row number only.
        HSSFRow loc = (HSSFRow)obj;

        if (this.getRowNumber() == loc.getRowNumber()) 
            result = 0;
        else if (this.getRowNumber() < loc.getRowNumber()) 
            result = -1;
        else if (this.getRowNumber() > loc.getRowNumber()) 
            result = 1;
        
        return result;
    }

    /*
     * Two rows are equal if they have the same row number.
     */
    @Override
    public boolean equals(Object obj)
    {
      if ( ! (obj instanceof HSSFRow) ) {
        return false;
      }
      HSSFRow loc = (HSSFRow)obj;

      return (this.getRowNumber() == loc.getRowNumber());
    }

    @Override
    public int hashCode()
    {
        // With assertions enabled this throws AssertionError. Otherwise the identity hash is
        // returned.
        assert(false);
        return super.hashCode();
    }

    /**
     * Sets whether the row is hidden or not.
     * @param hidden whether to hide this row or not.
     */
    public void setHidden(boolean hidden) {
        this.rowRecord.hM(hidden);
    }

    /**
     * Get whether or not to display this row.
     * @return isHidden - <code>true</code> if the row is hidden
     */
    public boolean isHidden() {
        return this.rowRecord.bIg();
    }

    
    /**
     * Visits occupied slots in ascending column order, reading the row's array directly.
     */
    class CellIterator implements Iterator {
        int lastReturnedIndex = -1;
        int nextIndex = -1;
    
        public CellIterator() {
            // Positions on the first occupied slot, so hasNext is correct before the first next().
            advance();
        }
    
        /**
         * Returns <tt>true</tt> if there are more cells.
         */
        @Override
        public boolean hasNext() {
            // advance leaves nextIndex at cells.length once no occupied slot remains.
            return nextIndex < cells.length;
        }
        
        public HSSFCell nextCell() {
            if (!hasNext()) {
                throw new NoSuchElementException("At last element");            
            }
    
            HSSFCell retval = cells[nextIndex];

            // Recorded before advancing, so remove() clears the cell just returned.
            lastReturnedIndex = nextIndex;
            advance();
            
            return retval;
        }

        /**
         * Removes the last returned cell from the row's cell array.
         *
         * @throws IllegalStateException if the <tt>next</tt> method has not
         *		  yet been called.
         */
        @Override
        public void remove() {
            if (lastReturnedIndex == -1) {
                throw new IllegalStateException("remove() called before next()");
            }
            // Like removeCell, this clears the slot, drops the sheet's value record and adjusts
            // the row's column bounds.
            HSSFCell cell = cells[lastReturnedIndex];
            if (cell != null) {
                removeCellInternal(cell, true);
            }
        }

        /**
         * Returns the next element in the iteration.
         *
         * @return the next element in the iteration.
         */
        @Override
        public Object next() {
            return nextCell();
        }

        private void advance() {
            int i = nextIndex + 1;
            while (i < cells.length && cells[i] == null) {
                ++i;
            }
            nextIndex = i;
        }
    }

}
