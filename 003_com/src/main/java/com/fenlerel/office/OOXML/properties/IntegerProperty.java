/*
 * Parses integer property text, falling back to decimal parsing with truncation. Null input marks
 * the property null, and text that neither parse accepts becomes OOXMLException.
 */
package com.fenlerel.office.OOXML.properties;

import com.fenlerel.office.OOXML.OOXMLException;

public class IntegerProperty extends TypedProperty<Integer> {

    /*** @throws OOXMLException */
    public IntegerProperty(String value) throws OOXMLException {
        parseString(value);
    }

    /*** @throws OOXMLException */
    public void parseString(String value) throws OOXMLException {
        try {
            if (value == null) {
                // value is left as it was, so it stays null when the object is built through the
                // constructor.
                setNull(true);
            }
            else {
                try {
                    this.value = new Integer(value);
                }
                catch (java.lang.NumberFormatException nfe) {
                    double dValue = new Double(value);
                    // The cast truncates toward zero and saturates: "2.9" gives 2, "-2.9" gives
                    // -2, and "1e10" gives 2147483647.
                    this.value = (int)dValue;
                }
            }
        }
        catch (java.lang.NumberFormatException nfe) {
            throw new OOXMLException(nfe);
        }
    }

    public IntegerProperty() {
    }

}
