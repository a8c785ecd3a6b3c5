/*
 * Turns a single formula operand into a number. r first reduces the operand with getSingleValue
 * and then converts the resulting element. y values give bhi(), and text goes through three
 * parsers in turn. s.eBL and e.eBu give 0.0, a j element is thrown as itself, and other types
 * throw bhk(). The function entry point a checks the argument count, wraps the double from r in an
 * x, and maps every failure to an error value.
 */
package org.apache.poi.hssf.record.formula.c;

import java.text.ParseException;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;

public class hz implements Function {

    public static double r(org.apache.poi.hssf.record.formula.eval.k eval, int srcRow, short srcCol) throws EvaluationException {
        org.apache.poi.hssf.record.formula.eval.k ve = OperandResolver.getSingleValue(eval, srcRow, srcCol);
        double result;
        if (ve instanceof org.apache.poi.hssf.record.formula.eval.y) {
            org.apache.poi.hssf.record.formula.eval.y ne = (org.apache.poi.hssf.record.formula.eval.y)ve;
            result = ne.bhi();
        }
        else if (ve instanceof org.apache.poi.hssf.record.formula.eval.ai) {
            String s = ((org.apache.poi.hssf.record.formula.eval.ai)ve).bfF();
            try {
                // Fallback order: f.mR runs first. Only on ParseException is HSSFDateUtil.mX
                // tried, and only on IllegalArgumentException from that is Double.parseDouble
                // tried. Text accepted by an earlier parser never reaches a later one.
                result = org.apache.poi.hssf.usermodel.f.mR(s);
            } catch (ParseException e1) {
                try {
                    result = HSSFDateUtil.mX(s);
                } catch (IllegalArgumentException e2) {
                    try {
                        result = Double.parseDouble(s);
                    } catch (NumberFormatException e) {
                        // Only NumberFormatException maps to bhk() here. A runtime exception of
                        // another type from any of the three calls leaves r, and in a it becomes
                        // VALUE_INVALID through the Throwable catch.
                        throw EvaluationException.bhk();
                    }
                }
            }
        } 
        else if (ve == org.apache.poi.hssf.record.formula.eval.s.eBL) {
            // s.eBL and e.eBu both give 0.0 here, unlike the OperandResolver conversions that take a default.
            result = 0.0;
        } 
        else if (ve == org.apache.poi.hssf.record.formula.eval.e.eBu) {
            result = 0.0;
        }
        else if (ve instanceof org.apache.poi.hssf.record.formula.eval.j) {
            throw new EvaluationException((org.apache.poi.hssf.record.formula.eval.j)ve);
        } 
        else {
            throw EvaluationException.bhk();
        }
        return result;
    }

    /**
     * Takes exactly one argument: none gives NA, and two or more give VALUE_INVALID. OutOfMemoryError and
     * StackOverflowError map to ak.eBS, and any other Throwable maps to VALUE_INVALID, so nothing escapes to
     * the caller.
     */
    @Override
    public org.apache.poi.hssf.record.formula.eval.k a(org.apache.poi.hssf.record.formula.eval.k[] args, int srcRow, short srcCol) {
        org.apache.poi.hssf.record.formula.eval.k result;

        try {
            if (args.length < 1) {
                result = org.apache.poi.hssf.record.formula.eval.j.NA;
            } else 
            if (args.length > 1) {
                result = org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
            } else {
                // srcRow and srcCol are passed on so that an area argument is reduced relative to
                // the calling position.
                double d = r(args[0], srcRow, srcCol);
                result = new org.apache.poi.hssf.record.formula.eval.x(d);
            }
        }
        catch (EvaluationException e) {
            // The exception's bhm() becomes the result, so errors from r, such as bhk() for
            // unparseable text, are returned as values rather than thrown.
            result = e.bhm();
        }
        catch (OutOfMemoryError e) {
            result = org.apache.poi.hssf.record.formula.eval.ak.eBS;
        }
        catch (StackOverflowError e) {
            result = org.apache.poi.hssf.record.formula.eval.ak.eBS;
        }
        catch (Throwable e) {
            result = org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
        } 
            
        return result;
    }
}
