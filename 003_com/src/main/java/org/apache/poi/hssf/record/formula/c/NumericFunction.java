/*
 * Provides the shared evaluation path for numeric spreadsheet functions, plus ready-made
 * instances. The public a() calls the subclass's eval, rejects a NaN or infinite result as
 * DIV_ZERO and wraps the rest in x; any EvaluationException becomes its own result through bhm.
 * OneArg, TwoArg and MultiArg implement eval in three steps: check the operand count, convert each
 * operand through singleOperandEvaluate (which also rejects non-finite operands), then call their
 * own evaluate. Each static constant is one shared instance of an anonymous subclass of these
 * adapters.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;
import org.apache.poi.hssf.record.formula.eval.z;

public abstract class NumericFunction implements Function {
    /**
     * The natural log of 10, used to turn natural logs into base-10 logs: Math.log(1000) /
     * LOG_10_TO_BASE_e is 3, give or take rounding.
     */
    static final double LOG_10_TO_BASE_e  = Math.log(10);

    public static final Function ABS = new OneArg() {
        @Override
        protected double evaluate(double a) {
            return Math.abs(a);
        }
    };
    public static final Function ACOS = new OneArg() {
        @Override
        protected double evaluate(double a) {
            return Math.acos(a);
        }
    };
    public static final Function ACOSH = new OneArg() {
        @Override
        protected double evaluate(double a) {
            return MathX.acosh(a);
        }
    };
    public static final Function ASIN = new OneArg() {
        @Override
        protected double evaluate(double a) {
            return Math.asin(a);
        }
    };
    public static final Function ASINH = new OneArg() {
        @Override
        protected double evaluate(double a) {
            return MathX.asinh(a);
        }
    };
    public static final Function ATAN = new OneArg() {
        @Override
        protected double evaluate(double a) {
            return Math.atan(a);
        }
    };
    public static final Function ATANH = new OneArg() {
        @Override
        protected double evaluate(double a) {
            return MathX.atanh(a);
        }
    };
    public static final Function COS = new OneArg() {
        @Override
        protected double evaluate(double a) {
            return Math.cos(a);
        }
    };
    public static final Function COSH = new OneArg() {
        @Override
        protected double evaluate(double a) {
            return MathX.cosh(a);
        }
    };
    public static final Function DEGREES = new OneArg() {
        @Override
        protected double evaluate(double a) {
            return Math.toDegrees(a);
        }
    };
    public static final Function EXP = new OneArg() {
        @Override
        protected double evaluate(double a) {
            return Math.pow(Math.E, a);
        }
    };
    /**
     * The cast truncates toward zero, so 4.9 is treated as 4 and -1.5 as -1. Values beyond the int
     * range saturate at the int limits.
     */
    public static final Function FACT = new OneArg() {
        @Override
        protected double evaluate(double a) {
            return MathX.factorial((int)a);
        }
    };
    /**
     * Math.round(a - 0.5) rounds down: 2.7 becomes round(2.2) = 2, and -2.3 becomes round(-2.8) =
     * -3. The long result is widened back to double.
     */
    public static final Function INT = new OneArg() {
        @Override
        protected double evaluate(double a) {
            return Math.round(a - 0.5d);
        }
    };
    /**
     * LN(0) is negative infinity and a negative argument gives NaN; a() turns both into DIV_ZERO.
     */
    public static final Function LN = new OneArg() {
        @Override
        protected double evaluate(double a) {
            return Math.log(a);
        }
    };
    public static final Function LOG10 = new OneArg() {
        @Override
        protected double evaluate(double a) {
            return Math.log(a) / LOG_10_TO_BASE_e;
        }
    };
    public static final Function RADIANS = new OneArg() {
        @Override
        protected double evaluate(double a) {
            return Math.toRadians(a);
        }
    };
    public static final Function SIGN = new OneArg() {
        @Override
        protected double evaluate(double a) {
            return MathX.sign(a);
        }
    };
    public static final Function SIN = new OneArg() {
        @Override
        protected double evaluate(double a) {
            return Math.sin(a);
        }
    };
    public static final Function SINH = new OneArg() {
        @Override
        protected double evaluate(double a) {
        	return MathX.sinh(a);
        }
    };
    /**
     * A negative argument gives NaN, which a() reports as DIV_ZERO.
     */
    public static final Function SQRT = new OneArg() {
        @Override
        protected double evaluate(double a) {
            return Math.sqrt(a);
        }
    };
    public static final Function TAN = new OneArg() {
        @Override
        protected double evaluate(double a) {
            return Math.tan(a);
        }
    };
    public static final Function TANH = new OneArg() {
        @Override
        protected double evaluate(double a) {
            return MathX.tanh(a);
        }
    };

    // Two-arg

    public static final Function ATAN2 = new TwoArg() {
        @Override
        protected double evaluate(double a, double b) throws EvaluationException {
        	// The operands reach Math.atan2 swapped, so the first acts as the x coordinate:
        	// ATAN2(1, 0) is atan2(0, 1) = 0. Both zero is NUM_ERROR, whereas Math.atan2 would
        	// return 0.
        	if (a == 0d && b == 0d) {
        		throw new EvaluationException(j.NUM_ERROR);
        	}
        	else {
        		return Math.atan2(b, a);
        	}
        }
    };
    public static final Function CEILING = new TwoArg() {
        @Override
        protected double evaluate(double a, double b) {
        	return MathX.ceiling(a,b);
        }
    };
    public static final Function COMBIN = new TwoArg() {
        @Override
        protected double evaluate(double a, double b) throws EvaluationException {
        	// Only the upper int limit is checked, and exceeding it with either operand gives
        	// DIV_ZERO. The casts then drop fractions, so COMBIN(5.9, 2) is computed as 5 choose
        	// 2.
        	if (a > 2147483647 || b > 2147483647) {
        		throw new EvaluationException(j.DIV_ZERO);
        	}
        	return MathX.nChooseK((int)a,(int)b);
        }
    };
    public static final Function FLOOR = new TwoArg() {
        @Override
        protected double evaluate(double a, double b) throws EvaluationException {
			double result = 0d;
			// A zero significance is accepted only with a zero value, giving 0. Any other value
			// with zero significance is NUM_ERROR.
			if (b == 0d) {
				if (a != 0d) {
					throw new EvaluationException(j.NUM_ERROR);
				}
			} else {
				result = MathX.floor(a, b);
			}
			return result;
        }
    };
    public static final Function MOD = new TwoArg() {
        @Override
        protected double evaluate(double a, double b) throws EvaluationException {
        	// A zero divisor is NUM_ERROR before MathX.mod is reached.
        	if (b == 0d) {
        		throw new EvaluationException(j.NUM_ERROR);
        	}
        	return MathX.mod(a,b);
        }
    };
    public static final Function POWER = new TwoArg() {
        @Override
        protected double evaluate(double a, double b) {
        	return Math.pow(a, b);
        }
    };
    /**
     * The three rounding functions cast their digit count to int, so 1.9 digits means 1.
     */
    public static final Function ROUND = new TwoArg() {
        @Override
        protected double evaluate(double a, double b) {
        	return MathX.roundHalfUp(a,(int)b);
        }
    };
    public static final Function ROUNDDOWN = new TwoArg() {
        @Override
        protected double evaluate(double a, double b) {
        	return MathX.roundDown(a,(int)b);
        }
    };
    public static final Function ROUNDUP = new TwoArg() {
        @Override
        protected double evaluate(double a, double b) {
        	return MathX.roundUp(a,(int)b);
        }
    };
    public static final Function LOG = new MultiArg(1, 2) {
        @Override
        protected double evaluate(double[] values) {
            double logVal = Math.log(values[0]);
            // One operand means base 10. With a base, exactly Math.E leaves the natural log as it
            // is, 0 gives NaN, and any other base divides by its natural log, so LOG(8, 2) is ln 8
            // / ln 2, close to 3. A base of 1 divides by zero; a() reports that, and the NaN for
            // base 0, as DIV_ZERO.
            if (values.length == 1) {
                logVal /= LOG_10_TO_BASE_e;
            } else {
				double base = values[1];
				if (base == Math.E) {
					// do nothing
				} else if (base == 0d) {
					logVal = Double.NaN;
				} else {
					logVal /= Math.log(base);
				}
			}
            return logVal;
        }
    };

    /**
     * Base for one-operand functions. Subclasses supply evaluate and inherit the count check,
     * operand conversion and result check.
     */
    public static abstract class OneArg extends NumericFunction {
        protected OneArg() {
        }

        protected abstract double evaluate(double a);

        @Override
        protected final double eval(k[] operands, int srcCellRow,
                short srcCellCol) throws EvaluationException {
            // Exactly one operand is accepted. It is converted and checked for finiteness before evaluate
            // runs.
            if (operands.length != 1) {
                throw new EvaluationException(j.VALUE_INVALID);
            }
            double a = singleOperandEvaluate(operands[0], srcCellRow, srcCellCol);
            return evaluate(a);
        }
    }

    public static abstract class MultiArg extends NumericFunction {
        /**
         * Smallest and largest accepted operand counts, both inclusive.
         */
        private final int eEi;
        private final int eEj;

        protected MultiArg(int minArgCount, int maxArgCount) {
            eEi = minArgCount;
            eEj = maxArgCount;
        }

        protected abstract double evaluate(double[] d) throws EvaluationException;

        @Override
        protected final double eval(k[] operands, int srcCellRow,
                short srcCellCol) throws EvaluationException {
            int nArgs = operands.length;
            if (nArgs < eEi || nArgs > eEj) {
                throw new EvaluationException(j.VALUE_INVALID);
            }
            // Operands are converted in order and the first failure ends evaluation, so evaluate
            // only ever sees finite values.
            double[] d = new double[nArgs];
            for (int i = 0; i < nArgs; i++) {
                d[i] = singleOperandEvaluate(operands[i], srcCellRow, srcCellCol);
            }
            return evaluate(d);
        }
    }

    /**
     * Base for two-operand functions. evaluate may throw EvaluationException to report a domain
     * error, as ATAN2, COMBIN, FLOOR and MOD do.
     */
    public static abstract class TwoArg extends NumericFunction {
        protected TwoArg() {
        }

        protected abstract double evaluate(double a, double b) throws EvaluationException;

        @Override
        protected final double eval(k[] operands, int srcCellRow,
                short srcCellCol) throws EvaluationException {
            // Both operands are converted before evaluate runs. An error in the first operand is reported
            // before the second is read.
            if (operands.length != 2) {
                throw new EvaluationException(j.VALUE_INVALID);
            }
            double a = singleOperandEvaluate(operands[0], srcCellRow, srcCellCol);
            double b = singleOperandEvaluate(operands[1], srcCellRow, srcCellCol);
            return evaluate(a,b);
        }
    }


    /**
     * Applied by singleOperandEvaluate to operands and by a() to each result, so a non-finite
     * number on either side surfaces as DIV_ZERO.
     */
    private static final void checkValue(double result) throws EvaluationException {
        if (Double.isNaN(result) || Double.isInfinite(result)) {
            throw new EvaluationException(j.DIV_ZERO);
        }
    }

    /**
     * Resolves the operand through z.a and z.b, then applies checkValue, so an infinite operand is
     * refused before any evaluate runs.
     */
    protected final static double singleOperandEvaluate(k ve, int srcCellRow, short srcCellCol) throws EvaluationException {
        double d = z.b(z.a(ve, srcCellRow, srcCellCol));
        checkValue(d);
        return d;
    }

    @Override
    public final k a(k[] operands, int srcCellRow, short srcCellCol) {
        double result;
        try {
            result = eval(operands, srcCellRow, srcCellCol);
            // Example: SQRT(-1) gives NaN and LN(0) gives negative infinity, and both come back
            // from here as DIV_ZERO.
            checkValue(result);
        } catch (EvaluationException e) {
            return e.bhm();
        }

        return new x(result);
    }

    /**
     * Implemented by the three adapters, each of which checks the operand count and converts the
     * operands before computing.
     */
    protected abstract double eval(k[] operands, int srcCellRow, short srcCellCol) throws EvaluationException;

}
