/*
 * Pairs a double with a flag, so a value set to 0.0 through setValue can be told apart from one
 * that was never set.
 */
package com.fenlerel.office.excel.chart;

class NumericValue {
    public double   value = 0.0;
    public boolean  hasValue = false;

    public NumericValue () {
    }

    /** Set a value */
    public void setValue (double val) {
        value = val;
        hasValue = true;
    }

}
