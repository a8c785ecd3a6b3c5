/*
 * Computes one of eleven aggregates over the arguments that follow a leading function-code
 * argument, and the code decides which aggregate runs. The public evaluator a checks the argument
 * count, calls c, and turns the double it gets back into an error value or an x. c reads the code
 * from values[0], derives the exclude flag and dispatches to a private helper. Every helper walks
 * values from index 1, visiting each cell of a b value row by row and each eval.ae value once, and
 * throws for any other argument type. Variance and deviation reuse the mean from a, so they pass
 * over the same values twice.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.b;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

public class ha implements cm {
    /**
     * Averages every value that hb.h turns into a number and counts only the non-NaN data. For
     * cells 2, 4 and a cell for which h returns NaN, result is 6 and index is 2, giving 3. With
     * nothing counted the division is 0/0, so NaN comes back and the evaluator maps it to j.ftb.
     */
    private static double a(k[] values, boolean exclude)
            throws EvaluationException {
        double result = 0;
        int index = 0;

        // Index 0 holds the function code that c reads, so data starts at 1; every helper here
        // uses the same start.
        for (int i = 1, limit = values.length; i < limit; i++) {
            k value = values[i];

            if (value instanceof b) {
                b ref = (b) value;
                int rows = ref.getHeight();
                int columns = ref.getWidth();

                for (int row = 0; row < rows; row++) {
                    for (int column = 0; column < columns; column++) {
                        // A cell is skipped only when fT holds and either exclude is set or fU
                        // also holds; with exclude false, fT alone keeps the cell in.
                        if (ref.fT(row, column) && (exclude || ref.fU(row, column))) {
                            continue;
                        }

                        // hb.h throws for a j value, so one such cell aborts the whole aggregate
                        // and the evaluator returns that error.
                        double datum = hb.h(ref.fS(row, column));

                        if (!Double.isNaN(datum)) {
                            result += datum;
                            index++;
                        }
                    }
                }
            } else if (value instanceof org.apache.poi.hssf.record.formula.eval.ae) {
                org.apache.poi.hssf.record.formula.eval.ae ref = (org.apache.poi.hssf.record.formula.eval.ae) value;

                // Same skip rule as for cells, using isHidden in place of fT and bNf in place of
                // fU.
                if (ref.isHidden() && (exclude || ref.bNf())) {
                    continue;
                }

                double datum = hb.h(ref.bNe());

                if (!Double.isNaN(datum)) {
                    result += datum;
                    index++;
                }
            } else {
                // Any argument that is neither b nor eval.ae fails the call through bMW.
                throw EvaluationException.bMW();
            }
        }

        return result / index;
    }

    /**
     * Adds the int that ae.e gives for each cell and uses the same walk and skip rule as a. The ae
     * here is the class in this package, not the eval one, which is always written out in full.
     */
    private static int b(k[] values, boolean exclude)
            throws EvaluationException {
        int result = 0;

        for (int i = 1, limit = values.length; i < limit; i++) {
            k value = values[i];

            if (value instanceof b) {
                b ref = (b) value;
                int rows = ref.getHeight();
                int columns = ref.getWidth();

                for (int row = 0; row < rows; row++) {
                    for (int column = 0; column < columns; column++) {
                        if (ref.fT(row, column) && (exclude || ref.fU(row, column))) {
                            continue;
                        }

                        result += ae.e(ref.fS(row, column));
                    }
                }
            } else if (value instanceof org.apache.poi.hssf.record.formula.eval.ae) {
                org.apache.poi.hssf.record.formula.eval.ae ref = (org.apache.poi.hssf.record.formula.eval.ae) value;

                if (ref.isHidden() && (exclude || ref.bNf())) {
                    continue;
                }

                result += ae.e(ref.bNe());
            } else {
                throw EvaluationException.bMW();
            }
        }

        return result;
    }

    /**
     * Same walk as b, but each cell adds af.f instead of ae.e.
     */
    private static int c(k[] values, boolean exclude)
            throws EvaluationException {
        int result = 0;

        for (int i = 1, limit = values.length; i < limit; i++) {
            k value = values[i];

            if (value instanceof b) {
                b ref = (b) value;
                int rows = ref.getHeight();
                int columns = ref.getWidth();

                for (int row = 0; row < rows; row++) {
                    for (int column = 0; column < columns; column++) {
                        if (ref.fT(row, column) && (exclude || ref.fU(row, column))) {
                            continue;
                        }

                        result += af.f(ref.fS(row, column));
                    }
                }
            } else if (value instanceof org.apache.poi.hssf.record.formula.eval.ae) {
                org.apache.poi.hssf.record.formula.eval.ae ref = (org.apache.poi.hssf.record.formula.eval.ae) value;

                if (ref.isHidden() && (exclude || ref.bNf())) {
                    continue;
                }

                result += af.f(ref.bNe());
            } else {
                throw EvaluationException.bMW();
            }
        }

        return result;
    }

    /**
     * Starts at negative infinity so the first numeric datum always replaces it; NaN data never
     * replace it because any comparison with NaN is false.
     */
    private static double d(k[] values, boolean exclude)
            throws EvaluationException {
        double result = Double.NEGATIVE_INFINITY;

        for (int i = 1, limit = values.length; i < limit; i++) {
            k value = values[i];

            if (value instanceof b) {
                b ref = (b) value;
                int rows = ref.getHeight();
                int columns = ref.getWidth();

                for (int row = 0; row < rows; row++) {
                    for (int column = 0; column < columns; column++) {
                        if (ref.fT(row, column) && (exclude || ref.fU(row, column))) {
                            continue;
                        }

                        double datum = hb.h(ref.fS(row, column));

                        if (result < datum) {
                            result = datum;
                        }
                    }
                }
            } else if (value instanceof org.apache.poi.hssf.record.formula.eval.ae) {
                org.apache.poi.hssf.record.formula.eval.ae ref = (org.apache.poi.hssf.record.formula.eval.ae) value;

                if (ref.isHidden() && (exclude || ref.bNf())) {
                    continue;
                }

                double datum = hb.h(ref.bNe());

                if (result < datum) {
                    result = datum;
                }
            } else {
                throw EvaluationException.bMW();
            }
        }

        // With no numeric data the result stays infinite and 0 is returned, so an empty selection
        // gives 0 rather than an error; an infinite datum also ends as 0.
        return Double.isInfinite(result) ? 0 : result;
    }

    /**
     * Mirror of d: starts at positive infinity and keeps the smaller datum, and the final check
     * turns an untouched result into 0.
     */
    private static double e(k[] values, boolean exclude)
            throws EvaluationException {
        double result = Double.POSITIVE_INFINITY;

        for (int i = 1, limit = values.length; i < limit; i++) {
            k value = values[i];

            if (value instanceof b) {
                b ref = (b) value;
                int rows = ref.getHeight();
                int columns = ref.getWidth();

                for (int row = 0; row < rows; row++) {
                    for (int column = 0; column < columns; column++) {
                        if (ref.fT(row, column) && (exclude || ref.fU(row, column))) {
                            continue;
                        }

                        double datum = hb.h(ref.fS(row, column));

                        if (result > datum) {
                            result = datum;
                        }
                    }
                }
            } else if (value instanceof org.apache.poi.hssf.record.formula.eval.ae) {
                org.apache.poi.hssf.record.formula.eval.ae ref = (org.apache.poi.hssf.record.formula.eval.ae) value;

                if (ref.isHidden() && (exclude || ref.bNf())) {
                    continue;
                }

                double datum = hb.h(ref.bNe());

                if (result > datum) {
                    result = datum;
                }
            } else {
                throw EvaluationException.bMW();
            }
        }

        return Double.isInfinite(result) ? 0 : result;
    }

    private static double f(k[] values, boolean exclude)
            throws EvaluationException {
        // index acts as a flag: it is 1 until a numeric datum is multiplied in, then 0.
        double result = 1;
        int index = 1;

        for (int i = 1, limit = values.length; i < limit; i++) {
            k value = values[i];

            if (value instanceof b) {
                b ref = (b) value;
                int rows = ref.getHeight();
                int columns = ref.getWidth();

                for (int row = 0; row < rows; row++) {
                    for (int column = 0; column < columns; column++) {
                        if (ref.fT(row, column) && (exclude || ref.fU(row, column))) {
                            continue;
                        }

                        double datum = hb.h(ref.fS(row, column));

                        if (!Double.isNaN(datum)) {
                            result *= datum;
                            index = 0;
                        }
                    }
                }
            } else if (value instanceof org.apache.poi.hssf.record.formula.eval.ae) {
                org.apache.poi.hssf.record.formula.eval.ae ref = (org.apache.poi.hssf.record.formula.eval.ae) value;

                if (ref.isHidden() && (exclude || ref.bNf())) {
                    continue;
                }

                double datum = hb.h(ref.bNe());

                if (!Double.isNaN(datum)) {
                    result *= datum;
                    index = 0;
                }
            } else {
                throw EvaluationException.bMW();
            }
        }

        // Cells 2 and 3 give 6. With no numeric data the flag is still 1 and 0 is returned rather
        // than the starting 1.
        return (index != 0) ? 0 : result;
    }

    /**
     * The square root of the variance from b; a NaN variance stays NaN, which the evaluator maps
     * to j.ftb.
     */
    private static double a(k[] values,
            boolean exclude, boolean sample)
            throws EvaluationException {
        return Math.sqrt(b(values, exclude, sample));
    }

    /**
     * Sums the non-NaN data; unlike a it keeps no count, so an empty selection gives 0.
     */
    private static double g(k[] values, boolean exclude)
            throws EvaluationException {
        double result = 0;

        for (int i = 1, limit = values.length; i < limit; i++) {
            k value = values[i];

            if (value instanceof b) {
                b ref = (b) value;
                int rows = ref.getHeight();
                int columns = ref.getWidth();

                for (int row = 0; row < rows; row++) {
                    for (int column = 0; column < columns; column++) {
                        if (ref.fT(row, column) && (exclude || ref.fU(row, column))) {
                            continue;
                        }

                        double datum = hb.h(ref.fS(row, column));

                        if (!Double.isNaN(datum)) {
                            result += datum;
                        }
                    }
                }
            } else if (value instanceof org.apache.poi.hssf.record.formula.eval.ae) {
                org.apache.poi.hssf.record.formula.eval.ae ref = (org.apache.poi.hssf.record.formula.eval.ae) value;

                if (ref.isHidden() && (exclude || ref.bNf())) {
                    continue;
                }

                double datum = hb.h(ref.bNe());

                if (!Double.isNaN(datum)) {
                    result += datum;
                }
            } else {
                throw EvaluationException.bMW();
            }
        }

        return result;
    }

    /**
     * Takes the mean from a first, then walks the values again summing squared deviations,
     * dividing by n-1 when sample is set and by n otherwise. For 2, 4, 6 the mean is 4 and the
     * squares add to 8, giving 4 as a sample and about 2.667 for the population.
     */
    private static double b(k[] values,
            boolean exclude, boolean sample)
            throws EvaluationException {
        double avg = a(values, exclude);
        double result = 0;
        int index = 0;

        for (int i = 1, limit = values.length; i < limit; i++) {
            k value = values[i];

            if (value instanceof b) {
                b ref = (b) value;
                int rows = ref.getHeight();
                int columns = ref.getWidth();

                for (int row = 0; row < rows; row++) {
                    for (int column = 0; column < columns; column++) {
                        if (ref.fT(row, column) && (exclude || ref.fU(row, column))) {
                            continue;
                        }

                        double datum = hb.h(ref.fS(row, column));

                        if (!Double.isNaN(datum)) {
                            result += ((datum - avg) * (datum - avg));
                            index++;
                        }
                    }
                }
            } else if (value instanceof org.apache.poi.hssf.record.formula.eval.ae) {
                org.apache.poi.hssf.record.formula.eval.ae ref = (org.apache.poi.hssf.record.formula.eval.ae) value;

                if (ref.isHidden() && (exclude || ref.bNf())) {
                    continue;
                }

                double datum = hb.h(ref.bNe());

                if (!Double.isNaN(datum)) {
                    result += ((datum - avg) * (datum - avg));
                    index++;
                }
            } else {
                throw EvaluationException.bMW();
            }
        }

        // A sample of a single datum leaves index at 0, so the return below gives NaN instead of
        // dividing by zero.
        if (sample) {
            index--;
        }

        return (index < 1) ? Double.NaN : result / index;
    }

    /**
     * Reads the function code from the first argument at the given row and column, then passes the
     * whole array, code included, to the chosen helper.
     */
    public static double c(k[] values, int row, short column)
            throws EvaluationException {
        int function = hy.l(values[0], row, column);
        // codes above 100 also skip hidden values
        boolean exclude = (function > 100);

        // Subtracting 100 maps 101 to 111 onto the same cases as 1 to 11, so 109 is SUM with
        // exclude set. Codes outside both ranges reach default.
        switch (exclude ? function - 100 : function) {
        case 1: // AVERAGE
            return a(values, exclude);

        case 2: // COUNT
            // The int count is widened to double on return.
            return b(values, exclude);

        case 3: // COUNTA
            return c(values, exclude);

        case 4: // MAX
            return d(values, exclude);

        case 5: // MIN
            return e(values, exclude);

        case 6: // PRODUCT
            return f(values, exclude);

        case 7: // STDDEV
            // true selects the n-1 divisor in b and false the n divisor, both here and for the
            // variance cases below.
            return a(values, exclude, true);

        case 8: // STDDEVP
            return a(values, exclude, false);

        case 9: // SUM
            return g(values, exclude);

        case 10: // VAR
            return b(values, exclude, true);

        case 11: // VARP
            return b(values, exclude, false);

        default:
            throw EvaluationException.bMW();
        }
    }

    @Override
    public k a(k[] args, int srcRow, short srcCol,
            org.apache.poi.hssf.b.b ec) {
        k result;

        try {
            // The code plus at least one value are needed, so fewer than 2 arguments give j.ftg;
            // more than 255, counting the code, give j.ftc.
            if (args.length < 2) {
                result = j.ftg;
            } else if (args.length > 255) {
                result = j.ftc;
            } else {
                double calc = c(args, srcRow, srcCol);

                // An infinite result maps to j.ftf. NaN, as from an average or variance with no
                // data, maps to j.ftb, and any other value is wrapped in x.
                if (Double.isInfinite(calc)) {
                    result = j.ftf;
                } else if (Double.isNaN(calc)) {
                    result = j.ftb;
                } else {
                    result = new x(calc);
                }
            }
        } catch (EvaluationException e) {
            // An EvaluationException supplies its own result through bMY. Memory and stack
            // exhaustion give ak.ftt and any other throwable gives j.ftc, so these problems come
            // back as values rather than being thrown.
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
