package org.apache.poi.hslf.record;

/**
 * A record reached through the persist directory: it carries the persist id it is filed under.
 */
public interface bh {

    int aNk();

    void zM(int persistId);
}
