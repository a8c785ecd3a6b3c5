/*
 * Computes the hyperbolic tangent of one numeric operand and returns it as a number, or an error
 * value when the operands are unusable.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;

public class Tanh implements Function {

	/**
	 * Uses (e^2x - 1) / (e^2x + 1). When e^2x overflows, which happens for x above about 355, the
	 * quotient would be infinity over infinity, so 1 is returned directly. A large negative x
	 * makes e^2x 0 and gives -1, and x = 0 gives 0.
	 */
	public static double tanh(final double x) {
		double e2x = Math.exp(2.0 * x);
		if (Double.isInfinite(e2x)) return 1.0;

		return (e2x - 1.0) / (e2x + 1.0);
	}
	
	@Override
	public org.apache.poi.hssf.record.formula.eval.k a(org.apache.poi.hssf.record.formula.eval.k[] args, int srcCellRow, short srcCellCol) {
		org.apache.poi.hssf.record.formula.eval.k result;
		try {
			double x;

			if (args.length < 1) {
				return org.apache.poi.hssf.record.formula.eval.j.NA;
			}
			if (args.length > 1) {
				return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
			}

			x = OperandResolver.toDouble(args[0], srcCellRow, srcCellCol);

			double t = tanh(x);

			// Any result that is not a finite number becomes DIV_ZERO, so the caller never receives NaN
			// or an infinity.
			if (Double.isInfinite(t)) return org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO;
			
			if (Double.isNaN(t)) return org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO;

			result = new org.apache.poi.hssf.record.formula.eval.x(t);
		} catch (EvaluationException e) {
			result = e.bhm();
		} catch (OutOfMemoryError | StackOverflowError e) {
			result = org.apache.poi.hssf.record.formula.eval.ak.eBS;
		} catch (Throwable e) {
			result = org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
		}

		return result;
	}
}
