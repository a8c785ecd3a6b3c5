package org.apache.poi.poifs.filesystem;

import org.apache.poi.poifs.POIFSException;

/**
 * A directory has no entry of the requested name.
 */
public class POIFSFileNotFoundException extends POIFSException {
    private static final long serialVersionUID = 1L;

    public POIFSFileNotFoundException(String message) {
        super(message);
    }
}
