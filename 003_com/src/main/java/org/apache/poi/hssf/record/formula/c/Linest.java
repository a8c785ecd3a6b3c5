package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.d;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

/**
 * Implementation of Excel function LINEST(y, x, constL, statL).
 */
public class Linest implements Function {
	
	@Override
	public k a(k[] args, int srcRow, short srcCol) {
		k r;
		try {
			ValueVector y, x=null;
			boolean intercept = true;
			switch (args.length) {
			// The cases fall through on purpose. Each count also evaluates every lower-numbered
			// argument, so four arguments read all of them.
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
				// When x is omitted, it is built by Growth.defaultXValues from the length of y alone.
				x = Growth.defaultXValues(n);
			} else {
				// If y and x differ in length, j.REF_INVALID is returned before any fitting.
				if (n != x.getLength()) return j.REF_INVALID;
			}
			x[] f = a(y, x, intercept);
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
	 * This fits y = m*x through the origin, so the constant is always 0. Example: x {1,2}, y {2,4}
	 * gives m = 10/5 = 2.
	 */
	public static x[] a(ValueVector y, ValueVector x, boolean intercept) throws EvaluationException{
		if (intercept)
			return g(y, x);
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
			syx_+=yi*xi;
			sx2+=xi*xi;
		}
		double m = syx_/sx2;
		// An all-zero x makes 0/0, and the slope then becomes 0.
		if (Double.isNaN(m)) m = 0;
		return new x[] {new x(m), new x(0.0)};
	}
	/**
	 * Example: x {1,2,3}, y {2,4,7}, with avgx 2 and avgy 13/3. Then syx_ is 5 and sx2 is 2, so m
	 * = 2.5 and b = -2/3.
	 */
	public static x[] g(ValueVector y, ValueVector x) throws EvaluationException{
		double avgx = Growth.j(x);
		double avgy = Growth.j(y);
		double syx_ = 0;
		double sx2 = 0;
		int n = y.getLength();
		for (int i = 0; i!=n; i++) {
			double xi = x.getDouble(i);
			double yi = y.getDouble(i);
			syx_+=(yi-avgy)*(xi-avgx);
			sx2+=(xi-avgx)*(xi-avgx);
		}
		double m = syx_/sx2;
		if (Double.isNaN(m)) m = 0;
		double b = avgy - m*avgx;
		return new x[] {new x(m), new x(b)};
	}
	
}
