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
    public interface MatchPredicate {
        boolean matches(k x);
    }

    private CountUtils() {
    }

    /**
     * @return 1 when the referenced cell's value meets the criteria, else 0
     */
    public static int countMatchingCell(ae refEval, MatchPredicate criteria) {
        return criteria.matches(refEval.bhs()) ? 1 : 0;
    }

    /**
     * @return how many cells of the area meet the criteria
     */
    public static int countMatchingCellsInArea(b areaEval, MatchPredicate criteria) {
        int result = 0;
        int height = areaEval.getHeight();
        int width = areaEval.getWidth();
        for (int rrIx = 0; rrIx < height; rrIx++) {
            for (int rcIx = 0; rcIx < width; rcIx++) {
                ao ve = areaEval.fi(rrIx, rcIx);
                if (criteria.matches(ve)) {
                    result++;
                }
            }
        }
        return result;
    }
}
