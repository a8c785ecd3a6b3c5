/*
 * Maps BIFF function indices to function objects and add-in names to add-in objects; both maps are
 * filled once by the static initializer. get and getAddIn are plain lookups that give null for
 * anything not registered. h.call then checks whether the value is a Function or a
 * FreeRefFunction, which is why the maps hold Object. IF, COUNT, COUNTA and the simple aggregates
 * are defined here; the rest come from the c package.
 */
package org.apache.poi.ss.formula;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.record.formula.c.Function;
import org.apache.poi.hssf.record.formula.c.MultiOperandNumericFunction;
import org.apache.poi.hssf.record.formula.c.NumericFunction;
import org.apache.poi.hssf.record.formula.c.TextFunction;
import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ae;
import org.apache.poi.hssf.record.formula.eval.ao;
import org.apache.poi.hssf.record.formula.eval.b;
import org.apache.poi.hssf.record.formula.eval.e;
import org.apache.poi.hssf.record.formula.eval.f;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;
import org.apache.poi.hssf.record.formula.eval.y;
import org.apache.poi.hssf.record.formula.eval.z;

/**
 * The worksheet functions the evaluator can run, by their BIFF function index, and the add-in
 * functions by name.
 */
final class FunctionTable {

    /**
     * Keyed by function index; put replaces any earlier entry that has the same index.
     */
    private static final Map<Integer, Object> BUILT_IN = new HashMap<Integer, Object>();
    /**
     * Keys are upper case because getAddIn upper-cases the name it is asked for.
     */
    private static final Map<String, Object> ADD_IN = new HashMap<String, Object>();

    /** IF(condition, value if true, value if false): the branch that is not taken is not read. */
    private static final Function IF = new Function() {
        public k a(k[] args, int srcRow, short srcCol) {
            // Fewer than two or more than three arguments give VALUE_INVALID before the condition
            // is read.
            if (args.length < 2 || args.length > 3)
                return j.VALUE_INVALID;
            boolean condition;
            try {
                // args[0] goes through the two z.a calls. A null Boolean counts as false, and an
                // EvaluationException returns the error value from bhm.
                Boolean b2 = z.a(z.a(args[0], srcRow, srcCol), false);
                condition = b2 != null && b2.booleanValue();
            } catch (EvaluationException ex) {
                return ex.bhm();
            }
            // The taken branch is returned as it is, so a reference stays a reference and is
            // dereferenced later by whatever consumes it. An omitted argument (s.eBL) becomes
            // x(0), so IF(TRUE,,5) gives x(0).
            if (condition)
                return args[1] == org.apache.poi.hssf.record.formula.eval.s.eBL ? new x(0) : args[1];
            // With only two arguments, a false condition gives f.eBw, the same value that FALSE()
            // returns.
            if (args.length == 2)
                return f.eBw;
            return args[2] == org.apache.poi.hssf.record.formula.eval.s.eBL ? new x(0) : args[2];
        }
    };

