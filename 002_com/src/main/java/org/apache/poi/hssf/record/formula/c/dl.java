/*
 * Takes one argument and returns f.fsY when hy.j on it gives back j.ftg itself, and f.fsX for any
 * other result. A wrong argument count gives j.ftg or j.ftc.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.b.b;
import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.f;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;

public class dl implements cm {

    @Override
    public k a(k[] args, int srcCellRow, short srcCellCol, b cellRange) {
        
        try {
            if (args.length < 1) return j.ftg;
            if (args.length > 1) return j.ftc;
                
                if (hy.j(args[0], srcCellRow, srcCellCol) != j.ftg)
                    return f.fsX;
                else
                    return f.fsY;
        }
        catch (EvaluationException e)
        {
            // An EvaluationException from hy.j is not passed on; it counts as f.fsX.
            return f.fsX;
        }
        catch (OutOfMemoryError | StackOverflowError e) {
            return ak.ftt;
        }
        catch (Throwable t) {
            return j.ftc;
        }
                
    }

}
