/*
 * Converts formula operands into Java values for function code. Each scalar conversion first calls
 * getSingleValue, which reduces a b area (through the private c helper), a d array or an ae
 * operand to one element, and then branches on that element. The numeric forms give bhi() for y
 * values and parse ai text. s.eBL yields the caller's default, and e.eBu yields a zero-like
 * result. A j element is thrown as its own EvaluationException, and anything unmatched throws
 * bhk(). The narrowing forms floor the double result and then cast it. The ValueVector factories
 * instead wrap a whole operand, for element loops such as those in Var.
 */
package org.apache.poi.hssf.record.formula.c;

import java.text.DateFormat;
import java.text.ParseException;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;

/**
 * A collection of custom type conversions
 */
public abstract class OperandResolver {
    
    /**
     * Applies some 'traditional' conversion / dereferencing:
     *   - single element areas or refs are resolved to their contained values
     *   - string args are parsed as numbers
     *   - error constants get thrown as EvaluationException
     *
     * @throws EvaluationException If the value could not be coerced
     *                             or if the value is an error value
     */

    public static byte a(org.apache.poi.hssf.record.formula.eval.k value, int srcRow, short srcCol, byte defaultValue) throws EvaluationException {
        // Delegates to the double form with the byte default widened, then floors and casts: 2.7
        // gives 2, and 300.0 wraps through the int 300 to the byte 44.
        return (byte)Math.floor(a(value, srcRow, srcCol, (double) defaultValue));
    }

    /**
     * The value is first reduced by getSingleValue, so areas and references are judged by the single value they
     * resolve to. For a y value the result is bhi(). Text in an ai must parse with
     * Double.parseDouble. s.eBL keeps defaultValue and e.eBu gives 0.0. A j value is thrown as its
     * own error, and anything else throws bhk().
     */
    public static double a(org.apache.poi.hssf.record.formula.eval.k value, int srcRow, short srcCol, double defaultValue) throws EvaluationException {
        // Starting from defaultValue is what makes the s.eBL branch, which assigns nothing, return
        // the default.
        double result = defaultValue;
        // After this call the type tests below see only the resolved element, never the area,
        // array or ae operand itself.
        org.apache.poi.hssf.record.formula.eval.k kv = getSingleValue(value, srcRow, srcCol);
        if (kv instanceof org.apache.poi.hssf.record.formula.eval.y) {
            result = ((org.apache.poi.hssf.record.formula.eval.y)kv).bhi();
        }
        else if (kv instanceof org.apache.poi.hssf.record.formula.eval.ai) {
            String stringValue = ((org.apache.poi.hssf.record.formula.eval.ai)kv).bfF();
            try {
                // Java number syntax applies, so "1e3" gives 1000.0 and surrounding spaces are
                // trimmed, while text such as "abc" fails.
                result = Double.parseDouble(stringValue);
            } catch (RuntimeException e) {
                // Catching RuntimeException rather than only NumberFormatException also maps the
                // NullPointerException that Double.parseDouble raises for a null string to bhk().
                throw EvaluationException.bhk();
            }
        }
        else if(kv == org.apache.poi.hssf.record.formula.eval.s.eBL) {
          // leave as defaultValue
        } else if(kv == org.apache.poi.hssf.record.formula.eval.e.eBu) {
          result = 0.0;
        }
        else if (kv instanceof org.apache.poi.hssf.record.formula.eval.j) {
            throw new EvaluationException((org.apache.poi.hssf.record.formula.eval.j)kv);
        } else {
            throw EvaluationException.bhk();
        }
        return result;
    }

    /**
     * Only ai instances are read as text. A value that is not ai, is neither of the two constants
     * and is not j falls to the last branch and throws bhk(), so this form does not turn a y value
     * into text.
     */
    public static String a(org.apache.poi.hssf.record.formula.eval.k value, int srcRow, short srcCol, String defaultValue) throws EvaluationException {
        String result = defaultValue;
        org.apache.poi.hssf.record.formula.eval.k kv = getSingleValue(value, srcRow, srcCol);
        if (kv instanceof org.apache.poi.hssf.record.formula.eval.ai) {
            result =  ((org.apache.poi.hssf.record.formula.eval.ai)kv).bfF();
        }
        else if(kv == org.apache.poi.hssf.record.formula.eval.s.eBL) {
          // leave as defaultValue
        }
        else if (kv == org.apache.poi.hssf.record.formula.eval.e.eBu) {
            result = "";
        }
        else if (kv instanceof org.apache.poi.hssf.record.formula.eval.j) {
            throw new EvaluationException((org.apache.poi.hssf.record.formula.eval.j) kv);
        } 
        else {
            throw EvaluationException.bhk();
        }

        return result;
    }

