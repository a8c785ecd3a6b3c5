package org.apache.poi.hslf.record;

/**
 * The record of a slide layout: a master whose own master is a slide master.
 */
public class aq extends as {

    public aq(k document) {
        super(document);
    }

    protected aq(byte[] source, int start, int len) {
        super(source, start, len);
    }
}
