package org.apache.poi.hssf.record.formula.c;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Number to text conversion for the text functions.
 */
public class cf {

    /**
     * Rounds d half away from zero to the given number of decimals and writes it without exponent
     * and without trailing zeros, e.g. 1234.567 with 2 gives "1234.57", 2.5 with 2 gives "2.5" and
     * 1250 with -2 gives "1300".
     */
    public static String e(double d, int decimals) {
        BigDecimal bd = new BigDecimal(Double.toString(d)).setScale(decimals, RoundingMode.HALF_UP);
        if (decimals <= 0) {
            return bd.setScale(0, RoundingMode.UNNECESSARY).toPlainString();
        }
        String s = bd.toPlainString();
        if (s.indexOf('.') >= 0) {
            int end = s.length();
            while (s.charAt(end - 1) == '0') {
                end--;
            }
            if (s.charAt(end - 1) == '.') {
                end--;
            }
            s = s.substring(0, end);
        }
        return s;
    }
}
