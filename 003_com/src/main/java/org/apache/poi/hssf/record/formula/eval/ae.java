package org.apache.poi.hssf.record.formula.eval;

/**
 * A reference to one cell used as an operand, e.g. B2.
 */
public interface ae extends ao {

    /** @return the value of the referenced cell */
    ao bhs();

    int getRow();

    /** @return the column of the referenced cell */
    int zh();

    /** @return whether the cell is in a hidden row */
    boolean isHidden();

    /** @return whether the cell holds a SUBTOTAL formula */
    boolean bht();

    /**
     * @return the area whose bounds are given relative to the referenced cell
     */
    b F(int relFirstRowIx, int relLastRowIx, int relFirstColumnIx, int relLastColumnIx);
}
