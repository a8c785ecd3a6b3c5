package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.ae;
import org.apache.poi.hssf.record.formula.eval.ao;
import org.apache.poi.hssf.record.formula.eval.b;
import org.apache.poi.hssf.record.formula.eval.k;

/**
 * Counting of the cells that meet a criteria, for COUNTIF and its kin.
 */
public final class CountUtils {

    /**
     * A test on one value.
     */
    public interface a {
        boolean b(k x);
    }

    private CountUtils() {
    }

    /**
     * @return 1 when the referenced cell's value meets the criteria, else 0
     */
    public static int a(ae refEval, a criteria) {
        return criteria.b(refEval.bhs()) ? 1 : 0;
    }

    /**
     * @return how many cells of the area meet the criteria
     */
    public static int a(b areaEval, a criteria) {
        int result = 0;
        int height = areaEval.getHeight();
        int width = areaEval.getWidth();
        for (int rrIx = 0; rrIx < height; rrIx++) {
            for (int rcIx = 0; rcIx < width; rcIx++) {
                ao ve = areaEval.fi(rrIx, rcIx);
                if (criteria.b(ve)) {
                    result++;
                }
            }
        }
        return result;
    }
}
