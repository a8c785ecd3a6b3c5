/*
 * Parses the text of a single ai argument into an x number value through
 * org.apache.poi.hssf.usermodel.j.rJ.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.ai;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

/**
 * Converts a single text argument into a number.
 */
public class ValueFunction implements cm {

    @Override
    public k a(k[] args, int srcRow, short srcCol, org.apache.poi.hssf.b.b header) {
        // Every rejected input sets j.ftc: a null array, an argument count other than one, a null
        // or non-text argument, and null or empty text.
        k retval = null;
        if (args == null) {
            retval = j.ftc;
        } else {
            if (args.length != 1) {
                retval = j.ftc;
            } else {
                k arg = args[0];
                if (arg == null || !(arg instanceof ai)) {
                    retval = j.ftc;
                } else {
                    String value = ((ai) arg).bLi();

                    if (value == null || value.length() <= 0) {
                        retval = j.ftc;
                    } else {
                        // Any throwable raised while parsing or converting becomes j.ftc rather
                        // than leaving the method.
                        try {
                            Double d = new Double(org.apache.poi.hssf.usermodel.j.rJ(value));
                            retval = new x(d.doubleValue());
                        } catch (Throwable th) {
                            retval = j.ftc;
                        } // end try
                    }
                    // end argument value handling
                }
                // end argument length handling
            }
            // end argument null handling
        }
        return retval;
    }
}
