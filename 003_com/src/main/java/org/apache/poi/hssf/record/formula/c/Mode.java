package org.apache.poi.hssf.record.formula.c;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ae;
import org.apache.poi.hssf.record.formula.eval.ah;
import org.apache.poi.hssf.record.formula.eval.b;
import org.apache.poi.hssf.record.formula.eval.e;
import org.apache.poi.hssf.record.formula.eval.f;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

/**
 * Mode function: the most frequent of the numeric values.
 */
public class Mode implements Function {

    /**
     * Returns the first value with the highest count; fails if there are
     * fewer than two values or no value occurs more than once.
     */
    public static double a(double[] inputs)
        throws EvaluationException {
        
        int maxmodeCount = 0;
        double result =0.0;
        
        // Fewer than two values fails with NA before any counting.
        if (inputs.length < 2)
            throw new EvaluationException(j.NA);
        int[] modeCounts = new int[inputs.length];
        // Each value starts counted once, for itself.
        Arrays.fill(modeCounts,1);

        // Each value is compared only with later ones, so the first occurrence of a value holds
        // its full count. E.g. {3, 5, 3, 5, 5} gives counts 2, 3, 1, 2, 1 and the result 5. The
        // work is quadratic in the number of values.
        for (int i = 0, iSize = inputs.length; i < iSize; i++)
            for (int j = i + 1, jSize = inputs.length; j < jSize; j++)
                if (inputs[i] == inputs[j])
                    modeCounts[i]++;
        
        for (int i = 0, iSize = modeCounts.length; i < iSize; i++){
            // Strict > keeps the earliest first occurrence on ties, so {1, 2, 2, 1} gives 1.
            if (modeCounts[i] > maxmodeCount){
                result = inputs[i];
                maxmodeCount = modeCounts[i];
            }
        }
        // All-distinct values also give NA.
        if(maxmodeCount <=1)
            throw new EvaluationException(j.NA);
        return result;
    }
    private static void a(k arg, List<Double> temp)
            throws EvaluationException {

        // Elements of a b area are collected leniently; an ae reference and a direct argument are
        // strict.
        if (arg instanceof b) {
            b ae = (b) arg;
            int width = ae.getWidth();
            int height = ae.getHeight();
            for (int rrIx = 0; rrIx < height; rrIx++) {
                for (int rcIx = 0; rcIx < width; rcIx++) {
                    k ve = ae.fi(rrIx, rcIx);
                    a(ve, temp, false);
                }
            }
            return;
        }
        if (arg instanceof ae) {
            ae re = (ae) arg;
            k ve = re.bhs();
            a(ve, temp, true);
            return;
        }
        a(arg, temp, true);
    }

    private static void a(k ve, List<Double> temp, boolean singleRef)
            throws EvaluationException {
        if (ve instanceof j) {
            // An error value anywhere aborts the whole function with that error.
            throw new EvaluationException((j) ve);
        }
        // Non-numeric values are skipped inside ranges but rejected when passed directly
        if (ve == e.eBu || ve instanceof f || ve instanceof ah) {
            if (singleRef) {
                throw EvaluationException.bhk();
            }
            return;
        }
        Double d;
        if (ve instanceof x) {
            d = new Double(((x) ve).bhi());
        } else {
            // Any other value type throws a RuntimeException, which a() does not catch.
            throw new RuntimeException("Unexpected value type ("
                    + ve.getClass().getName() + ")");
        }
        temp.add(d);
    }

    @Override
    public k a(k[] args, int srcCellRow, short srcCellCol) {
        try {
            // put all numeric values into a list
            List<Double> temp = new ArrayList<Double>();
            for (int i = 0; i < args.length; i++) {
                a(args[i], temp);
            }
            // convert to raw double array
            double[] values = new double[temp.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = (temp.get(i)).doubleValue();
            }
            // get our value
            double result = a(values);
            //return
            return new x(result);
        } catch (EvaluationException e) {
            return e.bhm();
        }
    }
}
