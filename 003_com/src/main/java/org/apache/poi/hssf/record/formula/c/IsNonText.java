package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.ae;
import org.apache.poi.hssf.record.formula.eval.ah;
import org.apache.poi.hssf.record.formula.eval.f;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;

public class IsNonText extends LogicalFunction {
    @Override
    public k a(k[] args, int srcRow, short srcCol) {
        f defaultValue = f.eBx;
        switch (args.length) {
            case 1:
                k v0 = args[0];
                // An ah, or a reference that resolves to one, gives f.eBw. Every other value gives
                // f.eBx, so this is the inverse of IsText.
                return
                    v0 instanceof ah
                        ? f.eBw
                        : v0 instanceof ae && a((ae)v0) instanceof ah
                            ? f.eBw
                            : defaultValue;
        }
        return j.VALUE_INVALID;
    }
}
