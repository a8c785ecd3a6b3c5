package org.apache.poi.util;

/**
 * The logger under the name the newer files use.
 */
public class POILogger extends m {

    protected POILogger(String name) {
        super(name);
    }

    public void log(int level, Object message) {
        f(level, message);
    }
}
