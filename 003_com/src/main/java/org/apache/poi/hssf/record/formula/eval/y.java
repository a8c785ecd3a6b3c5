package org.apache.poi.hssf.record.formula.eval;

/**
 * A value that has a numeric meaning.
 */
public interface y extends ao {

    /**
     * @return the number this value stands for
     */
    double bhi();
}
