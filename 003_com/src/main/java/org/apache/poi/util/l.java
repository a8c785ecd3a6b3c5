package org.apache.poi.util;

/**
 * Hands out the file format loggers.
 */
public class l {

    /**
     * @return a logger named after the class
     */
    public static m i(Class<?> theclass) {
        return POILogFactory.getLogger(theclass);
    }
}
