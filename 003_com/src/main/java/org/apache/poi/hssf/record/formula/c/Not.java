/*
 * Returns the logical negation of its single argument as a boolean result value. Any argument
 * count other than one gives VALUE_INVALID.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.z;

public final class Not implements Function {
	
	@Override
	public k a(k[] args, int srcRow, short srcCol) {
		k veResult;
		if (args.length != 1) {
			veResult = j.VALUE_INVALID;
		} else {
		    boolean result;
		    try {
			    // a value that cannot be read as a boolean counts as false
			    Boolean b = z.a(z.a(args[0], srcRow, srcCol), false);

			    // A null from the conversion is read as false, so the function returns true for
			    // it.
			    if (b == null) {
			        result = false;
			    } else {
			        result = b.booleanValue();
			    }
		    } catch (EvaluationException e) {
		        // A conversion error is returned as its own value instead of a negated boolean.
		        return e.bhm();
		    }
		    // The conditional expression is the same as !result.
		    veResult = org.apache.poi.hssf.record.formula.eval.f.hj(!result ? true : false);
		}
		return veResult;		
	}
}
