package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

/**
 * RATE(nper, pmt, pv, [fv], [type], [guess])
 *
 * Returns the interest rate per period of an annuity.
 */
public class Rate implements Function {

    // region 利率计算
	public static double a(double nperf, double pmtf, double pvf, double fvf, boolean paymentInBeginningOfPeriod, double guess)
	{
		// Newton iteration, at most 33 steps, on f(r) = pmt*((1+r)^n - 1)/r + pv*(1+r)^n + fv.
		// Returns NaN when a step goes below -1 or no two successive rates come within 1e-6.
		boolean cond = false;
		int iter = 0;
        double rate = Double.NaN;
		// This rewrites start-of-period payments into the end-of-period form, because pmt*(1+r)*F
		// equals pmt*F + pmt*(1+r)^n - pmt, where F is ((1+r)^n - 1)/r.
		if(paymentInBeginningOfPeriod)
		{
			fvf-=pmtf;
			pvf+=pmtf;
		}

        while(iter!=33)
        {
            iter++;
            double tempp = Math.pow(1+guess, nperf-1);
            double temppp = tempp*(1+guess);
            double fval, fder;


            // Near r = 0, ((1+r)^n - 1)/r divides by almost zero, so its limit n and its
            // derivative's limit n(n-1)/2 are used instead.
            if(Math.abs(guess)<1.0e-6)
            {
                fval = nperf;
                fder = ((nperf-1)*nperf)*0.5;
            } else {
                fval = (temppp-1)/guess;
                fder = (nperf*tempp)/guess-fval/guess;	// derivative of fval with respect to guess
            }
            double flbpmt = fval*pmtf;
            double nfpv = temppp*pvf;
            double fez = flbpmt+(nfpv+fvf);

            // An f within 1e-6 of zero counts as a root, and the current guess is returned as it
            // stands.
            if(Math.abs(fez)<1.0e-6)
                return guess;

            // f'(r) = n*pv*(1+r)^(n-1) + pmt*fder.
            double last_fder = tempp*(pvf*nperf)+fder*pmtf;

            // A near-flat slope would make the Newton step explode, so the rate is nudged by 1e-6
            // instead.
            if(Math.abs(last_fder)<1.0e-6)
                rate = (guess+1.0e-6);
            else
                rate = guess-fez/last_fder;
            // Below -1 the base 1+r is negative, and Math.pow gives NaN for fractional n, so
            // iteration stops unconverged.
            if(rate<-1)
            {
                cond = false;
                break;
            }
            if(Math.abs(rate-guess)<1.0e-6)
            {
                cond = true;
                break;
            }
            guess = rate;
        }
        if(cond)
            return rate;
        else
            return Double.NaN;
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

		double guess =0.1;
		double fv = 0.0;	// future value, default 0
		boolean type=false;	// default end of period
		
		try {
			switch (args.length) {
			case 0:
				// fall through
			case 1:
				// fall through
			case 2:
				return j.NA;
			case 3:
				break;
			case 4:
				// Optional arguments are read from the highest index down; each absent one keeps
				// its default from above.
				fv = OperandResolver.a(args[3], srcRowIndex, srcColumnIndex, 0.0);
				break;
			case 5:
				type = OperandResolver.a(args[4], srcRowIndex, srcColumnIndex, false);
				fv = OperandResolver.a(args[3], srcRowIndex, srcColumnIndex, 0.0);
				break;
			case 6:
				guess = OperandResolver.a(args[5], srcRowIndex, srcColumnIndex, 0.10);
				// A guess of -1 or below would start the iteration at 1+r <= 0, so it is rejected
				// before the other arguments are read.
				if (guess <= -1) {
					return j.VALUE_INVALID;
				}
				type = OperandResolver.a(args[4], srcRowIndex, srcColumnIndex, false);
				fv = OperandResolver.a(args[3], srcRowIndex, srcColumnIndex, 0.0);
				break;
			default:
				return j.VALUE_INVALID;
			}
			
            double nper = OperandResolver.toDouble(args[0], srcRowIndex, srcColumnIndex);
			final double pmt = OperandResolver.toDouble(args[1], srcRowIndex, srcColumnIndex);
			final double pv = OperandResolver.toDouble(args[2], srcRowIndex, srcColumnIndex);
			
			double rate = a(nper, pmt, pv, fv, type, guess);

			// Both an infinite result and a NaN result from the iteration map to j.DIV_ZERO.
			if (Double.isInfinite(rate))  {
				retval = j.DIV_ZERO;
			} else if (Double.isNaN(rate))  {
				retval = j.DIV_ZERO;
			} else {
				retval = new x(rate);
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
