package org.apache.poi.a;

/**
 * The second shape property table (id -3806), read and written like the first.
 */
public class n extends q {

    public n() {
        X((short) -3806);
    }
}
