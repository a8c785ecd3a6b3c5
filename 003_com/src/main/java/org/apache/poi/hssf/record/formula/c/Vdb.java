/*
 * Computes an accumulated total over a span of numbered segments, where each segment's value
 * depends on the running total of the segments before it. The entry point a reads five to seven
 * arguments, rejects negative values and inconsistent bounds, and passes them to b. b sums whole
 * segments with the looping a and scales any segment holding a fractional start or end by that
 * fraction. It returns the total at the end position minus the total at the start. The
 * single-segment a caps each value at delX, the first argument minus the second, minus the running
 * total.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

public class Vdb implements Function {
    /**
     * Value of segment {@code indexInc}, capped at what remains of {@code delX}.
     */
    public static double a(double xInit, double xList, boolean fillDown,
            double commonRate, double delX, double sumTotal, int indexInc) {
        // Example with xInit 1000, delX 900, xList 5 and commonRate 0.4: at indexInc 0 the
        // candidates are 400 and 900/5 = 180, giving 400. At indexInc 4 with sumTotal 870.4 they
        // are 51.84 and 29.6, and the cap 900 - 870.4 = 29.6 applies, so the five segments add to
        // exactly 900. From b, indexInc is always below xList, so xList - indexInc stays positive.
        if (fillDown) {
            return Math.min(
                    Math.max(
                            (xInit - sumTotal) * commonRate,
                            (delX - sumTotal) / (xList - indexInc)
                    ),
                    delX - sumTotal
            );
        } else {
            // Without fillDown there is no even-spread term, so each value is commonRate times
            // xInit - sumTotal, still capped at delX - sumTotal.
            return Math.min(
                    (xInit - sumTotal) * commonRate,
                    delX - sumTotal
            );
        }
    }

    /**
     * Adds the segments from {@code indexInc} up to, but excluding,
     * {@code indexRem} to {@code sumTotal}.
     */
    public static double a(double xInit, double xList, boolean fillDown,
            double commonRate, double delX, double sumTotal, int indexInc, int indexRem) {
        // Each segment is computed from the sum so far, so segments must be added in index order.
        // The != test needs indexInc no greater than indexRem, and equal bounds add nothing.
        for (int i = indexInc; i != indexRem; i++) {
            sumTotal += a(xInit, xList, fillDown, commonRate, delX,
                    sumTotal, i);
        }
        return sumTotal;
    }
    
    /**
     * Returns the accumulated segment total at {@code maxX} minus the one at
     * {@code yList}; fractional positions are interpolated linearly.
     */
    public static double b(double xInit, double yInit,
            double xList, double yList, double maxX, double xListLength,
            boolean fillDown) {
        // Example: xListLength 2 over xList 5 gives a commonRate of 0.4.
        double commonRate = xListLength / xList;
        double delX = xInit - yInit;
        // Truncation splits yList into a segment index and a fraction, e.g. 1.5 gives index 1 and
        // fraction 0.5; yList is non-negative when a calls this, so truncation equals floor.
        int xMinIndex = (int) yList;
        double xMinFraction = yList - xMinIndex;
        double sum = 0;
        double sumMin = 0;

        // accumulate segments in range [0, xMinIndex)
        sum = a(
                xInit,
                xList,
                fillDown,
                commonRate,
                delX,
                sum,
                0,
                xMinIndex
        );
        // When yList falls inside a segment, that segment is computed once at full size. sumMin
        // takes only the part before yList, while sum takes all of it so that later segments see
        // the right running total.
        if (xMinFraction != 0) {
            double partialArea = a(xInit, xList, fillDown, commonRate,
                    delX, sum, xMinIndex);
            // If maxX lies in the same segment, the answer is only the part between yList and
            // maxX; e.g. yList 1.25 and maxX 1.75 give half of segment 1.
            if ((int) maxX == xMinIndex) {
                return partialArea * (maxX - yList);
            }
            sumMin = sum + partialArea * xMinFraction;
            sum += partialArea;
            // The partly covered segment is already in sum, so whole segments resume at the next
            // index, which stays no greater than maxXIndex because the equal case returned above.
            ++xMinIndex;
        } else {
            sumMin = sum;
        }

        int maxXIndex = (int) maxX;
        double maxXFraction = maxX - maxXIndex;
        sum = a(
                xInit,
                xList,
                fillDown,
                commonRate,
                delX,
                sum,
                xMinIndex,
                maxXIndex
        );
        // Example with xInit 1000, yInit 100, xList 5, xListLength 2, yList 1.5 and maxX 2.5:
        // sumMin is 400 + 240·0.5 = 520, sum reaches 640, half of segment 2 adds 144·0.5 = 72, and
        // the result is 712 - 520 = 192.
        double sumMax = (maxXFraction != 0.0 
                ? sum + a(xInit, xList, fillDown, commonRate,
                    delX, sum, maxXIndex) 
                    * maxXFraction
                : sum);
        return sumMax - sumMin;
    }

    @Override
    public k a(k[] args, int srcRow, short srcCol) {
        boolean fillDown = true;
        double xListLength = 2;
        k result;
        try {
            // Cases fall through, so seven arguments also read the sixth. Only five to seven
            // arguments are evaluated; three or fewer give j.NA and any other count gives j.VALUE_INVALID.
            switch (args.length) {
            case 0:
            case 1:
            case 2:
            case 3:
                return j.NA;
            case 7:
                // fillDown is the negation of the seventh argument and stays true when fewer
                // arguments are given.
                fillDown = !OperandResolver.a(
                        args[6],
                        srcRow,
                        srcCol,
                        true
                );
            case 6:
                xListLength = OperandResolver.a(
                        args[5],
                        srcRow,
                        srcCol,
                        2.0
                );
                // A zero or negative sixth argument gives j.DIV_ZERO before any required argument
                // is read.
                if (xListLength <= 0) {
                    return j.DIV_ZERO;
                }
            case 5:
                break;
            default:
                return j.VALUE_INVALID;
            }
            // The five required values are read in order, and the first negative one ends
            // evaluation, so later arguments are not resolved.
            double xInit = OperandResolver.toDouble(args[0], srcRow, srcCol);
            if (xInit < 0) {
                result = j.DIV_ZERO;
            } else {
                double yInit = OperandResolver.toDouble(args[1], srcRow, srcCol);
                if (yInit < 0) {
                    result = j.DIV_ZERO;
                } else {
                    double xList = OperandResolver.toDouble(args[2], srcRow,
                            srcCol);
                    if (xList < 0) {
                        result = j.DIV_ZERO;
                    } else {
                        double yList = OperandResolver.toDouble(args[3], srcRow,
                                srcCol);
                        if (yList < 0) {
                            result = j.DIV_ZERO;
                        } else {
                            double maxX = OperandResolver.toDouble(args[4],
                                    srcRow, srcCol);
                            if (maxX < 0) {
                                result = j.DIV_ZERO;
                            } else if (xList < maxX) {
                                result = j.DIV_ZERO;
                            } else if (maxX < yList) {
                                result = j.DIV_ZERO;
                            } else if (xList == 0) {
                                result = j.NUM_ERROR;
                            } else {
                                double integral = b(xInit, yInit, xList,
                                        yList, maxX, xListLength, fillDown);
                                // Both infinite and NaN totals map to j.DIV_ZERO.
                                if (Double.isInfinite(integral)) {
                                    result = j.DIV_ZERO;
                                } else if (Double.isNaN(integral)) {
                                    result = j.DIV_ZERO;
                                } else {
                                    result = new x(integral);
                                }
                            }
                        }
                    }
                }
            }
        } catch (EvaluationException e) {
            result = e.bhm();
        } catch (OutOfMemoryError | StackOverflowError e) {
            result = ak.eBS;
        } catch (Throwable e) {
        	result = j.VALUE_INVALID;
        }
        return result;
    }
}
