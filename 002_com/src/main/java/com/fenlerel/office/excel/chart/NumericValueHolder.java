/*
 * Holds one double and a flag that setValue raises, so an assigned 0 can be told apart from the
 * default 0.
 */
package com.fenlerel.office.excel.chart;

class NumericValueHolder {
    public double value = 0;
    public boolean valueSet = false;

    public NumericValueHolder() {
    }

    public void setValue(double value) {
        this.value = value;
        this.valueSet = true;
    }
}