    /**
     * Wraps an operand as a ValueVector view. b, d and ae operands keep all their elements, and a single x
     * becomes a one-element SingleValueVector. The constants f.eBw and f.eBx are accepted only when boolInMix,
     * and ai text only when parseText. Every other operand throws here, s.eBL included.
     */
    public static ValueVector a(org.apache.poi.hssf.record.formula.eval.k value, boolean boolInMix, boolean parseText, boolean boolAsNumber, boolean textAsZero) throws EvaluationException {
        ValueVector result;
        // The b, d and ae tests come first, so these operands are wrapped whole, with all their
        // elements, instead of being reduced to one element as getSingleValue would.
        if (value instanceof org.apache.poi.hssf.record.formula.eval.b) {
            org.apache.poi.hssf.record.formula.eval.b ae = (org.apache.poi.hssf.record.formula.eval.b)value;
            result = new AreaValueVector(ae, boolAsNumber, textAsZero);
        } else if (value instanceof org.apache.poi.hssf.record.formula.eval.d) {
            org.apache.poi.hssf.record.formula.eval.d ae = (org.apache.poi.hssf.record.formula.eval.d) value;
            result = new ArrayValueVector(ae, boolAsNumber, textAsZero);
        } else if (value instanceof org.apache.poi.hssf.record.formula.eval.ae) {
            org.apache.poi.hssf.record.formula.eval.ae ae = (org.apache.poi.hssf.record.formula.eval.ae) value;
            result = new SingleValueVector(ae, boolAsNumber, textAsZero);
        } else if (value instanceof org.apache.poi.hssf.record.formula.eval.x) {
            // The flags do not apply to a lone x. Its bhi() is stored as is in a one-element
            // vector.
            double s = ((org.apache.poi.hssf.record.formula.eval.x)value).bhi();
            result = new SingleValueVector(s);
        } else if (boolInMix && (value == org.apache.poi.hssf.record.formula.eval.f.eBw || value == org.apache.poi.hssf.record.formula.eval.f.eBx)) {
            double s = ((org.apache.poi.hssf.record.formula.eval.y) value).bhi();
            result = new SingleValueVector(s);
        } else if (parseText && value instanceof org.apache.poi.hssf.record.formula.eval.ai) {
            String stringValue = ((org.apache.poi.hssf.record.formula.eval.ai)value).bfF();
            try {
                // Parses as the double conversion does: "1e3" becomes a one-element vector holding
                // 1000.0, and unparseable text throws bhk().
                double s = Double.parseDouble(stringValue);
                result = new SingleValueVector(s);
            } catch (RuntimeException e) {
                throw EvaluationException.bhk();
            }
        } else if (value instanceof org.apache.poi.hssf.record.formula.eval.j) {
            // The j value is thrown as itself rather than as bhk(), so the caller sees the
            // original error.
            throw new EvaluationException((org.apache.poi.hssf.record.formula.eval.j)value);
        } else {
            throw EvaluationException.bhk();
        }

        return result;
    }

    /**
     * Same as the five-argument form, except that an s.eBL operand, which that form rejects,
     * becomes a SingleValueVector holding defaultValue. Every other failure is rethrown unchanged.
     */
    public static ValueVector a(org.apache.poi.hssf.record.formula.eval.k value, boolean boolInMix, boolean parseText, boolean boolAsNumber, boolean textAsZero, double defaultValue) throws EvaluationException {
        ValueVector result;
        try {
            result = a(value, boolInMix, parseText, boolAsNumber, textAsZero);
        }
        catch (EvaluationException ee) {
            // The test is an identity check on the operand passed in, not on the exception, so any
            // EvaluationException raised for s.eBL gives the default.
            if (value == org.apache.poi.hssf.record.formula.eval.s.eBL) {
                // this operand falls back to a single default value
                result = new SingleValueVector(defaultValue);
            } else {
                throw ee;
            }
        }
        return result;
    }

   
    public static boolean a(org.apache.poi.hssf.record.formula.eval.k value, int srcRow, short srcCol, boolean defaultValue) throws EvaluationException {
        // Starting at false rather than at defaultValue means that only s.eBL returns the default,
        // while e.eBu returns false.
        boolean result = false;
        org.apache.poi.hssf.record.formula.eval.k kv = getSingleValue(value, srcRow, srcCol);
        // The two constants are tested by identity before the general y test, so they map straight
        // to false and true.
        if (kv == org.apache.poi.hssf.record.formula.eval.f.eBw) {
            result = false;
        }
        else if (kv == org.apache.poi.hssf.record.formula.eval.f.eBx) {
            result = true;
        }
        else if (kv instanceof org.apache.poi.hssf.record.formula.eval.y) {
            org.apache.poi.hssf.record.formula.eval.y ne = (org.apache.poi.hssf.record.formula.eval.y)kv;
            // Any nonzero value counts as true: 0.5 and -1 give true, 0.0 and -0.0 give false, and
            // NaN gives true because NaN != 0 holds.
            result = (ne.bhi() != 0);
        }
        else if (kv instanceof org.apache.poi.hssf.record.formula.eval.ai) {
            String stringValue = ((org.apache.poi.hssf.record.formula.eval.ai)kv).bfF();
            // Text is compared, ignoring case, with the bfF() text of the two constants. Text that
            // matches neither throws bhk().
            if (stringValue.equalsIgnoreCase(org.apache.poi.hssf.record.formula.eval.f.eBw.bfF())) {
                result = false;
            }
            else if (stringValue.equalsIgnoreCase(org.apache.poi.hssf.record.formula.eval.f.eBx.bfF())) {
                result = true;
            }
            else {
                throw EvaluationException.bhk();
            }
        }
        else if(kv == org.apache.poi.hssf.record.formula.eval.s.eBL) {
          result = defaultValue;
        }
        else if(kv == org.apache.poi.hssf.record.formula.eval.e.eBu) {
          // leave as false
        }
        else if (kv instanceof org.apache.poi.hssf.record.formula.eval.j) {
            throw new EvaluationException((org.apache.poi.hssf.record.formula.eval.j)kv);
        }
        else {
            throw EvaluationException.bhk();
        }
        return result;
    }

