/*
 * Evaluates a three-argument function: the first and third arguments become ValueVectors through
 * OperandResolver.a, the second is reduced to one value, and Var.n computes a double from a bq
 * built from all three. An EvaluationException supplies its own error value through bhm, and any
 * other Throwable gives VALUE_INVALID.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;

public class Npv implements Function {

	@Override
	public org.apache.poi.hssf.record.formula.eval.k a(org.apache.poi.hssf.record.formula.eval.k[] args,
			int srcRowIndex, short srcColumnIndex) {
		try {
			// Exactly three arguments are required: fewer gives NA and more gives VALUE_INVALID.
			if (args.length < 3) {
				return org.apache.poi.hssf.record.formula.eval.j.NA;
			}
			if (args.length > 3) {
				return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
			}

			ValueVector arr1 = OperandResolver.a(args[0], false, false, false, false);
			org.apache.poi.hssf.record.formula.eval.k arr2 = OperandResolver.getSingleValue(args[1], srcRowIndex, srcColumnIndex);
			ValueVector arr3 = OperandResolver.a(args[2], false, false, false, false);

			double temp = Var.n(new bq(arr1, arr2, arr3));

			// An infinite result gives DIV_ZERO and NaN gives NUM_ERROR, so no non-finite number is returned.
			if (Double.isInfinite(temp)) {
				return org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO;
			} else if (Double.isNaN(temp)) {
				return org.apache.poi.hssf.record.formula.eval.j.NUM_ERROR;
			}

			return new org.apache.poi.hssf.record.formula.eval.x(temp);
		} catch (EvaluationException e) {
			return e.bhm();
		} catch (StackOverflowError | OutOfMemoryError e) {
			// This clause sits before the Throwable clause, which would otherwise turn these
			// errors into VALUE_INVALID as well.
			return org.apache.poi.hssf.record.formula.eval.ak.eBS;
		} catch (Throwable e) {
			return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
		}
	}
}
