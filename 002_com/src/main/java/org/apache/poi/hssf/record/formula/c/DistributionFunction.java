/*
 * Evaluates a three-argument function. The first and third arguments become ia value lists through
 * hy.a, and the second becomes a single value through hy.j. The three are bundled in a bq and
 * summed through ib.n. An infinite sum yields j.ftf, a NaN sum yields j.ftb, and an
 * EvaluationException yields its own error value from bMY.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

public class DistributionFunction implements cm {

    @Override
    public k a(k[] args, int srcRow, short srcCol, org.apache.poi.hssf.b.b header) {
        try {
            if (args.length < 3) {
                return j.ftg;
            }
            if (args.length > 3) {
                return j.ftc;
            }
            ia cumulativeRange = hy.a(args[0], false, false, false, false);
            k val = hy.j(args[1], srcRow, srcCol);
            ia valuesRange = hy.a(args[2], false, false, false, false);
            bq r = new bq(cumulativeRange, val, valuesRange);
            double sum = ib.n(r);
            if (Double.isInfinite(sum)) {
                return j.ftf;
            }
            if (Double.isNaN(sum)) {
                return j.ftb;
            }
            return new x(sum);
        } catch (EvaluationException e) {
            return e.bMY();
        } catch (OutOfMemoryError ex) {
            return ak.ftt;
        } catch (StackOverflowError ex) {
            return ak.ftt;
        } catch (Throwable ex) {
            return j.ftc;
        }
    }
}
