/*
 * Computes the difference between two date serial numbers in a unit given as text, for a
 * three-argument function. a reads the dates with hy.p and the unit with hy.n, rejects negative
 * dates, and maps a NaN result from dateDif to j.ftf.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

public class DateDifFunction implements cm {

    /**
     * The result starts as NaN. It stays NaN when startDate is after endDate or when the unit
     * matches none of the cases. The unit is compared after lower-casing, so "M" and "m" behave
     * the same.
     */
    public static double dateDif(double startDate, double endDate, String unit) {
        double result = Double.NaN;
        if (startDate > endDate) {
            // leave as error
        } else {
            unit = unit.toLowerCase();
            if (unit.equals("d")) {
                // Casting to long drops the fraction, so a difference of 10.75 days gives 10.
                result = (long) (endDate - startDate);
            } else {
                // Every unit other than "d" needs the two dates split into parts, which bp builds
                // from the serial numbers.
                bp sd = new bp(startDate);
                bp ed = new bp(endDate);
                if (unit.equals("m")) {
                    // The 12L factor makes each step of bNs worth twelve steps of getMonth. One is
                    // taken off when the start's bNr exceeds the end's.
                    result = (ed.getMonth() - sd.getMonth()) +
                            12L * (ed.bNs() - sd.bNs());
                    if (sd.bNr() > ed.bNr()) {
                        result -= 1;
                    }
                } else if (unit.equals("y")) {
                    result = ed.bNs() - sd.bNs();
                    if (sd.bNv() > ed.bNv()) {
                        result -= 1;
                    }
                } else if (unit.equals("md")) {
                    result = ed.bNr() - sd.bNr();
                    if (result < 0) {
                        result += ed.bNt();
                    }
                } else if (unit.equals("yd")) {
                    result = ed.bNv() - sd.bNv();
                    if (result < 0) {
                        result += sd.bNu();
                    }
                } else if (unit.equals("ym")) {
                    // A negative month difference wraps by 12. A start getMonth of 10 and an end
                    // getMonth of 2 give -8 + 12 = 4, and then one less when the start's bNr is
                    // greater than the end's.
                    result = ed.getMonth() - sd.getMonth();
                    if (result < 0) {
                        result += 12;
                    }
                    if (sd.bNr() > ed.bNr()) {
                        result -= 1;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public k a(k[] args, int srcRow, short srcCol, org.apache.poi.hssf.b.b header) {
        try {
            if (args.length < 3) {
                return j.ftg;
            }
            if (args.length > 3) {
                return j.ftc;
            }
            double startDate = hy.p(args[0], srcRow, srcCol);
            if (startDate < 0) {
                return j.ftf;
            }
            double endDate = hy.p(args[1], srcRow, srcCol);
            if (endDate < 0) {
                return j.ftf;
            }
            double result = dateDif(startDate, endDate,
                    hy.n(args[2], srcRow, srcCol));
            if (Double.isNaN(result)) {
                return j.ftf;
            }
            return new x(result);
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
