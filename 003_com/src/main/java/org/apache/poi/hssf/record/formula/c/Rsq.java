package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

/*
 * Returns the square of the correlation coefficient between two data sets
 */
public class Rsq implements Function {

	/*
	 * squared covariance divided by the product of both sums of squared deviations
	 */
	public static double rSquared(ValueVector x, ValueVector y) throws EvaluationException
	{
		// r squared = cov^2 / (Sxx*Syy). Pairs where either side is NaN are dropped from both
		// passes and from N. y is read at every index of x, so the lengths must match.
		double sumx = 0;
		double sumy = 0;
		
		int N = x.getLength();
		
		for (int i = 0; i != x.getLength(); i++) {
			double xval = x.getDouble(i);
			double yval = y.getDouble(i);

			if (Double.isNaN(xval) || Double.isNaN(yval)) {
				// can't count a pair when at least one is a 'Not A Number'
				N--;
			} else {
				sumx += xval;
				sumy += yval;
			}
		}

		// When every pair has a NaN, N is zero, the means are 0/0 = NaN, and the result is NaN.
		double mean_x = sumx/(double)N;
		double mean_y = sumy/(double)N;

		double covariance = 0;
		double denomx =0;
		double denomy =0;

		for (int i = 0; i != x.getLength(); i++) {
			double xval = x.getDouble(i);
			double yval = y.getDouble(i);
				
			if (Double.isNaN(xval) || Double.isNaN(yval)) {
			} else {
				covariance += (xval-mean_x)*(yval-mean_y);
				denomx += (xval-mean_x)*(xval-mean_x);
				denomy += (yval-mean_y)*(yval-mean_y);
			}
		}
		// need to squared
		double numerator = covariance*covariance;
		// If either series is constant, its sum of squares is zero and so is the covariance,
		// giving 0/0 = NaN, which the caller maps to j.NUM_ERROR.
		double denominator = denomx*denomy;

		return numerator/denominator;
	}
	
	/**
	 * @param     args         one or more args or arg holders
	 * @param     srcRowIndex  row index of source cell including relative addresses
	 * @param     srcColumnIndex  source cell column index
	 *
	 * @return function result value
	 */
	@Override
	public k a(k[] args, int srcRowIndex, short srcColumnIndex) {
		k retval;

		try {
			if (args.length < 2) {
				return j.NA;
			} else if (args.length > 2) { 
				retval = j.VALUE_INVALID;
			} else { 
				ValueVector x = OperandResolver.a(args[0], false, false, false, false);
				ValueVector y = OperandResolver.a(args[1], false, false, false, false);

				// Mismatched lengths give j.NA before j reads y at indexes of x.
				if (x.getLength() != y.getLength()) {
					retval = j.NA;
				} else {
					double result = rSquared(x,y);
					if (Double.isInfinite(result))  {
						retval = j.DIV_ZERO;
					} else if (Double.isNaN(result))  {
						retval = j.NUM_ERROR;
					} else {
						retval = new x(result);
					}
				}
			}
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
