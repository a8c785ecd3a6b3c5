/*
 * Counts empty cells for a one-argument spreadsheet function. The entry method a accepts either a
 * range (b) or a single reference (ae). A range goes to countBlankCells, a reference's value goes
 * straight to isBlankValue, and the count is wrapped in an x number value. countBlankCells either
 * visits every cell of the range or, for ranges of 1000 or more cells on a sheet that has a
 * row-records aggregate, walks only the stored cell records and treats the rest of the range as
 * blank. Memory and stack errors map to ak.ftt, and any other throwable maps to j.ftc.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.aggregates.RowRecordsAggregate;
import org.apache.poi.hssf.record.formula.eval.ae;
import org.apache.poi.hssf.record.formula.eval.ai;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.ao;
import org.apache.poi.hssf.record.formula.eval.b;
import org.apache.poi.hssf.record.formula.eval.e;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

/**
 * Counts the blank cells of a range or of a single referenced cell.
 */
public class CountBlankFunction implements cm {

    /**
     * Returns 1 or 0 so callers can add it straight into a count. A null value, the e.fsV value,
     * and an ai text value whose bLi text has length 0 are blank. Every other value counts 0,
     * including text made of a single space.
     */
    public static int isBlankValue(ao operandValue) {
        if (operandValue == null) {
            return 1;
        }
        if (operandValue == e.fsV) {
            return 1;
        }
        if (operandValue instanceof ai) {
            ai s = (ai) operandValue;
            if (s.bLi().length() < 1) {
                return 1;
            }
        }
        return 0;
    }

    public static int countBlankCells(b ae) {
        int firstRow = ae.getHeight();
        int lastRow = ae.getWidth();
        org.apache.poi.hssf.usermodel.am sheet = ae.bMQ();
        int result = 0;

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

        // The cell count is the product of getHeight and getWidth. A 20 by 40 range gives 800,
        // which is below the threshold, so it is scanned cell by cell even when an aggregate
        // exists.
        int numflds = firstRow * lastRow;
        // small ranges are checked cell by cell
        if (numflds < 1000) {
            mayUseAggregate = false;
        }

        if (!mayUseAggregate) {
            // search every field

            for (int i = 0; i < firstRow; i++) {
                for (int j = 0; j < lastRow; j++) {
                    // fS takes positions relative to the range, running from 0 up to getHeight and
                    // getWidth; fR below takes a record's sheet row and column instead.
                    ao operandValue = ae.fS(i, j);
                    result += isBlankValue(operandValue);
                } // end column
            } // end row
        } else {
            // sheetBody != null

            // ----------------------------
            // 1. go over all cell records of the sheet
            // ----------------------------

            CellValueRecordInterface[][] allvals = sheetBody.bLz().bLA();
            // Rows of the record table may be null and are skipped. The table spans the whole
            // sheet, so records outside the range are filtered out with contains.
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
                            result += isBlankValue(operandValue);
                        }
                    }
                } // end column j
            }// end row i

            // ----------------------------
            // 2. cells of the range without a record count as blank values
            // ----------------------------

            int totalnumflds = firstRow * lastRow;

            // Range cells with no stored record are the full cell count minus the records found.
            // e.fsV is blank under isBlankValue, so each such cell adds 1. For a 50 by 40 range
            // holding 300 records, of which 20 are empty text, the result is 20 + 1700 = 1720.
            int notpassed = totalnumflds - numflds;
            if (notpassed > 0) {
                for (int cntpassed = 0; cntpassed < notpassed; cntpassed++) {
                    result += isBlankValue(e.fsV);
                }
            }
        }
        // end else [if numflds < 1000]

        return result;
    }

    @Override
    public k a(k[] args, int srcRow, short srcCol, org.apache.poi.hssf.b.b header) {
        try {
            if (args.length < 1) {
                return j.ftg;
            }
            if (args.length > 1) {
                return j.ftc;
            }

            int result;
            // A range is counted cell by cell, and a single reference contributes 0 or 1 from its
            // one value. Any other argument type yields j.ftc.
            if (args[0] instanceof b) {
                result = countBlankCells((b) args[0]);
            } else if (args[0] instanceof ae) {
                ao operandValue = ((ae) args[0]).bNe();
                result = isBlankValue(operandValue);
            } else {
                return j.ftc;
            }

            return new x(result);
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
