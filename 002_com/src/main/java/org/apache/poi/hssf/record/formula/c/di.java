/*
 * Computes the interest part of one payment of a fixed-rate loan or annuity. The method a reads
 * the rate, the period, the number of periods, the present value, and an optional future value and
 * due-at-start flag, then rejects a period outside 1..nper. ipmt gets the level payment from pmt,
 * rolls the balance forward to the start of the period with fv, and multiplies it by the rate.
 * Infinite results come back as j.ftf and NaN as j.ftb.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.b.b;
import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

public class di implements cm {

    public static double pmt(double rate, double numberOfPeriods, double presentValue,
                              double futureValue, boolean isPaymentDueAtStartOfPeriod) {
        if (rate == 0) {
            // With no interest, the present value plus the future value is spread evenly: pv 1000,
            // fv 0 and 10 periods give -100.
            return -(presentValue + futureValue) / numberOfPeriods;
        }
        double r1 = rate + 1;
        double ntp = Math.pow(r1, numberOfPeriods);
        double total = presentValue * ntp + futureValue;
        // Example: rate 0.1, 2 periods and pv 100 give ntp 1.21, total 121 and 121/(1-1.21)*0.1 =
        // -57.62, which repays 100 over the two periods.
        double result = total / (1 - ntp) * rate;
        if (isPaymentDueAtStartOfPeriod) {
            result /= r1;
        }
        return result;
    }

    public static double fv(double rate, double numberOfPayments, double periodicPayment,
                             double presentValue, boolean isPaymentDueAtStartOfPeriod) {
        if (rate != 0.0) {
            if (isPaymentDueAtStartOfPeriod) {
                periodicPayment *= (1.0 + rate);
            }
            double r1 = rate + 1;

            double x = Math.pow(r1, numberOfPayments);
            presentValue = periodicPayment / rate * (1.0 - x) - presentValue * x;
        }
        return presentValue;
    }

    public static double ipmt(double rate, double per, double nper, double pv, double fv,
                               boolean dueAtStart) {
        double periodicPayment;
        // A rate of -1 in period 1 with end-of-period payments is forced to infinity, which a
        // turns into j.ftf.
        if (!dueAtStart && rate==-1.0 && per==1.0) {
            periodicPayment = Double.POSITIVE_INFINITY;
        } else if (rate==0.0) {
            periodicPayment = 0;
        } else {
            double payment = pmt(rate, nper, pv, fv, dueAtStart);
            // fv over per-1 periods is the balance owed on entering period per, with the sign
            // flipped. Continuing the example, per 1 gives -100 and interest -10, and per 2 gives
            // -52.38 and interest -5.24.
            periodicPayment = fv(rate, per-1.0, payment, pv, dueAtStart) * rate;
            if (dueAtStart) {
                periodicPayment /= (1.0 + rate);
            }
        }
        return periodicPayment;
    }

    @Override
    public k a(k[] args, int srcCellRow, short srcCellCol, b cellRange) {
        double fv = 0.0;
        boolean due = false;

        try {
            switch (args.length) {
                case 6:
                    // Falls through to case 5, so six arguments read both the due flag and the
                    // future value.
                    due = hy.a(args[5], srcCellRow, srcCellCol, false);
                case 5:
                    fv = hy.a(args[4], srcCellRow, srcCellCol, 0.0);
                    break;
                case 4:
                    break;
                case 0:
                case 1:
                case 2:
                case 3:
                    return j.ftg;
                default:
                    return j.ftc;
            }

            double rate, nper, per, pv;
            rate = hy.e(args[0], srcCellRow, srcCellCol);
            per = hy.e(args[1], srcCellRow, srcCellCol);
            if (per < 1) {
                return j.ftf;
            }
            nper = hy.e(args[2], srcCellRow, srcCellCol);
            // Rejects a period that is a whole period or more past nper: per 5 with nper 4 fails,
            // while per 4.5 passes.
            if (per - nper >= 1) {
                return j.ftf;
            }
            pv = hy.e(args[3], srcCellRow, srcCellCol);
            double result = ipmt(rate, per, nper, pv, fv, due);
            if (Double.isInfinite(result)) {
                return j.ftf;
            }
            if (Double.isNaN(result)) {
                return j.ftb;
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
