/*
 * Parses decimal text into a Double; null stores 0.0 and marks the property null.
 */
package com.fenlerel.office.OOXML.properties;

public class DoubleProperty extends TypedProperty<Double> {

    public void parseString(String s) {
        if (s == null) {
            setValue(0.0);
            setNull(true);
        } else {
            value = Double.valueOf(s);
        }
    }
}