    static {
        // Any index not put here makes get return null, which h.call reports as its
        // NOT_IMPLEMENTED error.
        put(15, NumericFunction.SIN); // SIN
        put(16, NumericFunction.COS); // COS
        put(17, NumericFunction.TAN); // TAN
        put(18, NumericFunction.ATAN); // ATAN
        put(20, NumericFunction.SQRT); // SQRT
        put(21, NumericFunction.EXP); // EXP
        put(22, NumericFunction.LN); // LN
        put(23, NumericFunction.LOG10); // LOG10
        put(24, NumericFunction.ABS); // ABS
        put(25, NumericFunction.INT); // INT
        put(26, NumericFunction.SIGN); // SIGN
        put(27, NumericFunction.ROUND); // ROUND
        put(39, NumericFunction.MOD); // MOD
        put(97, NumericFunction.ATAN2); // ATAN2
        put(98, NumericFunction.ASIN); // ASIN
        put(99, NumericFunction.ACOS); // ACOS
        put(109, NumericFunction.LOG); // LOG
        put(184, NumericFunction.FACT); // FACT
        put(212, NumericFunction.ROUNDUP); // ROUNDUP
        put(213, NumericFunction.ROUNDDOWN); // ROUNDDOWN
        put(229, NumericFunction.SINH); // SINH
        put(230, NumericFunction.COSH); // COSH
        put(231, NumericFunction.TANH); // TANH
        put(232, NumericFunction.ASINH); // ASINH
        put(233, NumericFunction.ACOSH); // ACOSH
        put(234, NumericFunction.ATANH); // ATANH
        put(276, NumericFunction.COMBIN); // COMBIN
        put(285, NumericFunction.FLOOR); // FLOOR
        put(288, NumericFunction.CEILING); // CEILING
        put(337, NumericFunction.POWER); // POWER
        put(342, NumericFunction.RADIANS); // RADIANS
        put(343, NumericFunction.DEGREES); // DEGREES
        put(31, TextFunction.MID); // MID
        put(32, TextFunction.LEN); // LEN
        put(112, TextFunction.LOWER); // LOWER
        put(113, TextFunction.UPPER); // UPPER
        put(115, TextFunction.LEFT); // LEFT
        put(116, TextFunction.RIGHT); // RIGHT
        put(117, TextFunction.EXACT); // EXACT
        put(118, TextFunction.TRIM); // TRIM
        put(336, TextFunction.CONCATENATE); // CONCATENATE
        put(0, new Count(false)); // COUNT
        put(169, new Count(true)); // COUNTA
        put(1, IF); // IF
        put(4, new MultiOperandNumericFunction(false, false, 0) { // SUM
            // Receives the numbers collected from the arguments; no numbers give a sum of 0.
            protected double evaluate(double[] values) {
                double sum = 0;
                for (double v : values)
                    sum += v;
                return sum;
            }
        });
        put(5, new MultiOperandNumericFunction(false, false, 0) { // AVERAGE
            protected double evaluate(double[] values) {
                double sum = 0;
                for (double v : values)
                    sum += v;
                // no values gives 0/0, which MultiOperandNumericFunction reports as #DIV/0!
                return sum / values.length;
            }
        });
        put(6, new MultiOperandNumericFunction(false, false, 0) { // MIN
            protected double evaluate(double[] values) {
                // Empty input gives 0 instead of positive infinity; {3, -1, 7} gives -1.
                double min = values.length > 0 ? Double.POSITIVE_INFINITY : 0;
                for (double v : values)
                    min = Math.min(min, v);
                return min;
            }
        });
        put(7, new MultiOperandNumericFunction(false, false, 0) { // MAX
            protected double evaluate(double[] values) {
                // Empty input gives 0 instead of negative infinity; {3, -1, 7} gives 7.
                double max = values.length > 0 ? Double.NEGATIVE_INFINITY : 0;
                for (double v : values)
                    max = Math.max(max, v);
                return max;
            }
        });
        put(183, new MultiOperandNumericFunction(false, false, 0) { // PRODUCT
            protected double evaluate(double[] values) {
                // Starts at 1 so the first factor is not zeroed, but empty input gives 0; {2, 3,
                // 4} gives 24.
                double product = values.length > 0 ? 1 : 0;
                for (double v : values)
                    product *= v;
                return product;
            }
        });
        put(35, new Function() { // FALSE
            public k a(k[] args, int srcRow, short srcCol) {
                // FALSE takes no arguments; any argument gives VALUE_INVALID.
                return args.length == 0 ? f.eBw : j.VALUE_INVALID;
            }
        });
        put(34, new org.apache.poi.hssf.record.formula.c.True()); // TRUE
        put(10, new org.apache.poi.hssf.record.formula.c.Na()); // NA
        put(36, new org.apache.poi.hssf.record.formula.c.And()); // AND
        put(37, new org.apache.poi.hssf.record.formula.c.Or()); // OR
        put(38, new org.apache.poi.hssf.record.formula.c.Not()); // NOT
        put(63, new org.apache.poi.hssf.record.formula.c.Rand()); // RAND
        put(65, org.apache.poi.hssf.record.formula.c.Date2.INSTANCE); // DATE
        put(67, org.apache.poi.hssf.record.formula.c.CalendarFieldFunction.DAY); // DAY
        put(68, org.apache.poi.hssf.record.formula.c.CalendarFieldFunction.MONTH); // MONTH
        put(69, org.apache.poi.hssf.record.formula.c.CalendarFieldFunction.YEAR); // YEAR
        put(70, new org.apache.poi.hssf.record.formula.c.Weekday()); // WEEKDAY
        put(74, new org.apache.poi.hssf.record.formula.c.Now()); // NOW
        put(221, new org.apache.poi.hssf.record.formula.c.Today()); // TODAY
        put(100, new org.apache.poi.hssf.record.formula.c.Choose()); // CHOOSE
        put(111, new org.apache.poi.hssf.record.formula.c.Char()); // CHAR
        put(121, new org.apache.poi.hssf.record.formula.c.Code()); // CODE
        put(162, new org.apache.poi.hssf.record.formula.c.Clean()); // CLEAN
        put(124, new org.apache.poi.hssf.record.formula.c.Find()); // FIND
        put(33, new org.apache.poi.hssf.record.formula.c.Value()); // VALUE
        put(14, new org.apache.poi.hssf.record.formula.c.Fixed()); // FIXED
        put(11, new org.apache.poi.hssf.record.formula.c.NetPresentValue()); // NPV
        put(219, new org.apache.poi.hssf.record.formula.c.Address()); // ADDRESS
        put(346, new org.apache.poi.hssf.record.formula.c.CountIfFunction()); // COUNTIF
        put(351, new org.apache.poi.hssf.record.formula.c.Datedif()); // DATEDIF
        put(30, new org.apache.poi.hssf.record.formula.c.Rept()); // REPT
        put(114, new org.apache.poi.hssf.record.formula.c.Proper()); // PROPER
        put(82, new org.apache.poi.hssf.record.formula.c.Search()); // SEARCH
        put(119, new org.apache.poi.hssf.record.formula.c.Replace()); // REPLACE
        put(197, new org.apache.poi.hssf.record.formula.c.Trunc()); // TRUNC
        put(279, new org.apache.poi.hssf.record.formula.c.Even()); // EVEN
        put(298, new org.apache.poi.hssf.record.formula.c.Odd()); // ODD
        put(3, new org.apache.poi.hssf.record.formula.c.IsError()); // ISERROR
        put(105, new org.apache.poi.hssf.record.formula.c.IsRef()); // ISREF
        put(127, new org.apache.poi.hssf.record.formula.c.IsText()); // ISTEXT
        put(128, new org.apache.poi.hssf.record.formula.c.IsNumber()); // ISNUMBER
        put(190, new org.apache.poi.hssf.record.formula.c.IsNonText()); // ISNONTEXT
        put(198, new org.apache.poi.hssf.record.formula.c.IsLogical()); // ISLOGICAL
        // Add-ins are found by name, because their calls carry the name as the first operand,
        // which h.invokeExternal strips off before the call.
        ADD_IN.put("ERF", new org.apache.poi.hssf.record.formula.c.Erf());
        ADD_IN.put("ERFC", new org.apache.poi.hssf.record.formula.c.Erfc());
    }

