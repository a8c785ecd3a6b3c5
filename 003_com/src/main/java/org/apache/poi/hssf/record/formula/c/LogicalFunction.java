package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.ae;
import org.apache.poi.hssf.record.formula.eval.ao;

/**
 * Base class for functions that follow references in their input.
 */
public abstract class LogicalFunction implements Function {
	/** 
	 * Dereferences a reference, applying itself recursively to deal with nested 
	 * references.
	 * @param ref the reference to follow
	 * @return the value that the reference resolves to.
	 */	
	protected ao a(ae ref) {	
		ao v = ref.bhs();
		// This repeats until the value is not an ae, so callers never get an ae back.
		if (v instanceof ae) {
			return a((ae)v);
		}
		return v;
	}
}
