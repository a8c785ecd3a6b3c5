package org.apache.poi.hssf.record;

/**
 * Anything that stands in a sheet's or workbook's list of records: a single record, or an
 * aggregate that writes a group of records.
 */
public abstract class RecordBase {

    /**
     * Writes the record (or records) at offset in data.
     *
     * @return the number of bytes written
     */
    public abstract int serialize(int offset, byte[] data);

    /**
     * @return the number of bytes serialize writes, headers included
     */
    public abstract int getRecordSize();

    /** serialize, under the name the model calls */
    public final int g(int offset, byte[] data) {
        return serialize(offset, data);
    }

    /** getRecordSize, under the name the model calls */
    public final int afG() {
        return getRecordSize();
    }

    /**
     * @return a copy; the records that are copied define it
     */
    public RecordBase aUl() {
        throw new RuntimeException("The class " + getClass().getName() + " needs to define a clone method");
    }
}
