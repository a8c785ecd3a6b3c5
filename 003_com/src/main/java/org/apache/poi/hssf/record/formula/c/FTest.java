/*
 * Worksheet F-test: a checks for exactly two arguments, resolves each through OperandResolver.a
 * into a ValueVector and hands both to fTest. fTest takes degrees of freedom from countNumbers and
 * values from Var.n and Var.b, then asks FDistribution.upperTail for the tail. Non-finite results
 * and thrown errors are turned into error values in a.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

public class FTest implements Function
{
	/**
	 * Two-tailed: the larger variance always goes in the numerator, so the ratio is at least 1,
	 * and the value from FDistribution.upperTail is then doubled.
	 */
	public static double fTest(ValueVector xa, ValueVector ya) throws EvaluationException {
		// Degrees of freedom are one less than the count of numeric entries, so three numbers give
		// 2.
		int dofx = countNumbers(xa) - 1;
		int dofy = countNumbers(ya) - 1;
		double xm = Var.n(xa);
		double ym = Var.n(ya);
		double xv = Var.b(xa, xm, true);
		double yv = Var.b(ya, ym, true);
		double tail = 0;
		// Equal values take the else branch with a ratio of 1; two zeros divide 0 by 0 before
		// FDistribution.upperTail is called.
		if (xv > yv) {
			tail = FDistribution.upperTail(xv / yv, dofx, dofy);
			return tail * 2;
		} else {
			tail = FDistribution.upperTail(yv / xv, dofy, dofx);
			return tail * 2;
		}
    }

	// Counts the entries that hold a number
	public static int countNumbers(ValueVector va) throws EvaluationException {
		int length = va.getLength();
		int count = 0;

		for (int i = 0, n = length; i != n; i++) {
	        double value = va.getDouble(i);
	        if (!Double.isNaN(value)) {
	        	count++;
	        }
        }
		return count;
	}

	@Override
	public k a(k[] args, int srcCellRow, short srcCellCol)
	{
		k result;
		try {
			// Exactly two arguments are accepted: fewer gives j.NA, more gives j.VALUE_INVALID.
			if (args.length < 2) {
				return j.NA;
			} else if (args.length > 2) {
				return j.VALUE_INVALID;
			}
			
			ValueVector xa = OperandResolver.a(args[0], false, false, false, false);
			ValueVector ya = OperandResolver.a(args[1], false, false, false, false);
			double probability = fTest(xa, ya);
			if (Double.isInfinite(probability)) {
				return j.DIV_ZERO;
			} else if (Double.isNaN(probability)) {
				return j.NUM_ERROR;
			}
			result = new x(probability);
		} catch (EvaluationException ex) {
			result = ex.bhm();
		} catch (OutOfMemoryError|StackOverflowError ex) {
			result = ak.eBS;
		} catch (Throwable ex) {
			result = j.VALUE_INVALID;
		}
        return result;
	}
}
