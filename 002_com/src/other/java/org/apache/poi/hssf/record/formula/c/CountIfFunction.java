/*
 * Counts the cells that meet a criterion, for a two-argument function. a sends a range (b) to
 * countIfRange and a single reference (ae) to countIfSingle. Both read the criterion as text with
 * bq.a, let parseOperator choose a comparator from the leading operator characters, strip those
 * characters to get the pattern, and test each value with bq.a(value, comparator, pattern).
 * countIfRange tests every cell of a small range. For 1000 or more cells on a sheet with a
 * row-records aggregate, it tests only stored records and evaluates the remaining blank cells
 * once. The nested classes supply string matching for not-equal, equal and the no-operator case.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.aggregates.RowRecordsAggregate;
import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ae;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.ao;
import org.apache.poi.hssf.record.formula.eval.b;
import org.apache.poi.hssf.record.formula.eval.e;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

public class CountIfFunction implements cm {

    /**
     * Not-equal comparison. x, ac and c return true for every input. dg returns exactly the
     * opposite of EqualCriteria.dg for every pair of cell text and pattern, including nulls and
     * empty strings.
     */
    public static class NotEqualCriteria extends bq.a {

        public static final NotEqualCriteria INSTANCE = new NotEqualCriteria();

        @Override
        public boolean x(String x, boolean y) {
            return true;
        }

        @Override
        public boolean ac(String x, int y) {
            return true;
        }

        @Override
        public boolean c(String x, double y) {
            return true;
        }

        @Override
        public boolean dg(String rawCellValue, String pattern) {
            boolean result = false;
            // A missing cell value differs only from a non-empty pattern. Against a null or empty
            // pattern it counts as equal, so the result is false.
            if (rawCellValue == null) {
                if (pattern == null || pattern.length() < 1) {
                    result = false;
                } else {
                    result = true;
                }
            } else {
                if (pattern == null) {
                    result = true;
                } else {
                    if (pattern.length() < 1) {
                        result = true;
                    } else {
                        if (rawCellValue.length() < 1) {
                            result = true;
                        } else {
                            // When bq.rD accepts the pattern, the cell counts as equal only if
                            // bq.dh returns the cell text's full length. Otherwise equality
                            // ignores case, so "abc" and "ABC" are not different.
                            if (bq.rD(pattern)) {
                                if (bq.dh(rawCellValue, pattern) == rawCellValue
                                        .length()) {
                                    result = false;
                                } else {
                                    result = true;
                                }
                            } else {
                                if (rawCellValue.equalsIgnoreCase(pattern)) {
                                    result = false;
                                } else {
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }
    }

    /**
     * Equality over strings. A null cell matches only a null or empty pattern, a non-null cell
     * never matches a null or empty pattern, and empty cell text never matches a non-empty
     * pattern.
     */
    public static class EqualCriteria extends bq.b {

        public static final EqualCriteria INSTANCE = new EqualCriteria();

        @Override
        public boolean dg(String rawCellValue, String pattern) {
            boolean result = false;
            if (rawCellValue == null) {
                if (pattern == null || pattern.length() < 1) {
                    result = true;
                } else {
                    result = false;
                }
            } else {
                if (pattern == null) {
                    result = false;
                } else {
                    if (pattern.length() < 1) {
                        result = false;
                    } else {
                        if (rawCellValue.length() < 1) {
                            result = false;
                        } else {
                            // For a pattern bq.rD accepts, the cell "abc" matches only when bq.dh
                            // returns 3. Other patterns compare ignoring case, so "Yes" equals
                            // "yes".
                            if (bq.rD(pattern)) {
                                if (bq.dh(rawCellValue, pattern) == rawCellValue
                                        .length()) {
                                    result = true;
                                } else {
                                    result = false;
                                }
                            } else {
                                if (rawCellValue.equalsIgnoreCase(pattern)) {
                                    result = true;
                                } else {
                                    result = false;
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }
    }

    /**
     * Comparison that parseOperator returns for null or empty criteria and for criteria with no
     * leading operator. Its boolean, int and double overloads a, H and a answer false for every
     * input.
     */
    public static class GreaterThanCriteria extends bq.h {

        public static final GreaterThanCriteria INSTANCE = new GreaterThanCriteria();

        @Override
        public boolean a(boolean x, String y) {
            return false;
        }

        @Override
        public boolean H(int x, String y) {
            return false;
        }

        @Override
        public boolean a(double x, String y) {
            return false;
        }

        @Override
        public boolean dg(String rawCellValue, String pattern) {
            boolean result = false;
            // A null pattern never matches. An empty pattern matches only a null or empty cell. A
            // non-empty pattern never matches a null or empty cell.
            if (pattern == null) {
                result = false;
            } else {
                if (pattern.length() < 1) {
                    if (rawCellValue == null) {
                        result = true;
                    } else {
                        if (rawCellValue.length() < 1) {
                            result = true;
                        }
                    }
                } else {
                    if (rawCellValue == null) {
                        result = false;
                    } else {
                        if (rawCellValue.length() < 1) {
                            result = false;
                        } else {
                            if (bq.rD(pattern)) {
                                // For a pattern bq.rD accepts, bq.dh must return the full cell length.
                                // Other patterns go to di.
                                if (bq.dh(rawCellValue, pattern) == rawCellValue
                                        .length()) {
                                    result = true;
                                } else {
                                    result = false;
                                }
                            } else {
                                // Patterns that bq.rD rejects are decided by the result of di on
                                // the cell text and pattern.
                                if (di(rawCellValue, pattern)) {
                                    result = true;
                                } else {
                                    result = false;
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }
    }

    /**
     * Picks the comparison for the operator at the start of the criteria text.
     */
    public static bq.g parseOperator(String string) {
        // Null or empty criteria text gets GreaterThanCriteria, as does text whose first character
        // is none of '<', '=' and '>'.
        if (string == null) {
            return GreaterThanCriteria.INSTANCE;
        }
        int len = string.length();
        if (len == 0) {
            return GreaterThanCriteria.INSTANCE;
        }
        char c0 = string.charAt(0);
        // The second character is checked before settling on a one-character operator. "<=" gives
        // bq.f.fuy, "<>" gives NotEqualCriteria, and "<" alone or followed by anything else gives
        // bq.e.fux. A leading '=' gives EqualCriteria whatever follows it.
        if (c0 == '<') {
            if (len == 1) {
                return bq.e.fux;
            }
            char c1 = string.charAt(1);
            return c1 == '=' ? bq.f.fuy : c1 == '>' ? CountIfFunction.NotEqualCriteria.INSTANCE : bq.e.fux;
        }
        if (c0 == '=') {
            return CountIfFunction.EqualCriteria.INSTANCE;
        }
        // ">=" gives bq.d.fuw, and ">" alone or followed by any other character gives bq.c.fuv.
        if (c0 == '>') {
            if (len == 1) {
                return bq.c.fuv;
            }
            char c1 = string.charAt(1);
            return c1 == '=' ? bq.d.fuw : bq.c.fuv;
        }
        return GreaterThanCriteria.INSTANCE;
    }

    public static int countIfRange(b ae, ao criteria) {
        String criteriaText = bq.a(criteria, 0);
        bq.g comparator = parseOperator(criteriaText);
        // With null criteria text the pattern stays null, a case each dg method above handles
        // separately.
        String pattern = null;
        if (criteriaText != null) {
            // The operator is cut off by the length of the comparator's toString. Each
            // comparator's toString must therefore be exactly as long as the operator characters
            // it stands for, or zero long when there is no operator, so the pattern keeps the
            // right characters. For ">=10" with a two-character toString, the pattern is "10".
            pattern = criteriaText.substring(comparator.toString().length());
        }
        int countValue = 0;

        int firstRow = ae.getHeight();
        int lastRow = ae.getWidth();
        org.apache.poi.hssf.usermodel.am sheet = ae.bMQ();
        RowRecordsAggregate sheetBody;
        boolean mayUseAggregate;
        if (sheet == null) {
            sheetBody = null;
            mayUseAggregate = false;
        } else {
            sheetBody = sheet.bSg().bxl();
            if (sheetBody == null) {
                mayUseAggregate = false;
            } else {
                mayUseAggregate = true;
            }
        }

        // A 30 by 30 range has 900 cells and is scanned cell by cell. A 40 by 30 range has 1200
        // cells and uses the record walk when an aggregate exists.
        int numflds = firstRow * lastRow;
        // small ranges are checked cell by cell
        if (numflds < 1000) {
            mayUseAggregate = false;
        }

        if (!mayUseAggregate) {
            // search every field

            for (int i = 0; i < firstRow; i++) {
                for (int j = 0; j < lastRow; j++) {
                    // fS takes positions relative to the range, while fR below takes a record's
                    // sheet row and column.
                    ao operandValue = ae.fS(i, j);
                    boolean matches = bq.a(operandValue, comparator, pattern);
                    if (matches) {
                        countValue++;
                    }
                } // end column
            } // end row
        } else {
            // sheetBody != null

            // ----------------------------
            // 1. go over all cell records of the sheet
            // ----------------------------

            CellValueRecordInterface[][] allvals = sheetBody.bLz().bLA();
            // Null rows of the record table are skipped. Records outside the range are filtered
            // with contains, because the table spans the whole sheet.
            int largestRow = allvals.length;

            // numflds now counts the records found inside the range
            numflds = 0;

            for (int i = 0; i < largestRow; i++) {
                if (allvals[i] == null) {
                    continue;
                }
                int shlength = allvals[i].length;
                for (int j = 0; j < shlength; j++) {
                    CellValueRecordInterface curcell = allvals[i][j];
                    if (curcell != null) {
                        int rw = curcell.getRow();
                        short cl = curcell.bBd();

                        // check if in the range
                        if (ae.contains(rw, cl)) {
                            numflds++;

                            ao operandValue = ae.fR(rw, cl);
                            boolean matches = bq.a(operandValue, comparator, pattern);
                            if (matches) {
                                countValue++;
                            }
                        }
                    }
                } // end column j
            }// end row i

            // ----------------------------
            // 2. cells of the range without a record are blank
            // ----------------------------

            int totalnumflds = firstRow * lastRow;

            // Range cells without a record are the full count minus the records found. For a
            // 1200-cell range with 200 records, where the criterion matches a blank value, 1000 is
            // added at once.
            int notpassed = totalnumflds - numflds;
            if (notpassed > 0) {
                /**
                 * All remaining cells are blank, so one check covers all of
                 * them.
                 */
                ao operandValue = e.fsV;
                boolean matches;
                matches = bq.a(operandValue, comparator, pattern);
                if (matches) {
                    countValue += notpassed;
                }
            }
        }
        // end else [if numflds < 1000]

        return countValue;
    }

    /**
     * Single cell: its value is compared directly.
     */
    public static int countIfSingle(ae ref, ao criteria) {
        // Parses the criterion the same way as countIfRange. The single value then gives a result
        // of 0 or 1.
        String str = bq.a(criteria, 0);
        bq.g comparator = parseOperator(str);
        String pattern = null;
        if (str != null) {
            pattern = str.substring(comparator.toString().length());
        }
        ao cellValue = ref.bNe();
        return bq.a(cellValue, comparator, pattern) ? 1 : 0;
    }

    @Override
    public k a(k[] args, int srcRow, short srcCol, org.apache.poi.hssf.b.b header) {
        try {
            if (args.length < 2) {
                return j.ftg;
            }
            if (args.length > 2) {
                return j.ftc;
            }

            int result;
            if (args[0] instanceof b) {
                b range = (b) args[0];
                // The criterion is cast to ao. A value of another type throws ClassCastException,
                // which the Throwable handler below turns into j.ftc.
                ao criteria = (ao) hy.j(args[1], srcRow, srcCol);
                result = countIfRange(range, criteria);
            } else if (args[0] instanceof ae) {
                ae ref = (ae) args[0];
                ao criteria = (ao) hy.j(args[1], srcRow, srcCol);
                result = countIfSingle(ref, criteria);
            } else {
                return j.ftc;
            }

            return new x(result);
        } catch (EvaluationException ex) {
            return ex.bMY();
        } catch (OutOfMemoryError ex) {
            return ak.ftt;
        } catch (StackOverflowError ex) {
            return ak.ftt;
        } catch (Throwable ex) {
            // any other failure yields an error value
            return j.ftc;
        }
    }
}
