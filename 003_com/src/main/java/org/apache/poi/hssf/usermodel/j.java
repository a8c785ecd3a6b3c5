/*
 * Gathers settings around three i blocks (eGG, eGH, eGI), a string bry, a flag eGJ, an int eGN,
 * and two ints eGK and eGM, each paired with a flag that starts true. It also keeps two
 * per-position lists: doubles in m entries (brz) and ints in l entries (dUe). Both lists are
 * created on first write and padded with unset entries, and readers return 0 for any position that
 * is not covered.
 */
package org.apache.poi.hssf.usermodel;

import java.util.ArrayList;

public class j {
   protected String bry = null;
   protected boolean eGJ = false;
   protected i eGG = new i();
   protected i eGH = new i();
   protected i eGI = new i();
   protected int eGK = -16777216;
   protected boolean eGL = true;
   protected int eGM = -16777216;
   protected int eGN = 0;
   protected boolean eGO = true;
   protected ArrayList<m> brz = null;
   protected ArrayList<l> dUe = null;

   /**
    * Returns 0.0 when brz is null, the position is out of range or the entry is null. A padded
    * entry also reads 0.0, which is its default.
    */
   public double Fc(int position) {
      double value = 0.0D;
      if(brz == null)
         value = 0.0D;
      else
      if(position < 0)
         value = 0.0D;
      else
      if(position >= brz.size()) {
         value = 0.0D;
      } else {
         m entry = brz.get(position);
         value = entry == null?0.0D:entry.brr;
      }
      return value;
   }

   public void Fd(int value) {
      eGN = value;
   }

   /**
    * clearAuto only ever turns eGL off; nothing here turns it back on. ab does the same for eGO.
    */
   public void aa(int value, boolean clearAuto) {
      eGK = value;
      if(clearAuto)
         eGL = false;
   }

   public void ab(int value, boolean clearAuto) {
      eGM = value;
      if(clearAuto)
         eGO = false;
   }

   public String axF() {
      return bry;
   }

   public int bjI() {
      return brz == null?0:brz.size();
   }

   public int bjJ() {
      return dUe == null?0:dUe.size();
   }

   public int bjK() {
      return eGM;
   }

   public int bjL() {
      return eGN;
   }

   public boolean bjM() {
      return eGO;
   }

   public boolean bjN() {
      return eGJ;
   }

   public i bjO() {
      return eGG;
   }

   public i bjP() {
      return eGH;
   }

   public i bjQ() {
      return eGI;
   }

   public int bjR() {
      return eGG.eGB;
   }

   public int bjS() {
      return eGG.eGC;
   }

   public int bjT() {
      return eGG.eGD;
   }

   public int bjU() {
      return eGG.eGE;
   }

   public int bjV() {
      return eGG.eGF;
   }

   public int bjW() {
      return eGH.eGF;
   }

   public int bjX() {
      return eGI.eGF;
   }

   /**
    * With a valid eGG this is its cell count; for example, columns 2 to 4 and rows 0 to 9 give 3 *
    * 10 = 30. Otherwise it is the number of brz entries.
    */
   public int bjY() {
      return eGG != null && eGG.bjH()?(eGG.eGE - eGG.eGB + 1) * (eGG.eGD - eGG.eGC + 1):(brz == null?0:brz.size());
   }

   public boolean bjZ() {
      return eGG.bjH();
   }

   public boolean bka() {
      return eGI.bjH();
   }

   public int bkb() {
      return eGI.eGB;
   }

   public int bkc() {
      return eGI.eGC;
   }

   public int bkd() {
      return eGI.eGD;
   }

   public int bke() {
      return eGI.eGE;
   }

   public int bkf() {
      return eGI.eGF;
   }

   /**
    * The same count for eGI, falling back to bjY.
    */
   public int bkg() {
      return eGI != null && eGI.bjH()?(eGI.eGE - eGI.eGB + 1) * (eGI.eGD - eGI.eGC + 1):bjY();
   }

