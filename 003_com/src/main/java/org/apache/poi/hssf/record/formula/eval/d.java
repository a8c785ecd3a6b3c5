package org.apache.poi.hssf.record.formula.eval;

/**
 * A constant array or an array result, e.g. {1,2;3,4}. Values are held row by row.
 */
public class d implements ao {

    private final ao[][] _values;

    private final int _width;

    /**
     * A one-dimensional array becomes one row.
     */
    public d(ao[] values) {
        this(new ao[][] { values });
    }

    /**
     * @param values the rows of the array, all of the same length
     */
    public d(ao[][] values) {
        _values = values;
        _width = values.length == 0 ? 0 : values[0].length;
    }

    /** @return the number of rows */
    public int bhf() {
        return _values.length;
    }

    /** @return the number of columns */
    public int bhg() {
        return _width;
    }

    public ao fl(int row, int col) {
        return _values[row][col];
    }
}
