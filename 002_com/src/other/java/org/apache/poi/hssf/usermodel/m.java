/*
 * Holds an inclusive cell rectangle, with rows fzc to fzf and columns fzd to fze, plus an index
 * fzg; all start at -1. Both fill methods copy the bounds from a reference: d maps its bTu index
 * through workbook.iR, while j keeps it raw. n builds a new reference, mapping fzg back through
 * workbook.LF. A failed lookup leaves the index at -1.
 */
package org.apache.poi.hssf.usermodel;

class m {
    public int fzd;
    public int fzc;
    public int fze;
    public int fzf;
    public int fzg;

    public m() {
        this.fzc = -1;
        this.fzd = -1;
        this.fze = -1;
        this.fzf = -1;
        this.fzg = -1;
    }

    public boolean contains(int row, int col) {
        // Example: rows 2 to 4 and columns 1 to 3 contain (3, 1) but not (5, 1); an unset range
        // holds no non-negative cell.
        if (this.fzc > row) {
            return false;
        }
        if (this.fzd > col) {
            return false;
        }
        if (this.fzf < row) {
            return false;
        }
        if (this.fze < col) {
            return false;
        }
        return true;
    }

    public boolean bPU() {
        // fzg is not checked, so a range whose index is -1 still counts as complete.
        if (this.fzc < 0) {
            return false;
        }
        if (this.fzd < 0) {
            return false;
        }
        if (this.fze < 0) {
            return false;
        }
        if (this.fzf < 0) {
            return false;
        }
        return true;
    }

    public void d(org.apache.poi.hssf.b.b ref, at workbook) {
        if (ref != null) {
            int extern = ref.bTu();
            if (extern < 0) {
                this.fzg = -1;
            } else {
                try {
                    this.fzg = workbook.iR(extern);
                } catch (Throwable th) {
                    this.fzg = -1;
                }
            }
            this.fzc = ref.bDa();
            this.fzd = ref.bCd();
            this.fze = ref.bCe();
            this.fzf = ref.bDb();
        }
    }

    public void j(org.apache.poi.hssf.b.b ref) {
        if (ref != null) {
            this.fzg = ref.bTu();
            if (this.fzg < -1) {
                this.fzg = -1;
            }
            this.fzc = ref.bDa();
            this.fzd = ref.bCd();
            this.fze = ref.bCe();
            this.fzf = ref.bDb();
        }
    }

    public void d(m source) {
        if (source != null) {
            this.fzg = source.fzg;
            this.fzc = source.fzc;
            this.fzd = source.fzd;
            this.fze = source.fze;
            this.fzf = source.fzf;
        }
    }

    public final org.apache.poi.hssf.b.b n(at workbook) {
        int externIndex = -1;
        if (this.fzg >= 0 && workbook != null) {
            try {
                externIndex = workbook.LF(this.fzg);
            } catch (Throwable th) {
                // lookup failure leaves the index at -1
            }
        }
        // The reference takes both row bounds first, then both column bounds, unlike the field
        // order.
        return new org.apache.poi.hssf.b.b(this.fzc, this.fzf, this.fzd, this.fze, externIndex);
    }
}
