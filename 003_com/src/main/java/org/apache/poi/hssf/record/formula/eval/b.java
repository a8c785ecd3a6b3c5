package org.apache.poi.hssf.record.formula.eval;

/**
 * A rectangular area of cells used as an operand, e.g. A1:C3. Rows and columns are 0-based.
 */
public interface b extends ao {

    /** @return the first row of the area */
    int aXz();

    /** @return the last row of the area */
    int aXA();

    /** @return the first column of the area */
    int aWD();

    /** @return the last column of the area */
    int aWE();

    /** @return whether the area is one row high */
    boolean bhd();

    /** @return whether the area is one column wide */
    boolean bhe();

    /** @return whether the sheet row lies within the area */
    boolean DY(int row);

    /** @return whether the sheet column lies within the area */
    boolean df(int col);

    /** @return the value of the cell at the sheet row and column */
    ao fh(int row, int col);

    /** @return the value of the cell at the row and column relative to the area's top left */
    ao fi(int relativeRow, int relativeCol);

    /** @return whether the cell at the relative row and column is in a hidden row */
    boolean fj(int relativeRow, int relativeCol);

    /** @return whether the cell at the relative row and column holds a SUBTOTAL formula */
    boolean fk(int relativeRow, int relativeCol);

    int getWidth();

    int getHeight();

    /** Narrows or widens the area to the given number of columns. */
    void setWidth(int width);

    /** Narrows or widens the area to the given number of rows. */
    void setHeight(int height);

    /**
     * @return the area whose bounds are given relative to this area's top left
     */
    b F(int relFirstRowIx, int relLastRowIx, int relFirstColumnIx, int relLastColumnIx);
}
