/*
 * Wraps one ExtendedFormatRecord (eFz) held at index eFA of its eFB, and exposes the record's
 * fields through getters and setters that mostly forward straight to it. Most setters first turn
 * on a matching record flag, and ht sets all six of those flags at once. A parent style can be
 * built from the record's aXR value, the format string is cached in eFD, and d copies another
 * style, registering its format and font again when that style has a different eFB.
 */
package org.apache.poi.hssf.usermodel;

import org.apache.poi.hssf.record.ExtendedFormatRecord;
import org.apache.poi.hssf.record.FontRecord;

public class g {

   /**
    * The record that every getter and setter works on; equals and hashCode compare it too.
    */
   protected ExtendedFormatRecord eFz;
   protected short eFA;
   protected org.apache.poi.hssf.a.p eFB;
   /**
    * Parent from biA; null when the record names no parent or when the style was built with
    * safe2Parent false.
    */
   protected g eFC;
   /**
    * Cached format string: biC fills it, and d and dl clear it so the next read looks it up again.
    */
   protected String eFD;

   protected g(short index, ExtendedFormatRecord format, org.apache.poi.hssf.a.p workBook) {
      eFz = null;
      eFA = 0;
      eFB = null;
      eFC = null;
      eFD = null;
      eFB = workBook;
      eFA = index;
      eFz = format;
      eFC = biA();
   }

   /**
    * Passing false skips the parent lookup. biA builds parents this way, so making a parent does
    * not go on to build that parent's own parent.
    */
   protected g(short index, ExtendedFormatRecord format, org.apache.poi.hssf.a.p workBook, boolean safe2Parent) {
      eFz = null;
      eFA = 0;
      eFB = null;
      eFC = null;
      eFD = null;
      eFB = workBook;
      eFA = index;
      eFz = format;
      if(safe2Parent)
         eFC = biA();

   }

   protected g(short index, ExtendedFormatRecord format, an workBook) {
      this(index, format, workBook.bmp());
   }

   private g biA() {
      // 0 and 4095 mean the style has no parent
      if(eFz.aXR() == 0 || eFz.aXR() == 4095)
         return null;
      else
         return new g(eFz.aXR(), eFB.BK(eFz.aXR()), eFB, false);
   }

   /**
    * Keeps aYy and aYz paired: aYy 64 requires aYz 65, and an aYz of 65 with any other aYy is
    * replaced by 64. Both corrections go through dt, which calls this method again.
    */
   private void biO() {
      if(eFz.aYy() == 64) {
         if(eFz.aYz() != 65)
            dt((short)65);
      } else
      if(eFz.aYz() == 65 && eFz.aYy() != 64)
         dt((short)64);
   }

   /**
    * Makes a new font record in this eFB and passes to its d the font entry that the other eFB
    * holds at the other style's aWB. It then pairs the index returned by eFB.b with that record in
    * a new x.
    */
   private x f(g style) {
      FontRecord fontRecord = eFB.createNewFont();
      fontRecord.d(style.eFB.BG(style.aWB()));
      return new x((short)eFB.b(fontRecord), fontRecord);
   }

   /**
    * Reads eFD if it is set but never stores the result; biC does the caching. A biB of -1 gives
    * "General", and any other index goes through dw on getDataFormat.
    */
   public String a(org.apache.poi.hssf.a.p workBook) {
      if(eFD != null)
         return eFD;
      r format = workBook.getDataFormat();
      String formatString;
      short formatIndex = biB();
      if(formatIndex == -1)
         formatString = "General";
      else
         formatString = format.dw(formatIndex);
      return formatString;
   }

   public String a(r format) {
      String formatString;
      short formatIndex = biB();
      if(formatIndex == -1)
         formatString = "General";
      else
         formatString = format.dw(formatIndex);
      return formatString;
   }

   public short aWB() {
      return eFz.aWB();
   }

   public boolean aWG() {
      return eFz.isHidden();
   }

   public short aXT() {
      return eFz.aXT();
   }

   public short aXU() {
      return eFz.aXU();
   }

   public short aXW() {
      short rotation = eFz.aXW();
      // stored values above 90 stand for negative angles
      if(rotation > 90)
         rotation = (short)(90 - rotation);
      // Example: a stored 135 comes back as 90 - 135 = -45, while stored values 0 to 90 come back
      // unchanged.
      return rotation;
   }

   public short aYj() {
      return eFz.aYj();
   }

   public short aYk() {
      return eFz.aYk();
   }

   public short aYl() {
      return eFz.aYl();
   }

   public short aYm() {
      return eFz.aYm();
   }

   public void ap(boolean wrapped) {
      eFz.fZ(true);
      eFz.ap(wrapped);
   }

   public void b(short left, short right) {
      eFz.ga(true);
      eFz.bK(left);
      eFz.bF(right);
   }

   public void bA(short color) {
      eFz.ga(true);
      eFz.bA(color);
   }

   public void bB(short color) {
      eFz.ga(true);
      eFz.bB(color);
   }

   public short bcU() {
      return eFA;
   }

   public short bfX() {
      return eFz.aYo();
   }

   public short bfY() {
      return eFz.aYp();
   }

   public short bfZ() {
      return eFz.aYs();
   }

   public short bga() {
      return eFz.aYt();
   }

   public short bgr() {
      return eFz.aYw();
   }

   public short bgs() {
      // A stored 65 is reported as 64, which matches the pairing biO keeps.
      short level = eFz.aYz();
      if(level == 65)
         level = 64;
      return level;
   }

   public short bgt() {
      return eFz.aYy();
   }

   public short biB() {
      return eFz.aXO();
   }

