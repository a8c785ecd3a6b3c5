/*
 * Fits a least-squares line to pairs of known x and y values and returns the line's value at a
 * given x; the operands are x, then the known y values, then the known x values. Pairs where
 * either side is not a number are skipped. Results that are not finite become error values.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;

public class Slope implements Function {

	/**
	 * Works in two passes. The first finds the means over the n usable pairs; the second sums the
	 * products of deviations about those means. The slope b is the ratio of those sums and the
	 * intercept is meanY - b * meanX. With xs 1, 2, 3, ys 2, 4, 6 and x = 4: means 2 and 4, sums 4
	 * and 2, b = 2, intercept 0, result 8. No usable pairs, or xs that are all equal, lead to a
	 * division by zero.
	 */
	public static double computeSlope(double x, ValueVector knownXs, ValueVector knownYs) throws EvaluationException {
		double sumX = 0.0;
		double sumY = 0.0;
		
		int xsLength = knownXs.getLength();

		int n = xsLength;
		
		for (int i = 0; i != xsLength; i++) {
			double xi = knownXs.getDouble(i);
			double yi = knownYs.getDouble(i);

			if ( (Double.isNaN(xi)) || (Double.isNaN(yi)) ) {
				// ignore corresponding x;y pairs
				n--;
				continue;
			}
			sumX += xi;
			sumY += yi;
		}

		double meanX = sumX / n;
		double meanY = sumY / n;
		
		sumX = 0.0;
		sumY = 0.0;
		
		for (int i = 0; i != xsLength; i++) {
			double xi = knownXs.getDouble(i);
			double yi = knownYs.getDouble(i);

			if ( (Double.isNaN(xi)) || (Double.isNaN(yi)) ) {
				// ignore corresponding  x;y pairs
				continue;
			}
			sumY += (yi - meanY) * (xi - meanX);
			sumX += (xi - meanX) * (xi - meanX);
		}

		double b = sumY / sumX;
		return b * x + (meanY - b * meanX);
	}
	
	@Override
	public org.apache.poi.hssf.record.formula.eval.k a(org.apache.poi.hssf.record.formula.eval.k[] args, int srcCellRow, short srcCellCol) {
		org.apache.poi.hssf.record.formula.eval.k result;
		try {
			double x;
			ValueVector knownYs;
			ValueVector knownXs;

			if (args.length < 3) {
				return org.apache.poi.hssf.record.formula.eval.j.NA;
			}
			if (args.length > 3) {
				return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
			}

			x = OperandResolver.toDouble(args[0], srcCellRow, srcCellCol);

			knownYs = OperandResolver.a(args[1], false, false, false, false);

			knownXs = OperandResolver.a(args[2], false, false, false, false);

			// Both series must be non-empty and of equal length, else NA. An infinite result maps
			// to DIV_ZERO and NaN to NUM_ERROR.
			if (knownXs.getLength() == 0) return org.apache.poi.hssf.record.formula.eval.j.NA;
			
			if (knownXs.getLength() != knownYs.getLength()) {
				return org.apache.poi.hssf.record.formula.eval.j.NA;
			}
			double r = computeSlope(x, knownXs, knownYs);
		
			if (Double.isInfinite(r)) return org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO;
			
			if (Double.isNaN(r)) return org.apache.poi.hssf.record.formula.eval.j.NUM_ERROR;
			
			result = new org.apache.poi.hssf.record.formula.eval.x(r);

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
