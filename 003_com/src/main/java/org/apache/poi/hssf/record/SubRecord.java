package org.apache.poi.hssf.record;

/**
 * A part of an OBJ record body, with its own 2-byte type and length.
 */
public abstract class SubRecord extends Record {

    protected SubRecord() {
    }
}
