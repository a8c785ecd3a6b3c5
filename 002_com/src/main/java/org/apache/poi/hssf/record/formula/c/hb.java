/*
 * Sums the values of a sum source at the positions where the first argument meets a criteria, and
 * provides the numeric conversion h that ha also uses. The evaluator a(k[],...) accepts two or
 * three arguments and reads the criteria through hy.j. It builds a sum source shaped like the
 * first argument with the two static a helpers, then sums through the a(ref, criteria, sum)
 * overload that matches. A b first argument is tested cell by cell, while an eval ae first
 * argument is tested as a single value.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ae;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.ao;
import org.apache.poi.hssf.record.formula.eval.b;
import org.apache.poi.hssf.record.formula.eval.f;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;
import org.apache.poi.hssf.record.formula.eval.y;

public class hb implements cm {
    /**
     * Returns value when original is null, and null when value is null or original is neither b
     * nor ae. A b original is itself resized to value's height and width, so the caller's object
     * changes; an ae original goes through L(0, rows, 0, columns).
     */
    public static b a(k original, b value) {
        if (value == null) {
            value = null;
        } else if (original != null) {
            int rows = value.getHeight();
            int columns = value.getWidth();

            if (original instanceof b) {
                value = (b) original;

                value.setHeight(rows);
                value.setWidth(columns);
            } else if (original instanceof ae) {
                value = ((ae) original).L(0, rows, 0, columns);
            } else {
                value = null;
            }
        }

        return value;
    }

    /**
     * Returns range's own bNe when sum is null, the top-left cell of a b sum, or an ae sum's bNe;
     * returns null when range is null or sum is another type.
     */
    public static ao a(k sum, ae range) {
        ao sumValue = null;

        if (range != null) {
            if (sum == null) {
                sumValue = range.bNe();
            } else if (sum instanceof b) {
                sumValue = ((b) sum).fS(0, 0);
            } else if (sum instanceof ae) {
                sumValue = ((ae) sum).bNe();
            }
        }

        return sumValue;
    }

    /**
     * f.fsX and f.fsY, matched by identity, and any value that is not a y give NaN, which callers
     * skip; a j value is thrown as an EvaluationException.
     */
    public static double h(ao value) throws EvaluationException {
        double datum = Double.NaN;

        if ((value != f.fsX) && (value != f.fsY)) {
            if (value instanceof j) {
                throw new EvaluationException((j) value);
            }

            if (value instanceof y) {
                datum = ((y) value).bMU();
            }
        }

        return datum;
    }

    public static double a(b ref, ao criteria,
            b sum) throws EvaluationException {
        String text = bq.a(criteria, 0);
        bq.g operator = ah.rB(text);
        // Drops as many leading characters as the operator's string has, so ">=5" with an operator
        // printing ">=" leaves "5".
        String val = (text == null) ? null : text.substring(operator.toString().length());
        int rows = ref.getHeight();
        int cols = ref.getWidth();
        double result = 0;

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                ao value = ref.fS(i, j);

                if (bq.a(value, operator, val) == true) {
                    // sum was resized to ref's height and width by a(k, b), so the same i and j
                    // index both.
                    double datum = h(sum.fS(i, j));

                    if (!Double.isNaN(datum)) {
                        result += datum;
                    }
                }
            }
        }

        return result;
    }

    public static double a(ae ref, ao criteria,
            ao sum) throws EvaluationException {
        String text = bq.a(criteria, 0);
        bq.g operator = ah.rB(text);
        String val = (text == null) ? null : text.substring(operator.toString().length());
        ao value = ref.bNe();
        double result = 0;

        if (bq.a(value, operator, val) == true) {
            double datum = h(sum);

            if (!Double.isNaN(datum)) {
                result = datum;
            }
        }

        return result;
    }

    @Override
    public k a(k[] args, int srcRow, short srcCol,
            org.apache.poi.hssf.b.b ec) {
        k result;

        try {
            k sumRange;

            switch (args.length) {
            case 0:
            case 1:
                // The criteria argument is required, so 0 or 1 arguments give j.ftg. With 2
                // arguments the first argument is summed itself, because a(null, ref) returns ref.
                return j.ftg;

            case 2:
                sumRange = null;

                break;

            case 3:
                sumRange = args[2];

                break;

            default:
                return j.ftc;
            }

            if (args[0] instanceof b) {
                b ref = (b) args[0];
                // A result that is not an ao makes this cast throw, and the Throwable handler
                // turns that into j.ftc.
                ao criteria = (ao) hy.j(args[1],
                        srcRow, srcCol);
                b sum = a(sumRange, ref);

                if (sum == null) {
                    return j.ftc;
                }

                double calc = a(ref, criteria, sum);

                return Double.isInfinite(calc) ? j.ftf : new x(calc);
            } else if (args[0] instanceof ae) {
                ae ref = (ae) args[0];
                ao criteria = (ao) hy.j(args[1],
                        srcRow, srcCol);
                ao sum = a(sumRange, ref);

                if (sum == null) {
                    return j.ftc;
                }

                double calc = a(ref, criteria, sum);

                return Double.isInfinite(calc) ? j.ftf : new x(calc);
            } else {
                result = j.ftc;
            }
        } catch (EvaluationException e) {
            result = e.bMY();
        } catch (OutOfMemoryError e) {
            result = ak.ftt;
        } catch (StackOverflowError e) {
            result = ak.ftt;
        } catch (Throwable e) {
            result = j.ftc;
        }

        return result;
    }
}
