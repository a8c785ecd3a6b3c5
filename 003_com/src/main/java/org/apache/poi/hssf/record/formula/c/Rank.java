package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

public class Rank implements Function {

	public interface Comparison {
		public boolean test(double a, double b);
	}
	public static final Comparison LESS_THAN = new Comparison() {
		@Override
		public boolean test(double a, double b) {
			return a < b;
		}
	};
	public static final Comparison GREATER_THAN = new Comparison() {
		@Override
		public boolean test(double a, double b) {
			return a > b;
		}
	};
	
	/**
	 * Rank is one plus the count of values v for which c.test(v, targetValue) holds, and NaN entries
	 * are skipped. Duplicates of the target do not raise the rank, so equal values share one. With
	 * GREATER_THAN, 5 in {7, 5, 3} gives 2. Throws with j.NA when no value equals the target.
	 */
	public static int rankOf(double targetValue, ValueVector values, Comparison c) throws EvaluationException
	{
		boolean found = false;
		int length = values.getLength();
		int rank = 1;
		for (int i = 0; i != length; i++) {
			double v = values.getDouble(i);
			if (Double.isNaN(v))  {
			} else if (c.test(v, targetValue)) {
				rank++;
			} else if (v == targetValue) {
				found = true;
			}
		}
		if (!found) {
			throw new EvaluationException(j.NA);
		}
		return rank;
	}
	
	@Override
	public k a(k[] args, int srcRowIndex, short srcColumnIndex) {
		k retval;
		// False selects GREATER_THAN, which counts larger values; a true third argument selects LESS_THAN, which
		// counts smaller ones.
		boolean order = false;	// default is descending
		
		try {
			switch (args.length) {
			case 0:
				// fall through
			case 1:
				return j.NA;
			case 2:
				break;
			case 3:
				order = OperandResolver.a(args[2], srcRowIndex, srcColumnIndex, false);
				break;
			default:
				return j.VALUE_INVALID;
			}
			
			final double targetValue = OperandResolver.toDouble(args[0], srcRowIndex, srcColumnIndex);
			final ValueVector values = OperandResolver.a(args[1], false, false, false, false);
			final int rank = order ? rankOf(targetValue, values, LESS_THAN) : rankOf(targetValue, values, GREATER_THAN);
			retval = new x(rank);
		} catch (EvaluationException ee) {
			retval = ee.bhm();
		} catch (OutOfMemoryError e)  { 
			retval = ak.eBS;
		} catch (StackOverflowError e)  { 
			retval = ak.eBS;
		} catch (Throwable e) { 
			retval = j.VALUE_INVALID;
		}
		return retval;
	}
}
