package org.apache.poi.hslf.record;

/**
 * A record that knows the container holding it.
 */
public interface ba {

    RecordContainer aMz();

    void c(RecordContainer parent);
}
