package org.apache.poi.poifs;

import java.io.IOException;

/**
 * An OLE2 compound file could not be read: a bad header, a broken sector chain or a missing entry.
 */
public class POIFSException extends IOException {
    private static final long serialVersionUID = 1L;

    public POIFSException(String message) {
        super(message);
    }

    public POIFSException(String message, Throwable cause) {
        super(message, cause);
    }
}
