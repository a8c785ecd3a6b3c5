/*
 * Answers whether its single argument is an f value, either directly or through a chain of nested
 * ae references that the inherited LogicalFunction.a follows to its end.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.ae;
import org.apache.poi.hssf.record.formula.eval.f;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;

public class IsLogical extends LogicalFunction {
    @Override
    public k a(k[] args, int srcRow, short srcCol) {
        f defaultValue = f.eBw;
        switch (args.length) {
            case 1:
                k v0 = args[0];
                // Any single argument that is neither an f nor an ae resolving to one gives
                // defaultValue, f.eBw.
                return
                    v0 instanceof f
                        ? f.eBx
                        : v0 instanceof ae && a((ae)v0) instanceof f
                            ? f.eBx
                            : defaultValue;
        }
        // Any argument count other than exactly one gives j.VALUE_INVALID.
        return j.VALUE_INVALID;
    }
}
