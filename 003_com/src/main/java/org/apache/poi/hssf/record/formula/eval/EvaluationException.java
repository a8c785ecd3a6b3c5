package org.apache.poi.hssf.record.formula.eval;

/**
 * Thrown while evaluating a function when an operand is or gives an error value. The error value
 * becomes the function's result.
 */
public final class EvaluationException extends Exception {

    private static final long serialVersionUID = 1L;

    private final j _errorEval;

    public EvaluationException(j errorEval) {
        _errorEval = errorEval;
    }

    /**
     * An operand of the wrong type: #VALUE!
     */
    public static EvaluationException bhk() {
        return new EvaluationException(j.VALUE_INVALID);
    }

    /**
     * A result out of range: #NUM!
     */
    public static EvaluationException bhl() {
        return new EvaluationException(j.NUM_ERROR);
    }

    public j bhm() {
        return _errorEval;
    }
}
