package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;

/**
 * Calculates the smallest value for which the cumulative binomial distribution 
 * is greater than or equal to a criterion value.
 */
public class CritBinom implements Function {

	/**
	 * Calculates the smallest value for which the cumulative binomial
	 * distribution is greater than or equal to a criterion value.
	 * 
	 * @param n
	 *            Fixed number of independent trials
	 * @param p
	 *            Probability of success for each trial
	 * @param z
	 *            Criterion value
	 * @return the number of successes, or -1 if the sum is not finite
	 */
	public static int cumulativeTrials(int n, double p, double z) {
		// Each pass adds C(n,t)·p^t·q^(n-t). m starts at q^n and is divided by q each step. For
		// example, n=2, p=0.5, z=0.5 adds 0.25 and then 0.5, and the method returns 1.
		double q = 1.0 - p;

		// q^(n - t)
		double m = Math.pow(q, n);
		// cumulative probability
		double g = 0.0;

		int t = 0;
		// binomial coefficient
		double u = 1.0;
		// p^t
		double v = 1.0;
		while (g < z && t <= n) {
			g = u * v * m + g;
			int next = t + 1;
			u = u * (n - t) / next;
			v *= p;
			m /= q;
			// When p is 1, q is 0 and m becomes 0/0. m is then reset to 1 for the term where t
			// equals n, and to 0 otherwise.
			if (Double.isNaN(m)) {
				m = (next == n) ? 1.0 : 0.0;
			}
			t = next;
		}

		if (Double.isInfinite(g)) {
			t = -1;
		} else if (Double.isNaN(g)) {
			t = -1;
		} else {
			// The loop leaves t one past the term that reached z. When z is 0 the loop never runs
			// and the result is -1.
			t--;
		}
		return t;
	}

	@Override
	public org.apache.poi.hssf.record.formula.eval.k a(org.apache.poi.hssf.record.formula.eval.k[] args,
			int srcRowIndex, short srcColumnIndex) {
		try {
			if (args.length < 3) {
				return org.apache.poi.hssf.record.formula.eval.j.NA;
			}
			if (args.length > 3) {
				return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
			}

			// n must be non-negative, and p and z must lie in [0, 1]. Otherwise DIV_ZERO is returned.
			int temp1 = OperandResolver.toInt(args[0], srcRowIndex, srcColumnIndex);
			if (temp1 < 0) {
				return org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO;
			}
			double temp2 = OperandResolver.toDouble(args[1], srcRowIndex, srcColumnIndex);
			if (temp2 < 0) {
				return org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO;
			} else if (temp2 > 1) {
				return org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO;
			}
			double temp3 = OperandResolver.toDouble(args[2], srcRowIndex, srcColumnIndex);
			if (temp3 < 0) {
				return org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO;
			} else if (temp3 > 1) {
				return org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO;
			}

			int temp4 = cumulativeTrials(temp1, temp2, temp3);
			// A negative result means the sum was not finite, or z was 0.
			if (temp4 < 0) {
				return org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO;
			}
			return new org.apache.poi.hssf.record.formula.eval.x(temp4);
		} catch (EvaluationException e) {
			return e.bhm();
		} catch (StackOverflowError | OutOfMemoryError e) {
			return org.apache.poi.hssf.record.formula.eval.ak.eBS;
		} catch (Throwable e) {
			return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
		}
	}
}
