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

    private static final Map<Integer, Object> BUILT_IN = new HashMap<Integer, Object>();
    private static final Map<String, Object> ADD_IN = new HashMap<String, Object>();

    /** IF(condition, value if true, value if false): the branch that is not taken is not read. */
    private static final Function IF = new Function() {
        public k a(k[] args, int srcRow, short srcCol) {
            if (args.length < 2 || args.length > 3)
                return j.eBB;
            boolean condition;
            try {
                Boolean b2 = z.a(z.a(args[0], srcRow, srcCol), false);
                condition = b2 != null && b2.booleanValue();
            } catch (EvaluationException ex) {
                return ex.bhm();
            }
            if (condition)
                return args[1] == org.apache.poi.hssf.record.formula.eval.s.eBL ? new x(0) : args[1];
            if (args.length == 2)
                return f.eBw;
            return args[2] == org.apache.poi.hssf.record.formula.eval.s.eBL ? new x(0) : args[2];
        }
    };

    static {
        put(15, NumericFunction.eDT); // SIN
        put(16, NumericFunction.eDJ); // COS
        put(17, NumericFunction.eDW); // TAN
        put(18, NumericFunction.eDH); // ATAN
        put(20, NumericFunction.eDV); // SQRT
        put(21, NumericFunction.eDM); // EXP
        put(22, NumericFunction.eDP); // LN
        put(23, NumericFunction.eDQ); // LOG10
        put(24, NumericFunction.eDC); // ABS
        put(25, NumericFunction.eDO); // INT
        put(26, NumericFunction.eDS); // SIGN
        put(27, NumericFunction.eEe); // ROUND
        put(39, NumericFunction.eEc); // MOD
        put(97, NumericFunction.eDY); // ATAN2
        put(98, NumericFunction.eDF); // ASIN
        put(99, NumericFunction.eDD); // ACOS
        put(109, NumericFunction.eEh); // LOG
        put(184, NumericFunction.eDN); // FACT
        put(212, NumericFunction.eEg); // ROUNDUP
        put(213, NumericFunction.eEf); // ROUNDDOWN
        put(229, NumericFunction.eDU); // SINH
        put(230, NumericFunction.eDK); // COSH
        put(231, NumericFunction.eDX); // TANH
        put(232, NumericFunction.eDG); // ASINH
        put(233, NumericFunction.eDE); // ACOSH
        put(234, NumericFunction.eDI); // ATANH
        put(276, NumericFunction.eEa); // COMBIN
        put(285, NumericFunction.eEb); // FLOOR
        put(288, NumericFunction.eDZ); // CEILING
        put(337, NumericFunction.eEd); // POWER
        put(342, NumericFunction.eDR); // RADIANS
        put(343, NumericFunction.eDL); // DEGREES
        put(31, TextFunction.eEI); // MID
        put(32, TextFunction.eEE); // LEN
        put(112, TextFunction.eEF); // LOWER
        put(113, TextFunction.eEG); // UPPER
        put(115, TextFunction.eEJ); // LEFT
        put(116, TextFunction.eEK); // RIGHT
        put(117, TextFunction.eEM); // EXACT
        put(118, TextFunction.eEH); // TRIM
        put(336, TextFunction.eEL); // CONCATENATE
        put(0, new Count(false)); // COUNT
        put(169, new Count(true)); // COUNTA
        put(1, IF); // IF
        put(4, new MultiOperandNumericFunction(false, false, 0) { // SUM
            protected double a(double[] values) {
                double sum = 0;
                for (double v : values)
                    sum += v;
                return sum;
            }
        });
        put(5, new MultiOperandNumericFunction(false, false, 0) { // AVERAGE
            protected double a(double[] values) {
                double sum = 0;
                for (double v : values)
                    sum += v;
                // no values gives 0/0, which MultiOperandNumericFunction reports as #DIV/0!
                return sum / values.length;
            }
        });
        put(6, new MultiOperandNumericFunction(false, false, 0) { // MIN
            protected double a(double[] values) {
                double min = values.length > 0 ? Double.POSITIVE_INFINITY : 0;
                for (double v : values)
                    min = Math.min(min, v);
                return min;
            }
        });
        put(7, new MultiOperandNumericFunction(false, false, 0) { // MAX
            protected double a(double[] values) {
                double max = values.length > 0 ? Double.NEGATIVE_INFINITY : 0;
                for (double v : values)
                    max = Math.max(max, v);
                return max;
            }
        });
        put(183, new MultiOperandNumericFunction(false, false, 0) { // PRODUCT
            protected double a(double[] values) {
                double product = values.length > 0 ? 1 : 0;
                for (double v : values)
                    product *= v;
                return product;
            }
        });
        put(35, new Function() { // FALSE
            public k a(k[] args, int srcRow, short srcCol) {
                return args.length == 0 ? f.eBw : j.eBB;
            }
        });
        put(34, new org.apache.poi.hssf.record.formula.c.True()); // TRUE
        put(10, new org.apache.poi.hssf.record.formula.c.Na()); // NA
        put(36, new org.apache.poi.hssf.record.formula.c.And()); // AND
        put(37, new org.apache.poi.hssf.record.formula.c.Or()); // OR
        put(38, new org.apache.poi.hssf.record.formula.c.Not()); // NOT
        put(63, new org.apache.poi.hssf.record.formula.c.Rand()); // RAND
        put(65, org.apache.poi.hssf.record.formula.c.Date2.INSTANCE); // DATE
        put(67, org.apache.poi.hssf.record.formula.c.CalendarFieldFunction.eCA); // DAY
        put(68, org.apache.poi.hssf.record.formula.c.CalendarFieldFunction.eCz); // MONTH
        put(69, org.apache.poi.hssf.record.formula.c.CalendarFieldFunction.eCy); // YEAR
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
        ADD_IN.put("ERF", new org.apache.poi.hssf.record.formula.c.Erf());
        ADD_IN.put("ERFC", new org.apache.poi.hssf.record.formula.c.Erfc());
    }

    private FunctionTable() {
    }

    /** COUNT counts numbers, COUNTA every value that is not blank. */
    private static final class Count implements Function {
        private final boolean countAll;

        Count(boolean countAll) {
            this.countAll = countAll;
        }

        public k a(k[] args, int srcRow, short srcCol) {
            int count = 0;
            for (k arg : args) {
                if (arg instanceof b) {
                    b area = (b) arg;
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
        return BUILT_IN.get(Integer.valueOf(index));
    }

    /** The add-in function with the name, or null. */
    static Object getAddIn(String name) {
        return ADD_IN.get(name.toUpperCase());
    }
}
