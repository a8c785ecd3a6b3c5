/*
 * Holds a block of cells and a sheet number eGF, all -1 until set: first column eGB, first row
 * eGC, last row eGD, last column eGE. It copies these to and from org.apache.poi.hssf.b.b objects.
 */
package org.apache.poi.hssf.usermodel;

class i {
   public int eGB;
   public int eGC;
   public int eGD;
   public int eGE;
   public int eGF;

   public i() {
      eGB = -1;
      eGC = -1;
      eGD = -1;
      eGE = -1;
      eGF = -1;
   }

   /**
    * eGF is not checked, so a block with no sheet still counts as set.
    */
   public boolean bjH() {
      return eGB >= 0 && eGC >= 0 && eGD >= 0 && eGE >= 0;
   }

   public boolean contains(int col, int row) {
      return eGB <= col && eGC <= row && eGE >= col && eGD >= row;
   }

   /**
    * A negative bmU or a failing fk call leaves eGF at -1, and a null range changes nothing.
    */
   public void d(org.apache.poi.hssf.b.b range, an wb) {
      if(range != null) {
         int sheetIndex = range.bmU();
         if(sheetIndex < 0) {
            eGF = -1;
         } else {
            try {
               eGF = wb.fk(sheetIndex);
            } catch(Throwable t) {
               eGF = -1;
            }
         }
         eGB = range.aXz();
         eGC = range.aWD();
         eGD = range.aWE();
         eGE = range.aXA();
      }
   }

   public void d(i other) {
      if(other != null) {
         eGF = other.eGF;
         eGB = other.eGB;
         eGC = other.eGC;
         eGD = other.eGD;
         eGE = other.eGE;
      }
   }

   public void g(org.apache.poi.hssf.b.b range) {
      if(range != null) {
         eGF = range.bmU();
         // bmU is stored as given, without fk; only values below -1 are clamped.
         if(eGF < -1)
            eGF = -1;
         eGB = range.aXz();
         eGC = range.aWD();
         eGD = range.aWE();
         eGE = range.aXA();
      }
   }

   public final org.apache.poi.hssf.b.b i(an workBook) {
      int sheetIndex = -1;
      if(eGF >= 0 && workBook != null) {
         try {
            sheetIndex = workBook.FT(eGF);
         } catch(Throwable t) {
            // the range is built without a sheet
         }
      }
      // If FT fails, the sheet stays -1. The bounds are passed in the order column, column, row,
      // row.
      return new org.apache.poi.hssf.b.b(eGB, eGE, eGC, eGD, sheetIndex);
   }
}