    /**
     * Text is parsed with DateFormat.getDateInstance(), the default locale's medium date style,
     * and the resulting Date goes to HSSFDateUtil.c. A y value passes through with no date check.
     */
    public static double b(org.apache.poi.hssf.record.formula.eval.k value, int srcRow, short srcCol, double defaultValue) throws EvaluationException {
        double result = defaultValue;
        org.apache.poi.hssf.record.formula.eval.k kv = getSingleValue(value, srcRow, srcCol);
        if (kv instanceof org.apache.poi.hssf.record.formula.eval.y) {
            result = ((org.apache.poi.hssf.record.formula.eval.y)kv).bhi();
        }
        else if (kv instanceof org.apache.poi.hssf.record.formula.eval.ai) {
            String stringValue = ((org.apache.poi.hssf.record.formula.eval.ai)kv).bfF();
            try {
                result = HSSFDateUtil.c(DateFormat.getDateInstance().parse(stringValue));
            } catch (ParseException e) {
                // Only ParseException is mapped here. Any other exception from parsing or from
                // HSSFDateUtil.c propagates to the caller.
                throw EvaluationException.bhk();
            }
        }
        else if(kv == org.apache.poi.hssf.record.formula.eval.s.eBL) {
          // leave as defaultValue
        } else if(kv == org.apache.poi.hssf.record.formula.eval.e.eBu) {
          result = 0.0;
        }
        else if (kv instanceof org.apache.poi.hssf.record.formula.eval.j) {
            throw new EvaluationException((org.apache.poi.hssf.record.formula.eval.j)kv);
        }
        else {
            throw EvaluationException.bhk();
        }
        return result;
    }

    /**
     * The int default widens to double, so the double form of a runs, and the floored result
     * saturates on the cast: 3.9 gives 3, and 1e10 gives Integer.MAX_VALUE.
     */
    public static int b(org.apache.poi.hssf.record.formula.eval.k value, int srcRow, short srcCol, int defaultValue) throws EvaluationException {
        return (int)Math.floor(a(value, srcRow, srcCol, defaultValue));
    }
    
    /**
     * Same branches as b, but the text must begin with a time in the default locale's medium time
     * style from DateFormat.getTimeInstance().
     */
    public static double c(org.apache.poi.hssf.record.formula.eval.k value, int srcRow, short srcCol, double defaultValue) throws EvaluationException {
        double result = defaultValue;
        org.apache.poi.hssf.record.formula.eval.k kv = getSingleValue(value, srcRow, srcCol);
        if (kv instanceof org.apache.poi.hssf.record.formula.eval.y) {
            result = ((org.apache.poi.hssf.record.formula.eval.y)kv).bhi();
        }
        else if (kv instanceof org.apache.poi.hssf.record.formula.eval.ai) {
            String stringValue = ((org.apache.poi.hssf.record.formula.eval.ai)kv).bfF();
            try {
                result = HSSFDateUtil.c(DateFormat.getTimeInstance().parse(stringValue));
            } catch (ParseException e) {
                throw EvaluationException.bhk();
            }
        }
        else if(kv == org.apache.poi.hssf.record.formula.eval.s.eBL) {
          // leave as defaultValue
        } else if(kv == org.apache.poi.hssf.record.formula.eval.e.eBu) {
          result = 0.0;
        }
        else if (kv instanceof org.apache.poi.hssf.record.formula.eval.j) {
            throw new EvaluationException((org.apache.poi.hssf.record.formula.eval.j)kv);
        }
        else {
            throw EvaluationException.bhk();
        }
        return result;
    }

