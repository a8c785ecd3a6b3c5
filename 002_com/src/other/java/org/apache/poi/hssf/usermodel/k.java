/*
 * Wraps one extended format record together with its index, its owning workbook object and an
 * optional parent style. Getters read the record directly. Many setters first pass true to one of
 * the record's hi to hn methods and then write the value, while iy, iz, iA, iB, iC and iD write
 * those same methods with the given value. The format string is cached in fyg, filled lazily by
 * bNF and cleared whenever the format changes or another style is copied in. Copying from a style
 * of another workbook re-registers its format string and font in this workbook.
 */
package org.apache.poi.hssf.usermodel;

import android.graphics.Rect;

import org.apache.poi.hssf.record.ExtendedFormatRecord;
import org.apache.poi.hssf.record.FontRecord;

public class k {
    protected ExtendedFormatRecord fyc;
    protected short fyd;
    protected org.apache.poi.hssf.a.q fye;
    protected k fyf;
    protected String fyg;

    /**
     * Leaves the index at -1 and the record null, so methods that read or write the record need
     * one set first.
     */
    protected k(at biffWorkbook) {
        this.fyc = null;
        this.fyd = 0;
        this.fye = null;
        this.fyf = null;
        this.fyg = null;
        this.fye = biffWorkbook.bSH();
        this.fyd = -1;
        this.fyc = null;
        this.fyf = null;
    }

    protected k(short xfIndex, ExtendedFormatRecord extd, org.apache.poi.hssf.a.q workbook) {
        this.fyc = null;
        this.fyd = 0;
        this.fye = null;
        this.fyf = null;
        this.fyg = null;
        this.fye = workbook;
        this.fyd = xfIndex;
        this.fyc = extd;
        // The parent is resolved right away from the record's bDu value.
        this.fyf = bND();
    }

    protected k(short xfIndex, ExtendedFormatRecord extd, org.apache.poi.hssf.a.q workbook, boolean includeParent) {
        this.fyc = null;
        this.fyd = 0;
        this.fye = null;
        this.fyf = null;
        this.fyg = null;
        this.fye = workbook;
        this.fyd = xfIndex;
        this.fyc = extd;
        // bND passes false here, so loading a parent stops after one level instead of following a
        // chain of parents.
        if (includeParent) {
            this.fyf = bND();
        }
    }

    protected k(short xfIndex, ExtendedFormatRecord extd, at biffWorkbook) {
        this(xfIndex, extd, biffWorkbook.bSH());
    }

    public short bIA() {
        return this.fyd;
    }

    protected k bND() {
        // A parent index of 0 or 4095 yields no parent.
        if (this.fyc.bDu() == 0 || this.fyc.bDu() == 4095) {
            return null;
        }
        return new k(this.fyc.bDu(), this.fye.Hf(this.fyc.bDu()), this.fye, false);
    }

    public int bNW() {
        return -1;
    }

    public int bNT() {
        return 0;
    }

    public void dr(short format) {
        // Dropping the cache makes the next bNF read the new format.
        this.fyg = null;
        this.fyc.hi(true);
        this.fyc.bp(format);
    }

    public short bNE() {
        return this.fyc.bDr();
    }

    public String bNF() {
        String result = null;
        // The first call computes the string through b and stores it; later calls return the cache
        // until dr or e clears it.
        if (this.fyg != null) {
            result = this.fyg;
        } else {
            this.fyg = b(this.fye);
            result = this.fyg;
        }
        return result;
    }

    public String b(org.apache.poi.hssf.a.q workbook) {
        String result;
        if (this.fyg != null) {
            result = this.fyg;
        } else {
            // Index -1 maps to "General"; any other index is looked up through the v returned by
            // byd. This method does not store its result in fyg.
            v df = workbook.byd();
            short index = bNE();
            result = index == -1 ? "General" : df.dA(index);
        }
        return result;
    }

    public String a(v df) {
        short index = bNE();
        // Unlike b, this ignores the cache and always looks up the given v.
        return index == -1 ? "General" : df.dA(index);
    }

