package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.ae;
import org.apache.poi.hssf.record.formula.eval.ah;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;

public final class hh implements Function {

	@Override
	public k a(k[] arg0, int srcRow, short srcCol) {
		
		k result = null; 
		
		// Exactly one argument passes an ah or j value through, after unwrapping an ae; any other
		// single value becomes ah.eBR, and any other argument count gives j.VALUE_INVALID.
		switch(arg0.length){
			case 1:
				k val = arg0[0];
		        if (val instanceof ae)
		            val = ((ae) val).bhs();
		        if(! ((val instanceof ah) || (val instanceof j)))
		        	val = ah.eBR;
				result = val;
			break;
			default:
				result = j.VALUE_INVALID;
		}
			
		return result;	 
	}

}
