package org.apache.poi.hssf.record.formula.eval;

/**
 * A number operand or result.
 */
public final class x implements y, ai {

    public static final x eBO = new x(0);

    private double _value;

    private String _stringValue;

    public x(double value) {
        _value = value;
    }

    @Override
    public double bhi() {
        return _value;
    }

    /**
     * Replaces the number, for results built up in place such as counts.
     */
    public void H(double value) {
        _value = value;
        _stringValue = null;
    }

    /**
     * Whole numbers print without a fraction, so 3.0 gives "3" and 2.5 gives "2.5".
     */
    @Override
    public String bfF() {
        if (_stringValue == null) {
            if (_value == Math.rint(_value) && !Double.isInfinite(_value) && Math.abs(_value) < 1e15) {
                _stringValue = Long.toString((long) _value);
            } else {
                _stringValue = Double.toString(_value);
                if (_stringValue.endsWith(".0")) {
                    _stringValue = _stringValue.substring(0, _stringValue.length() - 2);
                }
            }
        }
        return _stringValue;
    }

    @Override
    public String toString() {
        return getClass().getName() + " [" + bfF() + "]";
    }
}
