package org.apache.poi.hssf.record.formula.eval;

/**
 * An error value. The codes are the ones a BIFF file stores for error cells.
 */
public class j implements ao {

    private static final int ERROR_NULL = 0x00;
    private static final int ERROR_DIV_0 = 0x07;
    private static final int ERROR_VALUE = 0x0F;
    private static final int ERROR_REF = 0x17;
    private static final int ERROR_NAME = 0x1D;
    private static final int ERROR_NUM = 0x24;
    private static final int ERROR_NA = 0x2A;

    /** <b>#NUM!</b> - a result that is not a number, e.g. the square root of -1 */
    public static final j NUM_ERROR = new j(ERROR_NUM);
    /** <b>#VALUE!</b> - an operand of the wrong type, or too many operands */
    public static final j VALUE_INVALID = new j(ERROR_VALUE);
    /** <b>#REF!</b> - a reference outside the sheet */
    public static final j REF_INVALID = new j(ERROR_REF);
    /** <b>#NULL!</b> - the intersection of two ranges is empty */
    public static final j NULL_INTERSECTION = new j(ERROR_NULL);
    /** <b>#DIV/0!</b> - an infinite result, e.g. a division by zero */
    public static final j DIV_ZERO = new j(ERROR_DIV_0);
    /** <b>#N/A</b> - a value that is not available, or too few operands */
    public static final j NA = new j(ERROR_NA);
    /** <b>#NAME?</b> - a function or name that is not known */
    public static final j NAME_INVALID = new j(ERROR_NAME);

    private final int _errorCode;

    protected j(int errorCode) {
        _errorCode = errorCode;
    }

    public int getErrorCode() {
        return _errorCode;
    }

    /**
     * @return the text Excel shows for an error code, e.g. "#DIV/0!" for 7
     */
    public static String getText(int errorCode) {
        switch (errorCode) {
            case ERROR_NULL:
                return "#NULL!";
            case ERROR_DIV_0:
                return "#DIV/0!";
            case ERROR_VALUE:
                return "#VALUE!";
            case ERROR_REF:
                return "#REF!";
            case ERROR_NAME:
                return "#NAME?";
            case ERROR_NUM:
                return "#NUM!";
            case ERROR_NA:
                return "#N/A";
        }
        return "~non~std~err(" + errorCode + ")~";
    }

    @Override
    public String toString() {
        return getClass().getName() + " [" + getText(_errorCode) + "]";
    }
}