    /**
     * Used only through its static members, so no instances are made.
     */
    private FunctionTable() {
    }

    /** COUNT counts numbers, COUNTA every value that is not blank. */
    private static final class Count implements Function {
        /**
         * False counts only x values (COUNT); true counts every non-blank value (COUNTA).
         */
        private final boolean countAll;

        Count(boolean countAll) {
            this.countAll = countAll;
        }

        /**
         * Each argument is read as a b (cell by cell), as an ae (one cell) or as a typed ao value;
         * other operands add nothing. Example: cells holding 1, "a" and a blank give 1 for COUNT
         * and 2 for COUNTA.
         */
        public k a(k[] args, int srcRow, short srcCol) {
            int count = 0;
            for (k arg : args) {
                if (arg instanceof b) {
                    b area = (b) arg;
                    // Cells are read by offset from the top-left corner through fi, so a 2x3 b
                    // reads six cells.
                    for (int r = 0; r < area.getHeight(); r++)
                        for (int c = 0; c < area.getWidth(); c++)
                            if (counts(area.fi(r, c)))
                                count++;
                } else if (arg instanceof ae) {
                    if (counts(((ae) arg).bhs()))
                        count++;
                } else if (arg instanceof ao && arg != org.apache.poi.hssf.record.formula.eval.s.eBL) {
                    // a value typed into the call counts when it is a number (or anything, for COUNTA)
                    if (countAll || arg instanceof y)
                        count++;
                }
            }
            return new x(count);
        }

        private boolean counts(ao v) {
            // Blank cells never count, for either function.
            if (v == e.eBu)
                return false;
            return countAll || (v instanceof x);
        }
    }

    private static void put(int index, Object function) {
        BUILT_IN.put(Integer.valueOf(index), function);
    }

    /** The function with the BIFF index, or null. */
    static Object get(int index) {
        // Null when no function was put at that index.
        return BUILT_IN.get(Integer.valueOf(index));
    }

    /** The add-in function with the name, or null. */
    static Object getAddIn(String name) {
        // The lookup ignores case for the upper-case keys: "erf" finds ERF.
        return ADD_IN.get(name.toUpperCase());
    }
}
