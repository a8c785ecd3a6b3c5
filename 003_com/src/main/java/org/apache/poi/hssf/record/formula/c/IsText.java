/*
 * Gives f.eBx for a single ah argument, or an ae whose nested references resolve to an ah; any
 * other value gives f.eBw.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.ae;
import org.apache.poi.hssf.record.formula.eval.ah;
import org.apache.poi.hssf.record.formula.eval.f;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;

public class IsText extends LogicalFunction {
	@Override
	public k a(k[] args, int srcCellRow, short srcCellCol) {
	    f defaultValue = f.eBw;
		switch (args.length) {
		case 1:
			k v0 = args[0];
			return 
				v0 instanceof ah
					? f.eBx
					: v0 instanceof ae && a((ae) v0) instanceof ah
						? f.eBx
						: defaultValue;
		}
		// Any count but one falls through the switch to j.VALUE_INVALID.
		return j.VALUE_INVALID;
	}
}