    /**
     * Picks one element of the area for the calling position. If bhe() and bhd() both hold, it
     * reads fi(0, 0) with no check. With bhe() alone, DY(srcRow) must hold and fh(srcRow, aWD())
     * is read. With bhd() alone, df(srcCol) must hold and fh(aXz(), srcCol) is read. With neither,
     * both checks must pass and fh(aXz(), aWD()) is read. Any failed check throws bhk().
     */
    private static org.apache.poi.hssf.record.formula.eval.ao c(org.apache.poi.hssf.record.formula.eval.b ae, int srcRow, short srcCol) throws EvaluationException {
        int column = ae.aWD();
        org.apache.poi.hssf.record.formula.eval.ao result;
        if (ae.bhe()) {
            if (ae.bhd()) {
                result = ae.fi(0, 0);
            } else {
                if (!ae.DY(srcRow)) {
                    throw EvaluationException.bhk();
                }
                result = ae.fh(srcRow, column);
            }
        } else {
            int row = ae.aXz();
            if (ae.bhd()) {
                if (!ae.df(srcCol)) {
                    throw EvaluationException.bhk();
                }
                result = ae.fh(row, srcCol);
            } else {
                if (!ae.DY(srcRow)) {
                    throw EvaluationException.bhk();
                }
                if (!ae.df(srcCol)) {
                    throw EvaluationException.bhk();
                }
                result = ae.fh(row, column);
            }
        }
        return result;
    }
    
    public static double toDouble(org.apache.poi.hssf.record.formula.eval.k value, int srcRow, short srcCol) throws EvaluationException {
        return a(value, srcRow, srcCol, 0.0);
    }    
    
    /**
     * Reduces one level only. A d array always yields its element at (0, 0), whatever srcRow and
     * srcCol are. The element is returned as found, so an error element comes back as a j value
     * for the caller to throw. Any other operand, null included, is returned unchanged.
     */
    public static org.apache.poi.hssf.record.formula.eval.k getSingleValue(org.apache.poi.hssf.record.formula.eval.k value, int srcRow, short srcCol) throws EvaluationException {
        if (value instanceof org.apache.poi.hssf.record.formula.eval.b) {
            org.apache.poi.hssf.record.formula.eval.b ae = (org.apache.poi.hssf.record.formula.eval.b)value;
            value = c(ae, srcRow, srcCol);
        }
        else if (value instanceof org.apache.poi.hssf.record.formula.eval.d) {
            org.apache.poi.hssf.record.formula.eval.d ae = (org.apache.poi.hssf.record.formula.eval.d)value;
            value = ae.fl(0, 0);
        }
        else if (value instanceof org.apache.poi.hssf.record.formula.eval.ae) {
            org.apache.poi.hssf.record.formula.eval.ae re = (org.apache.poi.hssf.record.formula.eval.ae)value;
            value = re.bhs();
        }
        return value;
    }

    /**
     * Floors and then narrows, as do toInt and toShort, so -0.5 gives -1 and s.eBL gives 0.
     */
    public static long toLong(org.apache.poi.hssf.record.formula.eval.k value, int srcRow, short srcCol) throws EvaluationException {
        return (long)Math.floor(a(value, srcRow, srcCol, 0.0));
    }

    /**
     * The floor is cast with int saturation, so 1e10 gives Integer.MAX_VALUE rather than wrapping.
     */
    public static int toInt(org.apache.poi.hssf.record.formula.eval.k value, int srcRow, short srcCol) throws EvaluationException {
        return (int)Math.floor(a(value, srcRow, srcCol, 0.0));
    }

    /**
     * The short cast wraps through int as the byte form does: 40000.0 gives -25536.
     */
    public static short toShort(org.apache.poi.hssf.record.formula.eval.k value, int srcRow, short srcCol) throws EvaluationException {
        return (short)Math.floor(a(value, srcRow, srcCol, 0.0));
    }

    public static String toText(org.apache.poi.hssf.record.formula.eval.k value, int srcRow, short srcCol) throws EvaluationException {
        return a(value, srcRow, srcCol, "");
    }

    /**
     * With false as the default, s.eBL and e.eBu both give false.
     */
    public static boolean toBoolean(org.apache.poi.hssf.record.formula.eval.k value, int srcRow, short srcCol) throws EvaluationException {
        return a(value, srcRow, srcCol, false);
    }

    public static double toDateSerial(org.apache.poi.hssf.record.formula.eval.k value, int srcRow, short srcCol) throws EvaluationException {
        return b(value, srcRow, srcCol, 0.0);
    }

    public static double toTimeSerial(org.apache.poi.hssf.record.formula.eval.k value, int srcRow, short srcCol) throws EvaluationException {
        return c(value, srcRow, srcCol, 0.0);
    }

    
}
