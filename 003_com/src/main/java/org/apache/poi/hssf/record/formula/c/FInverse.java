package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;

public class FInverse implements Function {
	
	/**
	 * Upper-tail value at v. The first argument to RegularizedBeta.a maps v from [0, infinity) into [0, 1): df1
	 * = 2, df2 = 4, v = 2 gives 4/8 = 0.5.
	 */
	public static double fTailProbability(final double v, final long df1, final long df2, final double beta) {
		return 1 - RegularizedBeta.a(
				df1 * v / (df1 * v + df2),
				df1 * 0.5,
				df2 * 0.5, beta);
	}
	
	/**
	 * Searches v in the bracket [0, 100], starting at 50, for at most 33 steps. Returns NaN when
	 * the probability is undefined, the search never settles, or the result reaches 100.
	 */
	public static double inverseF( double y, final long df1, final long df2 ) {
	    // Given y return the corresponding X value            
	    final double beta = Beta.f(df1 * 0.5, df2 * 0.5);
	    double v1 = 0;       // first bracket
	    double v2 = 100;       // second bracket   
	    double s = 1;       // current step value
	    double v = 50;       // start value
	    double next = 50;       // next guess
	    double p; 

	    for (int i = 0; i != 33; i++) {
	        p = fTailProbability(v, df1, df2, beta);
	        if (Double.isInfinite(p)) return Double.NaN;
	        if (Double.isNaN(p)) return Double.NaN;
	        // A probability below the target makes v the upper bracket, otherwise the lower one.
	        if (p < y) v2 = v;
	        else v1 = v;

	        if (p != 0) {
	        	s = (1 - y / p);
	        	next = v - s;
	        }
	        if (p == 0 || next < v1 || v2 < next) {
		        // fall back to the middle of the brackets
	        	next = 0.5 * (v1 + v2);
		        s = next - v;
		        }
	        // 10e-7 is 1e-6, so a smaller step ends the search. The rounding works out to
	        // round(next * 1e5) / 1e5, so 1.2345678 becomes 1.23457.
	        if(Math.abs(s) >= 10e-7) v = next;
	        else {
	            // round the result to five decimal places
	        	return next > 99.999999 ? Double.NaN 
	            		: Math.round(next / 10e-7 * 0.1) * 10e-7 * 10;
				}
	        	
			}
		return Double.NaN;
	}
	

	@Override
	public org.apache.poi.hssf.record.formula.eval.k a(org.apache.poi.hssf.record.formula.eval.k[] args, int srcCellRow, short srcCellCol) {
		org.apache.poi.hssf.record.formula.eval.k result;
		try {
			double x;
			long df1;
			long df2;

			if (args.length < 3) {
				return org.apache.poi.hssf.record.formula.eval.j.NA;
			}
			if (args.length > 3) {
				return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
			}

			x = OperandResolver.toDouble(args[0], srcCellRow, srcCellCol);
			
			// The probability must lie in [0, 1] and both degrees of freedom in [1, 1e10], else
			// DIV_ZERO. A search that fails gives NA instead.
			if (x < 0) return org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO;
			
			if (x > 1) return org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO;
			
			df1 = OperandResolver.toLong(args[1], srcCellRow, srcCellCol);
			
			if (df1 < 1) return org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO;
			
			if (df1 > 10000000000l) return org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO;

			df2 = OperandResolver.toLong(args[2], srcCellRow, srcCellCol);

			if (df2 < 1) return org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO;
			
			if (df2 > 10000000000l) return org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO;
			
			double p = inverseF(x, df1, df2);

			if (Double.isNaN(p)) return org.apache.poi.hssf.record.formula.eval.j.NA;

			result = new org.apache.poi.hssf.record.formula.eval.x(p);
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
