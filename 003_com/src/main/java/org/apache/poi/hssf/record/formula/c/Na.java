package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;

/**
 * Placeholder function that always returns the same error value.
 */
public final class Na implements Function {
    
    /**
     * Returns NA for any arguments, without evaluating them.
     */
    @Override
    public k a(k[] args, int srcCell, short srcCol)
    {
        return j.NA;
    }
    
}
