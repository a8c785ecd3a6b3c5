package org.apache.poi.hssf.record.formula.eval;

/**
 * The error a function gives when its evaluation ran out of memory or stack. It shows as #NUM!.
 */
public final class ak extends j {

    public static final ak eBS = new ak();

    private ak() {
        super(0x24);
    }
}
