/*
 * Holds a flag that subclasses set when the parsed input was null.
 */
package com.fenlerel.office.OOXML.properties;

public class BaseProperty {
    protected boolean nullFlag;

    public void setNull(boolean nullFlag) {
        this.nullFlag = nullFlag;
    }
    public boolean isNull() {
        return nullFlag;
    }
}
