/*
 * Wraps a fixed text value for formula evaluation; eBR is a shared instance that holds empty text.
 */
package org.apache.poi.hssf.record.formula.eval;

/**
 * A text operand or result.
 */
public final class ah implements ai {

    public static final ah eBR = new ah("");

    private final String _value;

    public ah(String value) {
        // Refusing null here means bfF never returns null.
        if (value == null) {
            throw new IllegalArgumentException("value must not be null");
        }
        _value = value;
    }

    @Override
    public String bfF() {
        return _value;
    }

    @Override
    public String toString() {
        return getClass().getName() + " [" + _value + "]";
    }
}
