/*
 * Reports f.eBx when its single argument is an x, or an ae whose reference chain, followed by
 * LogicalFunction.a, ends at an x, and f.eBw otherwise.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.ae;
import org.apache.poi.hssf.record.formula.eval.f;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

public class IsNumber extends LogicalFunction {
    @Override
    public k a(k[] args, int srcRow, short srcCol) {
        f defaultValue = f.eBw;
        switch (args.length) {
            case 1:
                k v0 = args[0];
                return 
                    v0 instanceof x
                        ? f.eBx
                        : v0 instanceof ae && a((ae)v0) instanceof x
                            ? f.eBx
                            : defaultValue;
        }
        // Zero arguments or more than one skip the switch and give j.VALUE_INVALID.
        return j.VALUE_INVALID;
    }
}
