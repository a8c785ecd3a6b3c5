package org.apache.poi.hssf.record;

/**
 * A BIFF record: a 2-byte type (sid), a 2-byte body length and the body.
 */
public abstract class Record extends RecordBase {

    protected Record() {
    }

    /**
     * @return the record type
     */
    public abstract short getSid();

    /** getSid, under the name the model calls */
    public final short aUi() {
        return getSid();
    }

    /**
     * @return the whole record, header included, as bytes
     */
    public final byte[] serialize() {
        byte[] retval = new byte[getRecordSize()];
        serialize(0, retval);
        return retval;
    }

    /**
     * @return a copy; the records that are copied define it
     */
    public Record aUk() {
        throw new RuntimeException("The class " + getClass().getName() + " needs to define a clone method");
    }

    @Override
    public String toString() {
        return getClass().getName() + " [sid=0x" + Integer.toHexString(getSid() & 0xFFFF) + "]";
    }
}
