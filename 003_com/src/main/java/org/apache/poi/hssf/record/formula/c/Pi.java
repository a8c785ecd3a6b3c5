/*
 * Returns the shared PI value when called with no arguments; any argument gives j.VALUE_INVALID.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

public class Pi implements Function
{
    /**
     * Created once and returned on every call.
     */
    private static final x eEo=new x(Math.PI);


    @Override
    public k a(k[] args, int srcCol, short srcRow)
    {

        switch(args.length)
        {
            case 0:
                return eEo;
            default:
                return j.VALUE_INVALID;
        }
    }
}
