package org.apache.poi.hssf.record.formula.eval;

/**
 * A value that has a text meaning.
 */
public interface ai extends ao {

    /**
     * @return the text this value stands for
     */
    String bfF();
}
