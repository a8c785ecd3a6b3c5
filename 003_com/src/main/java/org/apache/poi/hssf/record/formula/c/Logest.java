package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.d;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

/**
 * Exponential regression over y and x: fits y = b * m^x and returns {m, b}.
 */
public class Logest implements Function {
	
	@Override
	public k a(k[] args, int srcRow, short srcCol) {
		k r;
		try {
			ValueVector y, x=null;
			boolean intercept = true;
			switch (args.length) {
			// The cases fall through on purpose, so each count also evaluates every lower-numbered
			// argument.
			case 4:
				// the statistics flag is evaluated but not used
				OperandResolver.a(args[3], srcRow, srcCol, false);
			case 3:
				intercept = OperandResolver.a(args[2], srcRow, srcCol, true);
			case 2:
				 x = OperandResolver.a(args[1], false, false, false, false);
			case 1:
				y = OperandResolver.a(args[0], false, false, false, false);
				break;
			case 0:
				return j.NA;
			default:
				return j.VALUE_INVALID;
			}
			
			int n = y.getLength();
			if (x == null) {
				x = Growth.defaultXValues(n);
			} else {
				// If y and x differ in length, j.REF_INVALID is returned before any fitting.
				if (n != x.getLength()) return j.REF_INVALID;
			}
			x[] f = b(y, x, intercept);
			r = new d(f); 
		} catch (EvaluationException e) {
			r = e.bhm();
		}
        catch(OutOfMemoryError|StackOverflowError e){
            // memory errors are returned to the spreadsheet as an error value
            r = ak.eBS;
        }
        catch(Throwable e){
            // any other failure becomes an error value
        	r = j.VALUE_INVALID;
        }
		return r;
	}
	/**
	 * Without an intercept, this fits ln y = m*x through the origin and returns {exp(m), 1}.
	 * Example: x {1,2}, y {e, e^2} gives m = 5/5 = 1, so the base is e.
	 */
	public static x[] b(ValueVector y, ValueVector x, boolean intercept) throws EvaluationException{
		if (intercept)
			return h(y, x);
		double syx_ = 0;
		double sx2 = 0;
		int n = y.getLength();
		for (int i = 0; i!=n; i++) {
			double xi = x.getDouble(i);
			if (Double.isNaN(xi)) {
				throw EvaluationException.bhk();
			}
			double yi = y.getDouble(i);
			if (Double.isNaN(yi)) {
				throw EvaluationException.bhk();
			}
			// The logarithm needs a positive y, so zero or negative y raises bhl instead of
			// yielding NaN or infinity.
			if (yi<=0) {
				throw EvaluationException.bhl();
			}
			syx_+=Math.log(yi)*xi;
			sx2+=xi*xi;
		}
		double m = syx_/sx2;
		// An all-zero x makes 0/0, and the base then falls back to 1.
		double b = Double.isNaN(m) ? 1.0 : Math.exp(m);
		return new x[] {new x(b), new x(1.0)};
	}
	/**
	 * This fits ln y = m*x + c and returns {exp(m), exp(c)}.
	 */
	public static x[] h(ValueVector y, ValueVector x) throws EvaluationException{
		double avgx = Growth.j(x);
		double avgy = Growth.k(y);
		double syx_ = 0;
		double sx2 = 0;
		int n = y.getLength();
		for (int i = 0; i!=n; i++) {
			double xi = x.getDouble(i);
			double yi = Math.log(y.getDouble(i));
			syx_+=(yi-avgy)*(xi-avgx);
			sx2+=(xi-avgx)*(xi-avgx);
		}
		double m = syx_/sx2;
		double b;
		// If all x are equal, both sums are zero and m is NaN. The base then becomes 1 and the
		// constant exp(avgy).
		if (Double.isNaN(m)) {
			b = Math.exp(avgy);
			m = 1;
		} else {
			b = Math.exp(avgy-m*avgx);
			m = Math.exp(m);
		}
		return new x[] {new x(m), new x(b)};
	}
}