    public boolean bNS() {
        return false;
    }

    public boolean bNG() {
        return this.fyc.bDF();
    }

    public void iy(boolean wrapped) {
        this.fyc.hi(wrapped);
    }

    public boolean bOZ() {
        // True for format index 0 and for any negative index.
        return bNE() <= 0;
    }

    public void b(ab font) {
        this.fyc.hj(true);
        this.fyc.bo(font.bIA());
    }

    public short bCb() {
        return this.fyc.bCb();
    }

    public ab l(at book) {
        return book.dO(bCb());
    }

    public boolean bNH() {
        return this.fyc.bDG();
    }

    public void iz(boolean justified) {
        this.fyc.hj(justified);
    }

    public void ch(boolean hidden) {
        this.fyc.hn(true);
        this.fyc.ch(hidden);
    }

    public boolean bCg() {
        return this.fyc.isHidden();
    }

    public void eM(boolean locked) {
        this.fyc.hn(true);
        this.fyc.eM(locked);
    }

    public boolean bNI() {
        return this.fyc.isLocked();
    }

    public boolean bNJ() {
        return this.fyc.bDK();
    }

    public void iA(boolean shrink) {
        this.fyc.hn(shrink);
    }

    public void bt(short border) {
        this.fyc.hk(true);
        this.fyc.bt(border);
    }

    public short bDw() {
        return this.fyc.bDw();
    }

    public void aS(boolean bold) {
        this.fyc.hk(true);
        this.fyc.aS(bold);
    }

    public boolean JT() {
        return this.fyc.JT();
    }

    public void bu(short border) {
        this.fyc.bu(border);
    }

    public short bDx() {
        return this.fyc.bDx();
    }

    public void bv(short rotation) {
        // A negative angle is stored as 90 minus the angle, so -45 becomes 135 and the record
        // holds 0 to 180. Any angle outside -90 to 90 throws.
        if (rotation < 0 && rotation >= -90) {
            rotation = (short) (90 - rotation);
        } else if (rotation < -90 || rotation > 90) {
            throw new IllegalArgumentException("The rotation must be between -90 and 90 degrees");
        }
        this.fyc.bv(rotation);
    }

    public short bDz() {
        short degrees = this.fyc.bDz();
        // Reverses bv: a stored 135 reads back as -45.
        return degrees > 90 ? (short) (90 - degrees) : degrees;
    }

    public void ds(short border) {
        this.fyc.hk(true);
        this.fyc.bx(border);
    }

    public short bNK() {
        return this.fyc.bDB();
    }

    public boolean bNL() {
        return this.fyc.bDH();
    }

    public void iB(boolean indent) {
        this.fyc.hk(indent);
    }

    public void bz(short border) {
        this.fyc.hl(true);
        this.fyc.bz(border);
    }

    public short bDM() {
        return this.fyc.bDM();
    }

    public void bA(short color) {
        this.fyc.hl(true);
        this.fyc.bA(color);
    }

    public short bDN() {
        return this.fyc.bDN();
    }

    public void bB(short color) {
        this.fyc.hl(true);
        this.fyc.bB(color);
    }

    public short bDO() {
        return this.fyc.bDO();
    }

    public void bC(short color) {
        this.fyc.hl(true);
        this.fyc.bC(color);
    }

    public short bDP() {
        return this.fyc.bDP();
    }

    public void dd(short color) {
        this.fyc.bE(color);
    }

    public short bLE() {
        return this.fyc.bDR();
    }

    public void de(short fp) {
        this.fyc.bF(fp);
    }

    public short bLF() {
        return this.fyc.bDS();
    }

    public void df(short color) {
        this.fyc.bI(color);
    }

    public short bLG() {
        return this.fyc.bDV();
    }

    public void dg(short color) {
        this.fyc.bJ(color);
    }

    public short bLH() {
        return this.fyc.bDW();
    }

    public void b(short color1, short color2) {
        this.fyc.hl(true);
        this.fyc.bL(color1);
        this.fyc.bG(color2);
    }

