/*
 * Gathers a list of doubles and a list of colors that grow on demand, and two colors, each with a
 * flag that is cleared when the color is set manually. It also holds an int style, a name, a
 * selection flag and three ranges. The ranges are filled through e and k for fzh, f and l for fzi,
 * and g and m for fzj. o, p and q turn a range into a reference only once all its bounds are set.
 * gr tests a cell against all three ranges, and bQm and bQu derive counts from range areas,
 * falling back to the values list.
 */
package org.apache.poi.hssf.usermodel;

import java.util.ArrayList;

public class n {
    protected boolean fzm;
    protected boolean fzp;
    protected ArrayList<p> eBH;
    protected int fzl;
    protected m fzh;
    protected int fzn;
    protected int fzo;
    protected m fzi;
    protected boolean fzk;
    protected String bsA;
    protected m fzj;
    protected ArrayList<q> bsB;

    public n() {
        this.bsA = null;
        this.fzk = false;
        this.fzh = new m();
        this.fzi = new m();
        this.fzj = new m();
        // Both colors start at -16777216, the same value p uses for new entries, with their flags
        // set.
        this.fzl = -16777216;
        this.fzm = true;
        this.fzn = -16777216;
        this.fzo = 0;
        this.fzp = true;
        this.bsB = null;
        this.eBH = null;
    }

    public int bPV() {
        if (this.bsB == null) {
            return 0;
        }
        return this.bsB.size();
    }

    public double KK(int index) {
        // Returns 0.0 for a missing list, an out-of-range index or a null entry. Unlike lP it does
        // not check fzr, so a placeholder reads as its starting 0.0.
        if (this.bsB == null) {
            return 0.0d;
        }
        if (index < 0) {
            return 0.0d;
        }
        if (index >= this.bsB.size()) {
            return 0.0d;
        }
        q ent = this.bsB.get(index);
        if (ent == null) {
            return 0.0d;
        }
        return ent.bst;
    }

    public void h(int index, double value) {
        if (index >= 0) {
            if (this.bsB == null) {
                this.bsB = new ArrayList<>();
            }
            int count = this.bsB.size();
            int i;
            // Gaps up to index are filled with unset placeholders. Example: on an empty list, h(3,
            // 2.5) adds three placeholders and appends the value at 3; a later h(1, x) ends the
            // loop with i = 4 and overwrites entry 1.
            for (i = count; i < index; i++) {
                this.bsB.add(new q());
            }
            if (i == index) {
                q ent = new q();
                ent.bst = value;
                ent.fzr = true;
                this.bsB.add(ent);
            } else if (index < i) {
                q ent2 = this.bsB.get(index);
                ent2.bst = value;
                ent2.fzr = true;
            }
        }
    }

    public void eN(int index, int color) {
        if (index >= 0) {
            if (this.eBH == null) {
                this.eBH = new ArrayList<>();
            }
            int count = this.eBH.size();
            int i;
            // Fills gaps the same way as h, using p placeholders whose fzr stays false.
            for (i = count; i < index; i++) {
                this.eBH.add(new p());
            }
            if (i == index) {
                p ent = new p();
                ent.color = color;
                ent.fzr = true;
                this.eBH.add(ent);
            } else if (index < i) {
                p ent2 = this.eBH.get(index);
                ent2.color = color;
                ent2.fzr = true;
            }
        }
    }

    public int bPW() {
        if (this.eBH == null) {
            return 0;
        }
        return this.eBH.size();
    }

    public int lP(int index) {
        if (this.eBH == null) {
            return 0;
        }
        if (index < 0) {
            return 0;
        }
        if (index >= this.eBH.size()) {
            return 0;
        }
        p ent = this.eBH.get(index);
        // A placeholder reports 0, not the color p starts with.
        if (!ent.fzr) {
            return 0;
        }
        return ent.color;
    }

    public void ai(int rgb, boolean isManual) {
        this.fzl = rgb;
        // Passing false leaves the flag unchanged, so ai can clear fzm but not restore it; aj
        // treats fzp the same way.
        if (isManual) {
            this.fzm = false;
        }
    }

    public int Rj() {
        return this.fzl;
    }

    public void aj(int rgb, boolean isManual) {
        this.fzn = rgb;
        if (isManual) {
            this.fzp = false;
        }
    }

    public void KL(int style) {
        this.fzo = style;
    }