   /**
    * Overloads that take an an go through i.d, which maps the sheet with fk. The range-only h, i
    * and j go through i.g and keep the range's own sheet number.
    */
   public void e(org.apache.poi.hssf.b.b range, an wb) {
      eGG.d(range, wb);
   }

   public void e(i region) {
      eGG.d(region);
   }

   public void f(org.apache.poi.hssf.b.b range, an wb) {
      eGH.d(range, wb);
   }

   public void f(i region) {
      eGH.d(region);
   }

   public void g(org.apache.poi.hssf.b.b range, an wb) {
      eGI.d(range, wb);
   }

   public void g(i region) {
      eGI.d(region);
   }

   public void h(org.apache.poi.hssf.b.b range) {
      eGG.g(range);
   }

   public void i(org.apache.poi.hssf.b.b range) {
      eGH.g(range);
   }

   public void j(org.apache.poi.hssf.b.b range) {
      eGI.g(range);
   }

   /**
    * Null unless eGG has all four bounds set; k and l do the same for eGH and eGI.
    */
   public org.apache.poi.hssf.b.b j(an wb) {
      return eGG != null && eGG.bjH()?eGG.i(wb):null;
   }

   public org.apache.poi.hssf.b.b k(an wb) {
      return eGH != null && eGH.bjH()?eGH.i(wb):null;
   }

   public org.apache.poi.hssf.b.b l(an wb) {
      return eGI != null && eGI.bjH()?eGI.i(wb):null;
   }

   /**
    * Negative indexes are ignored. Example: with 2 entries and columnIndex 5, positions 2 to 4 are
    * padded with unset entries and a set entry is appended at 5; a lower index updates its entry
    * in place. g(int, double) works the same way on brz.
    */
   public void ep(int columnIndex, int value) {
      if(columnIndex >= 0) {
         if(dUe == null)
            dUe = new ArrayList<>();

         // pad with empty entries up to the requested position
         int size;
         for(size = dUe.size(); size < columnIndex; ++size) {
            l colorEntry = new l();
            dUe.add(colorEntry);
         }
         if(size == columnIndex) {
            l colorEntry1 = new l();
            colorEntry1.color = value;
            colorEntry1.eGQ = true;
            dUe.add(colorEntry1);
         } else if(columnIndex < size) {
            l colorEntry2 = dUe.get(columnIndex);
            colorEntry2.color = value;
            colorEntry2.eGQ = true;
         }
      }
   }

   public void g(int columnIndex, double value) {
      if(columnIndex >= 0) {
         if(brz == null)
            brz = new ArrayList<>();

         // pad with empty entries up to the requested position
         int size;
         for(size = brz.size(); size < columnIndex; ++size) {
            m widthEntry = new m();
            brz.add(widthEntry);
         }
         if(size == columnIndex) {
            m widthEntry1 = new m();
            widthEntry1.brr = value;
            widthEntry1.eGQ = true;
            brz.add(widthEntry1);
         } else if(columnIndex < size) {
            m widthEntry2 = brz.get(columnIndex);
            widthEntry2.brr = value;
            widthEntry2.eGQ = true;
         }
      }
   }

   /**
    * Sheet numbers are ignored; the point only has to fall inside one of the three blocks.
    */
   public boolean fC(int column, int row) {
      return eGG != null && eGG.contains(column, row) || eGI != null && eGI.contains(column, row) || eGH != null && eGH.contains(column, row);
   }

   public void fD(String value) {
      bry = null;
      if(value != null)
         bry = value;
   }

   /**
    * Unlike Fc, an entry whose eGQ is false reads 0 instead of its stored color.
    */
   public int hS(int position) {
      int colorAt = 0;
      if(dUe == null)
         colorAt = 0;
      else
      if(position < 0)
         colorAt = 0;
      else
      if(position >= dUe.size()) {
         colorAt = 0;
      } else {
         l entry = dUe.get(position);
         colorAt = !entry.eGQ?0:entry.color;
      }
      return colorAt;
   }

   public void hz(boolean value) {
      eGJ = value;
   }

   public int yC() {
      return eGK;
   }
}
