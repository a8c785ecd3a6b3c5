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
    static final double[] EMPTY_DOUBLE_ARRAY = { };

    /**
     * Growable list of doubles.
     */
    static class DoubleList {
        private double[] _array;

        private int _count;

        public DoubleList() {
            _array = new double[8];
            _count = 0;
        }
        private void ensureCapacity(int n) {
            if (n <= _array.length) {
                return;
            }
            // Grows to one and a half times the requested size. Adding the 9th value to the
            // initial 8 slots gives 13; the 14th gives 21.
            double[] temp = new double[n * 3 / 2];
            System.arraycopy(_array, 0, temp, 0, _count);
            _array = temp;
        }
        public void add(double value) {
            ensureCapacity(_count + 1);
            _array[_count] = value;
            _count++;
        }
        /**
         * Returns a copy trimmed to the number of values added.
         */
        public double[] toArray() {
            if (_count < 1) {
                return EMPTY_DOUBLE_ARRAY;
            }
            double[] result = new double[_count];
            System.arraycopy(_array, 0, result, 0, _count);
            return result;
        }
    }

    private final boolean _includeBooleans;
    private final boolean _countBlanks;
    private final double _textAsNumber;

    /**
     * @param includeBooleans use <code>true</code> to include booleans reached through
     *    references or ranges; booleans passed directly are always included.
     */
    protected MultiOperandNumericFunction(boolean includeBooleans, boolean countBlanks, double textAsNumber) {
        // countBlanks makes e.eBu, and an ah reached via reference, add 0. textAsNumber is the
        // value added for each s.
        _includeBooleans = includeBooleans;
        _countBlanks = countBlanks;
        _textAsNumber = textAsNumber;
    }

    /**
     * Values reached through a reference or area are handled leniently: an ah adds 0 when _countBlanks is
     * set and is skipped otherwise, and an f is skipped unless _includeBooleans is set. Passed directly, an ah
     * must parse through z.my or VALUE_INVALID is thrown, and an f is always added.
     */
    private void collectValue(ao ve, boolean isViaReference, DoubleList collector)
        throws EvaluationException {

        // Null throws IllegalArgumentException, which a(k[], int, short) does not catch.
        if (ve == null) {
            throw new IllegalArgumentException("ve must not be null");
        }
        if (ve instanceof x) {
            x n = (x) ve;
            collector.add(n.bhi());
            return;
        } else if (ve instanceof j) {
            throw new EvaluationException((j) ve);
        } else if (ve instanceof ah) {
            if (isViaReference) {
                if (_countBlanks) {
                    collector.add(0);
                }
                return;
            }
            ah se = (ah) ve;
            Double d = z.my(se.bfF());
            if (d == null)
                throw new EvaluationException(j.VALUE_INVALID);
            collector.add(d.doubleValue());
            return;
        } else if (ve instanceof f) {
            if (isViaReference && !_includeBooleans) {
                return;
            }
            f b = (f) ve;
            collector.add(b.bhi());
            return;
        } else if (ve == e.eBu) {
            if (_countBlanks) {
                collector.add(0);
            }
            return;

        } else if (ve instanceof s) {
            collector.add(_textAsNumber);
            return;
        }
        // Any other type throws a RuntimeException, which is not caught either.
        throw new RuntimeException("Invalid ValueEval type passed for conversion: ("
            + ve.getClass() + ")");
    }

    private void collectValues(k ve, DoubleList collector)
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
                    collectValue(xve, true, collector);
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
                    collectValue(xve, true, collector);
                }
            }
            return;
        }
        if (ve instanceof ae) {
            ae re = (ae) ve;
            ao xve = re.bhs();
            collectValue(xve, true, collector);
            return;
        }
        // Anything else is converted as a direct argument.
        collectValue((ao) ve, false, collector);
    }
    /**
     * Subclasses implement the calculation on the collected numbers.
     */
    protected abstract double evaluate(double[] d) throws EvaluationException;

    /**
     * Return the maximum number of arguments that can be passed.
     */
    protected int getMaxNumOperands() {
        return 30;
    }

    /**
     * Collects the numeric values of all arguments.
     */
    protected final double[] getNumberArray(k[] ops)
        throws EvaluationException
    {
        // More than getMaxNumOperands() arguments fails before any argument is evaluated.
        if(ops.length > getMaxNumOperands()) {
            throw EvaluationException.bhk();
        }
        DoubleList collector = new DoubleList();
        for (int i = 0; i < ops.length; i++) {
            collectValues(ops[i], collector);
        }
        return collector.toArray();
    }

    @Override
    public final k a(k[] args, int col, short row)
    {
        double result;
        try
        {
            double[] ds = getNumberArray(args);
            result = evaluate(ds);
        }
        catch (EvaluationException e)
        {
            return e.bhm();
        }
        
        // A NaN or infinite result from a subclass is reported as DIV_ZERO.
        if (Double.isNaN(result) || Double.isInfinite(result))
        {
            return j.DIV_ZERO;
        }
        
        return new x(result);
    }
}
