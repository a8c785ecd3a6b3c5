package org.apache.poi.util;

/**
 * Hands out the file format loggers under the name the newer files use.
 */
public class POILogFactory {

    public static POILogger getLogger(Class<?> theclass) {
        return new POILogger(theclass.getName());
    }
}
