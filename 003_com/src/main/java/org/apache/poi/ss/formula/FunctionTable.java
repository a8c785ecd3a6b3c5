package org.apache.poi.ss.formula;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.record.formula.c.ff;
import org.apache.poi.hssf.record.formula.c.hk;

/**
 * The worksheet functions the evaluator can run, by their BIFF function index, and the add-in
 * functions by name.
 */
final class FunctionTable {

    private static final Map<Integer, Object> BUILT_IN = new HashMap<Integer, Object>();
    private static final Map<String, Object> ADD_IN = new HashMap<String, Object>();

    static {
        put(15, ff.eDT); // SIN
        put(16, ff.eDJ); // COS
        put(17, ff.eDW); // TAN
        put(18, ff.eDH); // ATAN
        put(20, ff.eDV); // SQRT
        put(21, ff.eDM); // EXP
        put(22, ff.eDP); // LN
        put(23, ff.eDQ); // LOG10
        put(24, ff.eDC); // ABS
        put(25, ff.eDO); // INT
        put(26, ff.eDS); // SIGN
        put(27, ff.eEe); // ROUND
        put(39, ff.eEc); // MOD
        put(97, ff.eDY); // ATAN2
        put(98, ff.eDF); // ASIN
        put(99, ff.eDD); // ACOS
        put(109, ff.eEh); // LOG
        put(184, ff.eDN); // FACT
        put(212, ff.eEg); // ROUNDUP
        put(213, ff.eEf); // ROUNDDOWN
        put(229, ff.eDU); // SINH
        put(230, ff.eDK); // COSH
        put(231, ff.eDX); // TANH
        put(232, ff.eDG); // ASINH
        put(233, ff.eDE); // ACOSH
        put(234, ff.eDI); // ATANH
        put(276, ff.eEa); // COMBIN
        put(285, ff.eEb); // FLOOR
        put(288, ff.eDZ); // CEILING
        put(337, ff.eEd); // POWER
        put(342, ff.eDR); // RADIANS
        put(343, ff.eDL); // DEGREES
        put(31, hk.eEI); // MID
        put(32, hk.eEE); // LEN
        put(112, hk.eEF); // LOWER
        put(113, hk.eEG); // UPPER
        put(115, hk.eEJ); // LEFT
        put(116, hk.eEK); // RIGHT
        put(117, hk.eEM); // EXACT
        put(118, hk.eEH); // TRIM
        put(336, hk.eEL); // CONCATENATE
        ADD_IN.put("ERF", new org.apache.poi.hssf.record.formula.c.bj());
        ADD_IN.put("ERFC", new org.apache.poi.hssf.record.formula.c.bk());
    }

    private FunctionTable() {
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
