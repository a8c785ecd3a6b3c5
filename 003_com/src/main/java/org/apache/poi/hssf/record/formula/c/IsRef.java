package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.ae;
import org.apache.poi.hssf.record.formula.eval.b;
import org.apache.poi.hssf.record.formula.eval.f;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;

/**
 * Checks whether its single argument is an unresolved reference (ae) or area (b).
 */
public class IsRef implements Function {
    @Override
    public k a(k[] args, int srcCellRow, short srcCellCol) {
        k defaultValue = f.eBw;
        switch (args.length) {
            case 1:
                k v0 = args[0];
                // Only the kind of the argument is checked. The reference or area is not followed,
                // so its contents never affect the result.
                return (v0 instanceof ae || v0 instanceof b ? f.eBx : defaultValue);
        }
        // Any argument count other than one gives j.VALUE_INVALID.
        return j.VALUE_INVALID;
    }
}
