package org.apache.poi.hssf.record.formula.eval;

/**
 * The value of an empty cell.
 */
public final class e implements ao {

    public static final e eBu = new e();

    private e() {
    }
}
