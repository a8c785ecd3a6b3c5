package org.apache.poi.hssf.record.formula.eval;

import java.util.regex.Pattern;

/**
 * Converts operands to single values, numbers, text and booleans, as functions need them.
 */
public final class z {

    private static final Pattern NUMBER = Pattern.compile(
            "[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?");

    private z() {
    }

    /**
     * Reduces an operand to a single value. A reference gives the value of its cell. An area gives
     * the cell in the row or column of the formula's cell (row srcRow, column srcCol), and throws
     * #VALUE! when the area does not cross it. An error value is thrown.
     */
    public static ao a(k arg, int srcRow, int srcCol) throws EvaluationException {
        ao result;
        if (arg instanceof ae) {
            result = ((ae) arg).bhs();
        } else if (arg instanceof b) {
            result = a((b) arg, srcRow, srcCol);
        } else if (arg instanceof d) {
            result = ((d) arg).fl(0, 0);
        } else {
            result = (ao) arg;
        }
        if (result instanceof j) {
            throw new EvaluationException((j) result);
        }
        return result;
    }

    private static ao a(b area, int srcRow, int srcCol) throws EvaluationException {
        if (area.bhe() && area.bhd()) {
            return area.fi(0, 0);
        }
        if (area.bhe()) {
            if (!area.DY(srcRow)) {
                throw EvaluationException.bhk();
            }
            return area.fh(srcRow, area.aWD());
        }
        if (area.bhd()) {
            if (!area.df(srcCol)) {
                throw EvaluationException.bhk();
            }
            return area.fh(area.aXz(), srcCol);
        }
        if (area.DY(srcRow) && area.df(srcCol)) {
            return area.fh(srcRow, srcCol);
        }
        throw EvaluationException.bhk();
    }

    /**
     * Whole part of a number, e.g. 2.7 gives 2 and -2.3 gives -3. Blank counts as 0.
     */
    public static int a(ao ev) throws EvaluationException {
        if (ev == e.eBu || ev == s.eBL) {
            return 0;
        }
        return (int) Math.floor(b(ev));
    }

    /**
     * Numbers and booleans give their number, text must parse as a number, blank gives 0;
     * anything else throws #VALUE!.
     */
    public static double b(ao ev) throws EvaluationException {
        if (ev == e.eBu || ev == s.eBL) {
            return 0.0;
        }
        if (ev instanceof y) {
            return ((y) ev).bhi();
        }
        if (ev instanceof ai) {
            Double d = my(((ai) ev).bfF());
            if (d == null) {
                throw EvaluationException.bhk();
            }
            return d.doubleValue();
        }
        throw new RuntimeException("Unexpected arg eval type (" + ev.getClass().getName() + ")");
    }

    /**
     * Parses text as a number, with optional sign, fraction and exponent, e.g. " -1.5e2 ".
     *
     * @return null when the text is no number
     */
    public static Double my(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        if (s.length() < 1 || !NUMBER.matcher(s).matches()) {
            return null;
        }
        try {
            return Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Numbers, booleans and text give their text; blank gives the empty string.
     */
    public static String c(ao ev) {
        if (ev instanceof ai) {
            return ((ai) ev).bfF();
        }
        if (ev == e.eBu || ev == s.eBL) {
            return "";
        }
        throw new IllegalArgumentException("Unexpected eval class (" + ev.getClass().getName() + ")");
    }

    /**
     * Booleans give their value and numbers are true when not 0. Text must read TRUE or FALSE
     * (any case), else #VALUE!; when stringsAreBlanks, text counts as blank. Blank gives null.
     */
    public static Boolean a(ao ve, boolean stringsAreBlanks) throws EvaluationException {
        if (ve == null || ve == e.eBu || ve == s.eBL) {
            return null;
        }
        if (ve instanceof f) {
            return Boolean.valueOf(((f) ve).asz());
        }
        if (ve instanceof ai && !(ve instanceof y)) {
            if (stringsAreBlanks) {
                return null;
            }
            String str = ((ai) ve).bfF();
            if (str.equalsIgnoreCase("true")) {
                return Boolean.TRUE;
            }
            if (str.equalsIgnoreCase("false")) {
                return Boolean.FALSE;
            }
            throw new EvaluationException(j.VALUE_INVALID);
        }
        if (ve instanceof y) {
            double d = ((y) ve).bhi();
            if (Double.isNaN(d)) {
                throw new EvaluationException(j.VALUE_INVALID);
            }
            return Boolean.valueOf(d != 0);
        }
        if (ve instanceof j) {
            throw new EvaluationException((j) ve);
        }
        throw new RuntimeException("Unexpected eval (" + ve.getClass().getName() + ")");
    }
}
