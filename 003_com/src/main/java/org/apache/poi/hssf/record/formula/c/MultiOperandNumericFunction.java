package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ae;
import org.apache.poi.hssf.record.formula.eval.ah;
import org.apache.poi.hssf.record.formula.eval.ao;
import org.apache.poi.hssf.record.formula.eval.b;
import org.apache.poi.hssf.record.formula.eval.d;
import org.apache.poi.hssf.record.formula.eval.e;
import org.apache.poi.hssf.record.formula.eval.f;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.s;
import org.apache.poi.hssf.record.formula.eval.x;
import org.apache.poi.hssf.record.formula.eval.z;

/**
 * Base class for functions that compute a result from all numeric values
 * found in their arguments.
 */
public abstract class MultiOperandNumericFunction implements Function {

    /**
     * Returned when nothing was collected. It has no elements, so one instance serves every call.
     */
    static final double[] eDA = { };

    /**
     * Growable list of doubles.
     */
    static class a {
        private double[] eDt;

        private int _count;

        public a() {
            eDt = new double[8];
            _count = 0;
        }
        private void ensureCapacity(int n) {
            if (n <= eDt.length) {
                return;
            }
            // Grows to one and a half times the requested size. Adding the 9th value to the
            // initial 8 slots gives 13; the 14th gives 21.
            double[] temp = new double[n * 3 / 2];
            System.arraycopy(eDt, 0, temp, 0, _count);
            eDt = temp;
        }
        public void V(double value) {
            ensureCapacity(_count + 1);
            eDt[_count] = value;
            _count++;
        }
        /**
         * Returns a copy trimmed to the number of values added.
         */
        public double[] bhL() {
            if (_count < 1) {
                return eDA;
            }
            double[] result = new double[_count];
            System.arraycopy(eDt, 0, result, 0, _count);
            return result;
        }
    }

    private final boolean eDx;
    private final boolean eDy;
    private final double eDz;

    /**
     * @param includeBooleans use <code>true</code> to include booleans reached through
     *    references or ranges; booleans passed directly are always included.
     */
    protected MultiOperandNumericFunction(boolean includeBooleans, boolean countBlanks, double textAsNumber) {
        // countBlanks makes e.eBu, and an ah reached via reference, add 0. textAsNumber is the
        // value added for each s.
        eDx = includeBooleans;
        eDy = countBlanks;
        eDz = textAsNumber;
    }

    /**
     * Values reached through a reference or area are handled leniently: an ah adds 0 when eDy is
     * set and is skipped otherwise, and an f is skipped unless eDx is set. Passed directly, an ah
     * must parse through z.my or eBB is thrown, and an f is always added.
     */
    private void a(ao ve, boolean isViaReference, a collector)
        throws EvaluationException {

        // Null throws IllegalArgumentException, which a(k[], int, short) does not catch.
        if (ve == null) {
            throw new IllegalArgumentException("ve must not be null");
        }
        if (ve instanceof x) {
            x n = (x) ve;
            collector.V(n.bhi());
            return;
        } else if (ve instanceof j) {
            throw new EvaluationException((j) ve);
        } else if (ve instanceof ah) {
            if (isViaReference) {
                if (eDy) {
                    collector.V(0);
                }
                return;
            }
            ah se = (ah) ve;
            Double d = z.my(se.bfF());
            if (d == null)
                throw new EvaluationException(j.eBB);
            collector.V(d.doubleValue());
            return;
        } else if (ve instanceof f) {
            if (isViaReference && !eDx) {
                return;
            }
            f b = (f) ve;
            collector.V(b.bhi());
            return;
        } else if (ve == e.eBu) {
            if (eDy) {
                collector.V(0);
            }
            return;

        } else if (ve instanceof s) {
            collector.V(eDz);
            return;
        }
        // Any other type throws a RuntimeException, which is not caught either.
        throw new RuntimeException("Invalid ValueEval type passed for conversion: ("
            + ve.getClass() + ")");
    }

    private void a(k ve, a collector)
        throws EvaluationException
    {
        // d and b areas are walked row by row, so values are collected in row-major order. Every
        // element counts as reached via reference, as does the value behind an ae.
        if (ve instanceof d) {
            d ae = (d) ve;
            int width = ae.bhg();
            int height = ae.bhf();
            for (int rrIx = 0; rrIx < height; rrIx++) {
                for (int rcIx = 0; rcIx < width; rcIx++) {
                    ao xve = ae.fl(rrIx, rcIx);
                    a(xve, true, collector);
                }
            }
            return;
        } else if (ve instanceof b) {
            b ae = (b) ve;
            int width = ae.getWidth();
            int height = ae.getHeight();
            for (int rrIx = 0; rrIx < height; rrIx++) {
                for (int rcIx = 0; rcIx < width; rcIx++) {
                    ao xve = ae.fi(rrIx, rcIx);
                    a(xve, true, collector);
                }
            }
            return;
        }
        if (ve instanceof ae) {
            ae re = (ae) ve;
            ao xve = re.bhs();
            a(xve, true, collector);
            return;
        }
        // Anything else is converted as a direct argument.
        a((ao) ve, false, collector);
    }
    /**
     * Subclasses implement the calculation on the collected numbers.
     */
    protected abstract double a(double[] d) throws EvaluationException;

    /**
     * Return the maximum number of arguments that can be passed.
     */
    protected int bhK() {
        return 30;
    }

    /**
     * Collects the numeric values of all arguments.
     */
    protected final double[] e(k[] ops)
        throws EvaluationException
    {
        // More than bhK() arguments fails before any argument is evaluated.
        if(ops.length > bhK()) {
            throw EvaluationException.bhk();
        }
        a collector = new a();
        for (int i = 0; i < ops.length; i++) {
            a(ops[i], collector);
        }
        return collector.bhL();
    }

    @Override
    public final k a(k[] args, int col, short row)
    {
        double result;
        try
        {
            double[] ds = e(args);
            result = a(ds);
        }
        catch (EvaluationException e)
        {
            return e.bhm();
        }
        
        // A NaN or infinite result from a subclass is reported as eBE.
        if (Double.isNaN(result) || Double.isInfinite(result))
        {
            return j.eBE;
        }
        
        return new x(result);
    }
}