   /**
    * Looks the string up once through a(eFB), then reuses it until d or dl clears it.
    */
   public String biC() {
      if(eFD != null) {
         return eFD;
      } else {
         eFD = a(eFB);
         return eFD;
      }
   }

   /**
    * True for -1, which a shows as "General", and also true for 0.
    */
   public boolean biE() {
      return biB() <= 0;
   }

   public boolean biD() {
      return eFz.aYc();
   }

   public boolean biF() {
      return eFz.aYd();
   }

   public boolean biG() {
      return eFz.isLocked();
   }

   public boolean biH() {
      return eFz.aYh();
   }

   public short biI() {
      return eFz.aXY();
   }

   public boolean biJ() {
      return eFz.aYe();
   }

   public short biK() {
      return eFz.aYv();
   }

   public short biL() {
      return eFz.aYu();
   }

   public short biM() {
      return eFz.aYq();
   }

   public boolean biN() {
      return eFz.aYf();
   }

   public boolean biP() {
      return eFz.aYg();
   }

   /** The fill pattern. */
   public short getCount() {
      return eFz.aYw();
   }

   public ExtendedFormatRecord biQ() {
      return eFz;
   }

   public void bs(short pattern) {
      eFz.fZ(true);
      eFz.bs(pattern);
   }

   public void bt(short color) {
      eFz.bt(color);
   }

   public void bu(short rotation) {
      // negative angles are stored as 90 - angle
      if(rotation < 0 && rotation >= -90)
         rotation = (short)(90 - rotation);
      else
      if(rotation < -90 || rotation > 90)
         throw new IllegalArgumentException("The rotation must be between -90 and 90 degrees");
      // Example: -45 is stored as 90 - (-45) = 135, which aXW turns back into -45. Anything
      // outside -90 to 90 throws before the record changes.
      eFz.bu(rotation);
   }

   public void by(short color) {
      eFz.ga(true);
      eFz.by(color);
   }

   public void bz(short color) {
      eFz.ga(true);
      eFz.bz(color);
   }

   public void c(x font) {
      eFz.fY(true);
      short index = font.bcU();
      eFz.bn(index);
   }

   /**
    * The record takes on aStyle's values, and eFD is cleared because the format may change. When
    * the eFB objects differ, aStyle's format string goes through md on this eFB and the font is
    * copied with f, and dl and c then write the new indexes.
    */
   public void d(g aStyle) {
      eFz.e(aStyle.eFz);
      eFD = null;
      if(eFB != aStyle.eFB) {
         dl(eFB.md(aStyle.biC()));
         c(f(aStyle));
      }
   }

   public void dY(boolean shrink) {
      eFz.gc(true);
      eFz.dY(shrink);
   }

   public void dZ(boolean justify) {
      eFz.gc(true);
      eFz.dZ(justify);
   }

   public void dl(short formatIndex) {
      eFD = null;
      eFz.fX(true);
      eFz.bo(formatIndex);
   }

   public void dm(short color) {
      eFz.fZ(true);
      eFz.bw(color);
   }

   public void dn(short border) {
      eFz.ga(true);
      eFz.bD(border);
   }

   public void do__2(short border) {
      eFz.ga(true);
      eFz.bE(border);
   }

   public void dp(short border) {
      eFz.ga(true);
      eFz.bH(border);
   }

   public void dq(short border) {
      eFz.ga(true);
      eFz.bI(border);
   }

   public void dr(short indent) {
      eFz.bJ(indent);
   }

   public void ds(short order) {
      eFz.gb(true);
      eFz.bL(order);
   }

   /**
    * Writes through bO and then lets biO fix the paired value; du does the same after bN.
    */
   public void dt(short align) {
      eFz.bO(align);
      biO();
   }

   public void du(short align) {
      eFz.bN(align);
      biO();
   }

   /**
    * Equal when the records are equal (or both null) and the indexes match; hashCode uses the same
    * two fields.
    */
   @Override
   public boolean equals(Object obj) {
      if(this == obj)
         return true;
      if(obj == null)
         return false;
      if(!(obj instanceof g))
         return false;
      g other = (g)obj;
      if(eFz == null) {
         if(other.eFz != null)
            return false;
      } else
      if(!eFz.equals(other.eFz))
         return false;
      return eFA == other.eFA;
   }

   public x g(an workBook) {
      return workBook.dK(aWB());
   }

   /**
    * Compares workBook.bmp() with eFB by identity and throws IllegalArgumentException on a
    * mismatch.
    */
   public void h(an workBook) {
      if(workBook.bmp() != eFB)
         throw new IllegalArgumentException("This Style does not belong to the supplied Workbook. Are you trying to assign a style from one workbook to the cell of a differnt workbook?");
   }

   @Override
   public int hashCode() {
      int hash = 0;
      if(eFz == null)
         hash = 0;
      else
         hash = eFz.hashCode();
      hash += 31;
      // Example: a null record with index 3 gives (0 + 31) * 31 + 3 = 964.
      hash = hash * 31 + eFA;
      return hash;
   }

   public void hn(boolean value) {
      eFz.fX(value);
   }

   public void ho(boolean value) {
      eFz.fY(value);
   }

   public void hp(boolean value) {
      eFz.gc(value);
   }

   public void hq(boolean value) {
      eFz.fZ(value);
   }

   public void hr(boolean value) {
      eFz.ga(value);
   }

   public void hs(boolean value) {
      eFz.gb(value);
   }

   public void ht(boolean value) {
      hq(value);
      hr(value);
      hp(value);
      hs(value);
      ho(value);
      hn(value);
   }

   public boolean sl() {
      return eFz.sl();
   }
}
