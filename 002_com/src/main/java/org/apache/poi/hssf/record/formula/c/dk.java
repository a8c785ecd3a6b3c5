/*
 * Takes exactly one argument and reports whether it, or the value it points to for the formula
 * cell, is an instance of j: f.fsY if so, f.fsX if not, and j.ftc for any other argument count. A
 * reference b is resolved against the formula's column or row when no cell range is given, and by
 * the formula cell's offset inside cellRange otherwise. An ae value is judged by what bNe returns.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.ae;
import org.apache.poi.hssf.record.formula.eval.ao;
import org.apache.poi.hssf.record.formula.eval.b;
import org.apache.poi.hssf.record.formula.eval.f;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;

public class dk implements cm {

    @Override
    public k a(k[] args, int srcCellRow, short srcCellCol,
            org.apache.poi.hssf.b.b cellRange) {

        // Stays null only on the one-argument path, which is how the end of the method tells the
        // two paths apart.
        k result = null;

        boolean bResult = false;

        switch (args.length) {
        case 1:
            if (args[0] instanceof j) {
                bResult = true;
            }
            else
            if (args[0] instanceof b) {
                b ref = (b)args[0];

                if (null == cellRange) {

                    if (ref.bMO()) {
                        if (ref.dq(srcCellCol)) {
                            ao arg = ref.fR(ref.bDa(), srcCellCol);

                            if (arg instanceof ae) {
                                ae argAsArr = (ae) arg;
                                bResult = argAsArr.bNe() instanceof j;
                            } else {
                                bResult = arg instanceof j;
                            }
                        } else {
                            // A reference that dq rejects for the formula column counts as a
                            // match, as do the other out-of-range cases below.
                            bResult = true;
                        }
                    } else
                    if (ref.bMP()) {
                        if (ref.Jy(srcCellRow)) {
                            ao arg = ref.fR(srcCellRow, ref.bCd());

                            if (arg instanceof ae) {
                                ae argAsArr = (ae) arg;
                                bResult = argAsArr.bNe() instanceof j;
                            } else {
                                bResult = arg instanceof j;
                            }
                        } else {
                            bResult = true;
                        }
                    } else {
                        bResult = true;
                    }

                } else {
                    // Applies the formula cell's offset inside cellRange to the reference's start.
                    // A range at row 10, col 2, a formula at row 12, col 3 and a reference at row
                    // 5, col 0 give row 7, col 1.
                    int colOffset = srcCellCol - cellRange.bCd();
                    int rowOffset = srcCellRow - cellRange.bDa();

                    short col = (short)(ref.bCd() + colOffset);
                    int row = ref.bDa() + rowOffset;

                    if (ref.dq(col) && ref.Jy(row)) {
                        ao arg = ref.fR(row, col);

                        // An empty cell yields f.fsX.
                        if (null == arg) {
                            bResult = false;
                        } else {
                            if (arg instanceof ae) {
                                ae argAsArr = (ae) arg;
                                bResult = argAsArr.bNe() instanceof j;
                            } else {
                                bResult = arg instanceof j;
                            }
                        }
                    } else {
                        bResult = true;
                    }
                }
            } else
            if (args[0] instanceof ae) {
                bResult = ((ae)args[0]).bNe() instanceof j;
            }
            // Any other argument type leaves bResult false and so gives f.fsX.
            break;
        default:
            result = j.ftc;
        }

        if (null == result) {
            if (bResult) {
                result = f.fsY;
            } else {
                result = f.fsX;
            }
        }
        return result;
    }

}
