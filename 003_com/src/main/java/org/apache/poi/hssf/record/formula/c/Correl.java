package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;

/**
 * Calculates the covariance of two value arrays.
 */
public class Correl implements Function {

	/**
	 * Calculates the covariance of two value arrays.<br>
	 * <br>
	 * Pairs in which either value is not a number are ignored.
	 * 
	 * @param arr1 first array
	 * @param arr2 second array, of the same length
	 * @return covariance
	 * @throws EvaluationException
	 */
	public static double correlation(ValueVector arr1, ValueVector arr2) throws EvaluationException {
		// Only pairs in which both values are numbers (not NaN) are counted. Both means and the
		// final sum are divided by that count.
		double correl = 0;
		int i;
		double A_mean = 0;
		double B_mean = 0;
		int count = arr1.getLength();
		for (i = 0; i != arr1.getLength(); i++) {
			double A = arr1.getDouble(i);
			double B = arr2.getDouble(i);
			if (Double.isNaN(A) || Double.isNaN(B)) {
				count--;
			} else {
				A_mean += A;
				B_mean += B;
			}
		}

		// When every pair is skipped, count is 0 and the result is NaN, which the caller turns
		// into NUM_ERROR.
		A_mean /= count;
		B_mean /= count;

		for (i = 0; i != arr1.getLength(); i++) {
			double A = arr1.getDouble(i);
			double B = arr2.getDouble(i);
			if (Double.isNaN(A) || Double.isNaN(B)) {
				continue;
			}
			correl += (A - A_mean) * (B - B_mean);
		}

		correl /= count;

		return correl;
	}

	@Override
	public org.apache.poi.hssf.record.formula.eval.k a(org.apache.poi.hssf.record.formula.eval.k[] args,
			int srcRowIndex, short srcColumnIndex) {
		// The catch order matters: EvaluationException and the two Errors must come before the
		// catch-all Throwable.
		try {
			if (args.length < 2) {
				return org.apache.poi.hssf.record.formula.eval.j.NA;
			}
			if (args.length > 2) {
				return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
			}
			ValueVector arr1 = OperandResolver.a(args[0], false, false, false, false);
			ValueVector arr2 = OperandResolver.a(args[1], false, false, false, false);
			// The arrays must be the same length, because correlation() indexes both with the same
			// i.
			if (arr1.getLength() != arr2.getLength()) {
				return org.apache.poi.hssf.record.formula.eval.j.NA;
			}
			double temp = correlation(arr1, arr2);
			if (Double.isInfinite(temp)) {
				return org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO;
			} else if (Double.isNaN(temp)) {
				return org.apache.poi.hssf.record.formula.eval.j.NUM_ERROR;
			}

			return new org.apache.poi.hssf.record.formula.eval.x(temp);
		} catch (EvaluationException e) {
			return e.bhm();
		} catch (StackOverflowError | OutOfMemoryError e) {
			return org.apache.poi.hssf.record.formula.eval.ak.eBS;
		} catch (Throwable e) {
			return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
		}
	}
}
