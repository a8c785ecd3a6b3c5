package org.apache.poi.hssf.record;

/**
 * A record that holds the value of one cell: its row, column and style.
 */
public interface CellValueRecordInterface {

    int getRow();

    /** @return the column */
    short aVU();

    /** sets the row */
    void hR(int row);

    /** sets the column */
    void aA(short col);

    /** sets the index of the cell's extended format (style) */
    void aQ(short xf);

    /** @return the index of the cell's extended format (style) */
    short aVV();

    /** @return a copy of the record */
    CellValueRecordInterface aVX();

    int serialize(int offset, byte[] data);
}
