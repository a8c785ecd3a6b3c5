package org.apache.poi.poifs.filesystem;

/**
 * An entry of an OLE2 compound file: a directory (storage) or a document (stream).
 */
public interface h {

    String getName();

    /** True for a directory. */
    boolean bnm();

    /** True for a document. */
    boolean bns();
}