    public int bPX() {
        return this.fzn;
    }

    public int bPY() {
        return this.fzo;
    }

    public boolean bPZ() {
        return this.fzm;
    }

    public boolean bQa() {
        return this.fzp;
    }

    public boolean bQb() {
        return this.fzk;
    }

    public void iQ(boolean selected) {
        this.fzk = selected;
    }

    public void e(org.apache.poi.hssf.b.b ref, at workbook) {
        this.fzh.d(ref, workbook);
    }

    public void k(org.apache.poi.hssf.b.b ref) {
        this.fzh.j(ref);
    }

    public void e(m range) {
        this.fzh.d(range);
    }

    public void f(org.apache.poi.hssf.b.b ref, at workbook) {
        this.fzi.d(ref, workbook);
    }

    public void l(org.apache.poi.hssf.b.b ref) {
        this.fzi.j(ref);
    }

    public void f(m range) {
        this.fzi.d(range);
    }

    public void g(org.apache.poi.hssf.b.b ref, at workbook) {
        this.fzj.d(ref, workbook);
    }

    public void m(org.apache.poi.hssf.b.b ref) {
        this.fzj.j(ref);
    }

    public void g(m range) {
        this.fzj.d(range);
    }

    public m bQc() {
        return this.fzh;
    }

    public boolean gr(int row, int col) {
        // An unset range has only -1 bounds, so it contains no non-negative cell.
        if (this.fzh != null && this.fzh.contains(row, col)) {
            return true;
        }
        if (this.fzj != null && this.fzj.contains(row, col)) {
            return true;
        }
        if (this.fzi == null || !this.fzi.contains(row, col)) {
            return false;
        }
        return true;
    }

    public org.apache.poi.hssf.b.b o(at workbook) {
        // An incomplete range yields null rather than a reference with -1 bounds.
        if (this.fzh == null || !this.fzh.bPU()) {
            return null;
        }
        return this.fzh.n(workbook);
    }

    public m bQd() {
        return this.fzi;
    }

    public org.apache.poi.hssf.b.b p(at workbook) {
        if (this.fzi == null || !this.fzi.bPU()) {
            return null;
        }
        return this.fzi.n(workbook);
    }

    public m bQe() {
        return this.fzj;
    }

    public org.apache.poi.hssf.b.b q(at workbook) {
        if (this.fzj == null || !this.fzj.bPU()) {
            return null;
        }
        return this.fzj.n(workbook);
    }

    public void gV(String name) {
        this.bsA = null;
        if (name != null) {
            this.bsA = name;
        }
    }

    public String aZC() {
        return this.bsA;
    }

    public int bQf() {
        // These getters read the range fields directly, so an unset range reports -1.
        return this.fzh.fzc;
    }

    public int bQg() {
        return this.fzh.fzd;
    }

    public int bQh() {
        return this.fzh.fze;
    }

    public int bQi() {
        return this.fzh.fzf;
    }

    public int bQj() {
        return this.fzh.fzg;
    }

    public int bQk() {
        return this.fzi.fzg;
    }

    public int bQl() {
        return this.fzj.fzg;
    }

    public int bQm() {
        // Uses the fzh area when complete, otherwise the size of the values list. Example: rows 2
        // to 4 and columns 1 to 3 give 3 * 3 = 9.
        if (this.fzh == null || !this.fzh.bPU()) {
            if (this.bsB == null) {
                return 0;
            }
            return this.bsB.size();
        } else {
            return ((this.fzh.fzf - this.fzh.fzc) + 1) * ((this.fzh.fze - this.fzh.fzd) + 1);
        }
    }

    public boolean bQn() {
        return this.fzh.bPU();
    }

    public boolean bQo() {
        return this.fzj.bPU();
    }

    public int bQp() {
        return this.fzj.fzc;
    }

    public int bQq() {
        return this.fzj.fzd;
    }

    public int bQr() {
        return this.fzj.fze;
    }

    public int bQs() {
        return this.fzj.fzf;
    }

    public int bQt() {
        return this.fzj.fzg;
    }

    public int bQu() {
        // Uses the fzj area when complete, otherwise the count from bQm.
        if (this.fzj == null || !this.fzj.bPU()) {
            return bQm();
        }
        return ((this.fzj.fzf - this.fzj.fzc) + 1) * ((this.fzj.fze - this.fzj.fzd) + 1);
    }
}
