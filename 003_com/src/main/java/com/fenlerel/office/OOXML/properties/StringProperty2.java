/*
 * Wraps a fixed string value and marks the property null when that value is null.
 */
package com.fenlerel.office.OOXML.properties;

public class StringProperty2 extends BaseProperty {
    protected String _value;
    public StringProperty2(String value) {
        _value = value;
        if (value == null) setNull(true);
    }
    public String getValue() {
        return _value;
    }
}
