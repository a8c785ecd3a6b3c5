/*
 * Looks up a value in column 0 of a ValueVector and returns the cell in the same row from a chosen
 * column, turning bad input into error values. The entry point a checks the argument count and
 * resolves the find value, the vector, a one-based column number and an optional flag. It then
 * calls the four-argument b, which checks the column bounds and calls the three-argument b. That b
 * picks one of six column-0 scans by the find value's type and the flag. With the flag true, a
 * scan returns the last row of a leading run that passes a bq.eDd test; with it false, it returns
 * the first row that passes a bq.eCY test.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ai;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.ao;
import org.apache.poi.hssf.record.formula.eval.f;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.y;

public final class VLookup implements Function {
    /**
     * Row of the match for {@code findValue} in the first column, or -1.
     */
    public static int b(k findValue, ValueVector valueList, boolean fromTop) {
        // Types other than f, y and ai match nothing, so index stays -1. For f and ai the true
        // flag picks f and the false flag picks g; for y the names shift, with true picking
        // g(double) and false picking h.
        int index;
        
        if (findValue instanceof f) {
            boolean findBool = ((f) findValue).asz();
            index = (fromTop ? f(findBool, valueList) 
                            : g(findBool, valueList));
        } else if (findValue instanceof y) {
            double findNumber = ((y) findValue).bhi();
            index = (fromTop ? g(findNumber, valueList) 
                            : h(findNumber, valueList));
        } else if (findValue instanceof ai) {
            String findString = ((ai) findValue).bfF();
            index = (fromTop ? f(findString, valueList) 
                            : g(findString, valueList));
        } else {
            index = -1;
        }
        return index;
    }

    public static ao b(k findValue, ValueVector valueList, int lookupIndex, boolean fromTop) {
        ao result;
        // Column bounds are checked before searching, so a bad column gives j.VALUE_INVALID or j.REF_INVALID even
        // when the value is absent.
        if (lookupIndex < 0) {
            result = j.VALUE_INVALID;
        } else if (lookupIndex >= valueList.bhg()) {
            result = j.REF_INVALID;
        } else {
            int index = b(findValue, valueList, fromTop);
            // A search result of -1 becomes j.NA; otherwise the found row is read in column
            // lookupIndex.
            result = (index == -1 ? j.NA :
                valueList.getValueAt(index, lookupIndex));
        }
        return result;
    }

    /**
     * Scans column 0 from the top, testing only ai items and skipping other rows. Each pass moves
     * index to that row, and the first failing ai item ends the scan. Example: if rows 0 and 2 are
     * passing ai items, row 1 is not an ai, and row 3 is a failing ai, the result is 2.
     */
    private static int f(String findString, ValueVector valuesList) {
        int index = -1;
        // Only column 0 is read; with bhf() of 0 the loop is skipped and -1 is returned.
        int count = valuesList.bhf();
        for (int i = 0; i != count; i++) {
            ao valuesListItem = valuesList.getValueAt(i, 0);
            if (!(valuesListItem instanceof y) &&
                    (valuesListItem instanceof ai)) {
                String listString = ((ai) valuesListItem).bfF();
                boolean matched = bq.eDd.cq(listString,
                        findString);
                if (matched) {
                    index = i;
                } else {
                    // Returning here makes the result the end of the leading passing run, so rows
                    // after the first failure are never read, even ones that would pass.
                    return index;
                }
            }
        }
        return index;
    }

    /**
     * Same run scan as the string version, but over f items with the n test from bq.eDd.
     */
    private static int f(boolean findBool, ValueVector valuesList) {
        int index = -1;
        int count = valuesList.bhf();
        for (int i = 0; i != count; i++) {
            ao valuesListItem = valuesList.getValueAt(i, 0);
            if (valuesListItem instanceof f) {
                boolean listBool = ((f) valuesListItem).asz();
                boolean matched = bq.eDd.n(listBool,
                        findBool);
                if (matched) {
                    index = i;
                } else {
                    return index;
                }
            }
        }
        return index;
    }

    /**
     * Run scan over y items with the k test from bq.eDd; f items and any other non-y items are
     * skipped.
     */
    private static int g(double findNumber, ValueVector valuesList) {
        int index = -1;
        int count = valuesList.bhf();
        for (int i = 0; i != count; i++) {
            ao valuesListItem = valuesList.getValueAt(i, 0);
            if (!(valuesListItem instanceof f) &&
                    (valuesListItem instanceof y)) {
                double listNumber = ((y) valuesListItem).bhi();
                boolean matched = bq.eDd
                        .k(listNumber, findNumber);
                if (matched) {
                    index = i;
                } else {
                    return index;
                }
            }
        }
        return index;
    }

    /**
     * Returns the first ai row that passes the bq.eCY test and does not stop on a failure, so -1
     * means that no ai row in column 0 passed.
     */
    private static int g(String findString, ValueVector valuesList) {
        int index = -1;
        int count = valuesList.bhf();
        for (int i = 0; i != count; i++) {
            ao valuesListItem = valuesList.getValueAt(i, 0);
            if (!(valuesListItem instanceof y) &&
                    (valuesListItem instanceof ai)) {
                String listString = ((ai) valuesListItem).bfF();
                boolean matched = bq.eCY.cq(listString,
                        findString);
                if (matched) {
                    index = i;
                    return index;
                }
            }
        }
        return index;
    }

    /**
     * First-match scan over f items with the n test from bq.eCY; if column 0 holds no f items the
     * result is -1.
     */
    private static int g(boolean findBool, ValueVector valuesList) {
        int index = -1;
        int count = valuesList.bhf();
        for (int i = 0; i != count; i++) {
            ao valuesListItem = valuesList.getValueAt(i, 0);
            if (valuesListItem instanceof f) {
                boolean listBool = ((f) valuesListItem).asz();
                boolean matched = bq.eCY
                        .n(listBool, findBool);
                if (matched) {
                    index = i;
                    return index;
                }
            }
        }
        return index;
    }

    /**
     * First-match scan over y items with the k test from bq.eCY, reached from b only when the flag
     * is false.
     */
    private static int h(double findNumber, ValueVector valuesList) {
        int index = -1;
        int count = valuesList.bhf();
        for (int i = 0; i != count; i++) {
            ao valuesListItem = valuesList.getValueAt(i, 0);
            if (!(valuesListItem instanceof f) &&
                    (valuesListItem instanceof y)) {
                double listNumber = ((y) valuesListItem).bhi();
                boolean matched = bq.eCY
                        .k(listNumber, findNumber);
                if (matched) {
                    index = i;
                    return index;
                }
            }
        }
        return index;
    }

    @Override
    public k a(k[] args, int srcRow, short srcCol) {
        boolean matchFirst = true;
        ao result;
        try {
            switch (args.length) {
            case 0:
            case 1:
            case 2:
                return j.NA;
            case 4:
                // Cases fall through, so four arguments also read the fourth, defaulting to true.
                // Three or four arguments are accepted; fewer give j.NA and more give j.VALUE_INVALID.
                matchFirst = OperandResolver.a(args[3], srcRow,
                        srcCol, true);
            case 3:
                break;
            default:
                return j.VALUE_INVALID;
            }

            // The third argument is one-based: 1 selects column 0, and 0 becomes -1 and so j.VALUE_INVALID.
            result = b(
                    OperandResolver.getSingleValue(args[0], srcRow, srcCol),
                    OperandResolver.a(args[1], false, false, false, false),
                    OperandResolver.toInt(args[2], srcRow, srcCol) - 1,
                    matchFirst);
        } catch (EvaluationException e) {
            result = e.bhm();
        } catch (OutOfMemoryError | StackOverflowError e) {
            // Memory and stack exhaustion are caught before the general Throwable handler, so they
            // give ak.eBS instead of j.VALUE_INVALID and a never throws.
            result = ak.eBS;
        } catch (Throwable e) {
        	result = j.VALUE_INVALID;
        }
        return result;
    }
}
