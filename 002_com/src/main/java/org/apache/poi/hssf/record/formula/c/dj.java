/*
 * Finds the rate at which the net present value of a range of cash flows is zero. The method a
 * reads the values and an optional starting guess. rate first widens an interval from 0 to the
 * guess until the NPV changes sign, then halves steps inside it. A NaN or infinite result from
 * that search becomes j.ftf.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.b.b;
import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

public class dj implements cm {

    public static double npv(double rate, ia table) throws EvaluationException {
        double sum = 0;
        // Discounting starts at 1+rate, so the first value is already one period out: rate 0.1
        // with -100 and 110 gives -90.91 + 90.91 = 0. NaN entries are skipped without advancing
        // the period.
        double currValue = rate+1.0;

        int len = table.getLength();
        for (int i=0; i != len; ++i) {
            double curr = table.JE(i);
            if (Double.isNaN(curr))
                continue;
            sum += curr / currValue;
            currValue *= (rate+1.0);
        }
        return sum;
    }

    public static double rate(ia table, double guess) throws EvaluationException {
        final int ITERATION_LIMIT = 33;
        final double RATE_THRESHOLD = 1e-06;
        final double NPV_THRESHOLD = 1e-06;
        final double POS_EXP = 1.6;
        final double NEG_EXP = 0.5;

        double r2 = 0, vr2 = npv(r2, table);
        double r1 = guess, vr1 = npv(r1, table);
        int i = 0;

        // widen the interval until the values at its ends differ in sign
        while (vr2 * vr1 >= 0.0) {
            // After 33 widenings with no sign change, no rate is returned.
            if (i++ == ITERATION_LIMIT)
                return Double.NaN;
            // Moves whichever end has the smaller absolute NPV outward by 1.6 times the interval
            // width; from 0 and 0.1, r1 becomes 0.26.
            if (Math.abs(vr2) < Math.abs(vr1)) {
                r2 -= (r1 - r2)*POS_EXP;
                vr2 = npv(r2, table);
            } else {
                vr1 = npv(r1 += (r1 - r2)*POS_EXP, table);
            }
        }

        double r;
        double dr;

        // Starts from the end whose NPV is negative and steps half the interval toward the other
        // end.
        if (vr2 < 0.0) {
            r = r2;
            dr = (r1 - r2)*NEG_EXP;
        } else {
            r = r1;
            dr = (r2 - r1)*NEG_EXP;
        }

        i = 0;
        double point = r + dr;
        double v = npv(point, table);

        // halve the step until the value or the step is small enough
        while (Math.abs(v) >= NPV_THRESHOLD && Math.abs(dr) >= RATE_THRESHOLD) {
            if (i++ == ITERATION_LIMIT)
                return Double.NaN;

            // Keeps r on the side with non-positive NPV, so each halved step is taken from the
            // latest such point.
            if (v <= 0) {
                r = point;
            }
            dr *= NEG_EXP;
            point = r + dr;
            v = npv(point, table);
        }

        return point;
    }

    @Override
    public k a(k[] args, int srcCellRow, short srcCellCol, b cellRange) {
        double guess = 0.1;

        try {
            switch (args.length) {
                case 2:
                    guess = hy.a(args[1], srcCellRow, srcCellCol, 0.1);
                case 1:
                    break;
                case 0:
                    return j.ftg;
                default:
                    return j.ftc;
            }

            ia table = hy.a(args[0], false, false, false, false);
            double result = rate(table, guess);

            if (Double.isInfinite(result)) {
                return j.ftf;
            }

            if (Double.isNaN(result)) {
                return j.ftf;
            }

            return new x(result);
        } catch (EvaluationException e) {
            return e.bMY();
        } catch (OutOfMemoryError | StackOverflowError e) {
            return ak.ftt;
        } catch (Throwable t) {
            return j.ftc;
        }
    }
}
