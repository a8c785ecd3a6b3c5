package org.apache.poi.hssf.record.formula.eval;

/**
 * Stands for an argument left out of a function call, as in =IF(A1,,2).
 */
public final class s implements ao {

    public static final s eBL = new s();

    private s() {
    }
}
