package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.ae;
import org.apache.poi.hssf.record.formula.eval.b;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

/**
 * Returns the number of rows in a referring area
 * 
 */
public final class Rows implements Function {
	/**
	 * @param     args         one or more args or arg holders
	 * @param     srcRowIndex  row index of source cell including relative addresses
	 * @param     srcColumnIndex  source cell column index
	 *
	 * @return the number of rows, or an error value
	 */
	@Override
	public k a(k[] args, int srcRowIndex, short srcColumnIndex) {
		k retval = null;
		
		// Exactly one argument, of kind b or ae, is accepted; anything else yields j.VALUE_INVALID.
		switch (args.length) {
		case 0:
			retval = j.VALUE_INVALID;
			break;
		case 1:
			k arg0 = args[0];
			
			int nRows;
			if (arg0 instanceof b) {
				b area = (b)arg0;
				// The count is inclusive at both ends, so aXz() = 3 and aXA() = 7 give 5.
				nRows = area.aXA() - area.aXz() + 1;
			} else if (arg0 instanceof ae) {
				// An ae argument always counts as one row.
				nRows = 1;
			} else {
				retval = j.VALUE_INVALID;
				break;
			}
			
			retval = new x(nRows);	
			break;
		default:
			retval = j.VALUE_INVALID;
			break;
		}
		return retval;
	}
}
