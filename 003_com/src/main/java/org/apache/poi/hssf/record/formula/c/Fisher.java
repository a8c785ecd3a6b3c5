/*
 * Evaluates the Fisher transformation, half the natural log of (1 + x) / (1 - x), for a single
 * numeric operand; results that are not finite are reported as DIV_ZERO.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;

public class Fisher implements Function {
	
	/**
	 * x = 0.5 gives 0.5 * ln(3), about 0.549. x = 1 or -1 gives an infinity, and |x| > 1 makes the
	 * log argument negative, so the result is NaN.
	 */
	public static double fisherTransform(final double x) {
		return 0.5 * Math.log( (1+x)/(1-x));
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

			double f = fisherTransform(x);

			// Both infinite and NaN results are reported as DIV_ZERO.
			if (Double.isInfinite(f)) return org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO;
			
			if (Double.isNaN(f)) return org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO;

			result = new org.apache.poi.hssf.record.formula.eval.x(f);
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
