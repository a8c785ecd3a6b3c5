package org.apache.poi.hssf.usermodel;

/**
 * A pair of indices, both -1 while unset.
 */
class c {

    /**
     * Package-private with no accessors; the fields are read and written directly.
     */
    protected int fhA = -1;

    protected int fwr = -1;
}
