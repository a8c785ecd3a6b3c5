/*
 * Parses boolean property text in which only "1", "true" and "on" count as true, compared
 * case-sensitively.
 */
package com.fenlerel.office.OOXML.properties;

public class BooleanProperty2 extends TypedProperty<Boolean> {

    public static boolean parseBoolean(String s) {
        boolean r = false;
        // With assertions disabled, null input yields false.
        if (s == null)
            assert false;
        else {
            r = s.compareTo("1") == 0 || s.compareTo("true") == 0 || s.compareTo("on") == 0 ? true : false;
        }
        return r;
    }

    public void parseString(String s) {
        // A null string stores true but marks the property null.
        if (s == null) {
            setValue(true);
            setNull(true);
        }
        else {
            setValue(parseBoolean(s));
        }
    }
}
