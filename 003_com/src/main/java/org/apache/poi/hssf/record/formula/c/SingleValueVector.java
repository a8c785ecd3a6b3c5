/*
 * Presents either one number or the content of one reference as a vector of length one, where
 * every index and every row and column pair reads the same stored fields. The number constructor
 * sets only the double and clears both flags. The reference constructor reads the reference's
 * value once, derives the double from its type, and copies isHidden and bht, so later reads never
 * go back to the reference.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ae;
import org.apache.poi.hssf.record.formula.eval.ai;
import org.apache.poi.hssf.record.formula.eval.ao;
import org.apache.poi.hssf.record.formula.eval.f;
import org.apache.poi.hssf.record.formula.eval.x;
import org.apache.poi.hssf.record.formula.eval.y;

/**
 * Single-element value array backed by either a plain number or one cell reference.
 */
public class SingleValueVector implements ValueVector {
    /**
     * NaN here marks a value with no numeric reading; Skew's loop skips NaN entries returned by
     * getDouble.
     */
    private double eEy;
    private ae eEm = null;
    private ao eEx = null;
    private boolean eEz;
    private boolean eEA;
    
    /**
     * Number form: eEm and eEx stay null, so bhQ and getValue return null.
     */
    public SingleValueVector(double number) {
        this.eEy = number;
        eEz = false;
        eEA = false;
    }
    
    public SingleValueVector(ae reference, boolean allowBool, boolean blbs) throws EvaluationException {
        this.eEm = reference;
        eEx = reference.bhs();
        // Branch order decides the result: an x value is read directly, the two f constants count
        // only when allowBool is set, an ai value reads as 0 only when blbs is set, a j value
        // aborts construction, and anything else becomes NaN.
        if (eEx instanceof x) {
            eEy = ((x)eEx).bhi();
        }
        else if (allowBool && ((eEx == f.eBw) || (eEx == f.eBx))) {
            eEy = ((y)eEx).bhi();
        }
        else if (blbs && (eEx instanceof ai)) {
            eEy = 0;
        }
        else if (eEx instanceof j) {
            throw new EvaluationException((j)eEx);
        }
        else {
            eEy = Double.NaN;
        }
        eEz = reference.isHidden();
        eEA = reference.bht();
    }
    
    /**
     * The index is ignored, so any i, even one out of range, returns the same stored number.
     */
    public double getDouble(int i) {
        return eEy;
    }

    public ao getValue(int i) {
        return eEx;
    }

    public boolean Ei(int i) {
        return eEz;
    }

    public boolean Ej(int i) {
        return eEA;
    }

    public ae bhQ() {
        return eEm;
    }

    public int bhf() {
        return 1;
    }

    public int bhg() {
        return 1;
    }

    public double getDoubleAt(int rowIndex, int columnIndex) {
        return eEy;
    }

    public ao getValueAt(int rowIndex, int columnIndex) {
        return eEx;
    }

    public boolean fo(int rowIndex, int columnIndex) {
        return eEz;
    }
    
    public boolean fp(int rowIndex, int columnIndex) {
        return eEA;
    }

    /**
     * @return 1 for a single cell
     */
    public int getLength() {
        return 1;
    }
}
