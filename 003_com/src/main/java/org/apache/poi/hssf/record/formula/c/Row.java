package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.ae;
import org.apache.poi.hssf.record.formula.eval.b;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

/*
 * ROW() 	Returns the row number currently being edited
 * 
 *ROW([reference])
 *If reference is omitted, Excel assumes that it is the actual cell referenced.
 */
public class Row implements Function {

	
	/**
	 * @param     args         one or more args or arg holders
	 * @param     srcRowIndex  row index of source cell including relative addresses
	 * @param     srcColumnIndex  source cell column index
	 *
	 * @return function result value
	 */
	@Override
	public k a(k[] args, int srcRowIndex, short srcColumnIndex) {
		k retval = null;
		int value = -1;
		
		// With no argument the source row is used; otherwise the row comes from aXz on b or from
		// getRow on ae. Any other argument kind, or more than one argument, gives j.VALUE_INVALID.
		switch (args.length) {
		case 0:
			value = srcRowIndex;
			break;
		case 1:
			if (args[0] instanceof b) {
				b arg0 = (b) args[0];
				value = arg0.aXz();
			} else if (args[0] instanceof ae) {
				ae arg0 = (ae) args[0];
				value = arg0.getRow();
			} else {
				retval = j.VALUE_INVALID;
			}
			break;
		default:
			retval = j.VALUE_INVALID;
		}
		
		// A retval that is still null means a row was found. The zero-based index is reported plus
		// one, so 0 gives 1, and a negative index gives j.VALUE_INVALID.
		if (retval == null) {
			if (value < 0) {
				retval = j.VALUE_INVALID;
			} else {
				retval = new x(value+1);
			}
		}
		return retval;
	}
}