    public short bNM() {
        return this.fyc.bDY();
    }

    public void dt(short border) {
        this.fyc.bK(border);
    }

    public short bNN() {
        return this.fyc.bDX();
    }

    public short bNO() {
        return this.fyc.bDT();
    }

    public boolean bNP() {
        return this.fyc.bDI();
    }

    public void iC(boolean wrap) {
        this.fyc.hl(wrap);
    }

    public void dl(short align) {
        this.fyc.hm(true);
        this.fyc.bM(align);
    }

    public short bLZ() {
        return this.fyc.bDZ();
    }

    // Keeps the values 64 and 65 paired between the two alignment fields
    private void bPa() {
        // Both branches rewrite only the bEc field through dm, which calls back into this method;
        // the second call finds the pair consistent and stops. Example: dn(64) with bEc at 0 sets
        // bEc to 65, while dm(65) when bEb is not 64 turns bEc into 64.
        if (this.fyc.bEb() == 64) {
            if (this.fyc.bEc() != 65) {
                dm((short) 65);
            }
        } else if (this.fyc.bEc() == 65 && this.fyc.bEb() != 64) {
            dm((short) 64);
        }
    }

    public void dm(short align) {
        this.fyc.bP(align);
        bPa();
    }

    public short bMa() {
        short result = this.fyc.bEc();
        // A stored 65 is reported as 64, so callers see one value for both.
        return result == 65 ? (short) 64 : result;
    }

    public void dn(short align) {
        this.fyc.bO(align);
        bPa();
    }

    public short bMb() {
        return this.fyc.bEb();
    }

    public boolean bNQ() {
        return this.fyc.bDJ();
    }

    public void iD(boolean indent) {
        this.fyc.hm(indent);
    }

    /**
     * Sets all six flags that the other setters switch on before writing their values.
     */
    public void iJ(boolean flag) {
        iB(flag);
        iC(flag);
        iA(flag);
        iD(flag);
        iz(flag);
        iy(flag);
    }

    public Rect bNU() {
        return null;
    }

    public boolean bNV() {
        return false;
    }

    public void m(at book) {
        // Compares workbook objects by identity, so only the workbook the style was built from is
        // accepted.
        if (book.bSH() != this.fye) {
            throw new IllegalArgumentException("This Style does not belong to the supplied Workbook. Are you trying to assign a style from one workbook to the cell of a differnt workbook?");
        }
    }

    public void e(k source) {
        // The record content is copied first, and the cache is dropped because the format may now
        // differ.
        this.fyc.e(source.fyc);
        this.fyg = null;
        // Across workbooks, the format is re-resolved by its string: source.bNF() is passed to qX
        // to get a local index. The font is copied by g.
        if (this.fye != source.fye) {
            dr(this.fye.qX(source.bNF()));
            b(g(source));
        }
    }

    private ab g(k style) {
        // Each call adds a new font record to this workbook, fills it from the source font, and
        // wraps it with the index returned by b.
        FontRecord dstFont = this.fye.byg();
        FontRecord srcFont = style.fye.GZ(style.bCb());
        dstFont.d(srcFont);
        return new ab((short) this.fye.b(dstFont), dstFont);
    }

    @Override
    public int hashCode() {
        // The hash uses only the record and the index, matching equals; the workbook is part of
        // neither. Example: a null record and index 5 give (0 + 31) * 31 + 5 = 966.
        int hashCode = this.fyc == null ? 0 : this.fyc.hashCode();
        return (((hashCode + 31) * 31) + this.fyd);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof k)) {
            return false;
        }
        k other = (k) obj;
        if (this.fyc == null) {
            if (other.fyc != null) {
                return false;
            }
        } else if (!this.fyc.equals(other.fyc)) {
            return false;
        }
        if (this.fyd == other.fyd) {
            return true;
        }
        return false;
    }

    public ExtendedFormatRecord bNR() {
        return this.fyc;
    }

    public double ae(double scale) {
        return 0.0d;
    }
}
