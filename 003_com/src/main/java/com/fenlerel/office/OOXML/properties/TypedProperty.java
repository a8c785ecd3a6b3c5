/*
 * Adds a typed value, with a getter and a setter, to the null flag of BaseProperty.
 */
package com.fenlerel.office.OOXML.properties;

public class TypedProperty<INTTYPE> extends BaseProperty {

    protected INTTYPE value;

    public INTTYPE getValue() {
        return value;
    }
    public void setValue(INTTYPE _value) {
        value = _value;
    }
}
