/*
 * bhZ and bia decide by eGR against eGT, or eGS against eGU, and use the inherited eFo/eFq or
 * eFp/eFr test only when that pair is equal. Example: eGR 2, eGT 2, eFo 10, eFq 5 gives true.
 */
package org.apache.poi.hssf.usermodel;

public class o extends e {
   short eGR;
   int eGS;
   short eGT;
   int eGU;
   int eGV;

   public short aGN() {
      return eGR;
   }

   @Override
   public boolean bhZ() {
      boolean result = false;
      if(eGR == eGT) {
         if(eFo > eFq)
            result = true;
      } else if(eGR > eGT)
         result = true;
      return result;
   }

   @Override
   public boolean bia() {
      boolean result = false;
      if(eGS == eGU) {
         if(eFp > eFr)
            result = true;
      } else if(eGS > eGU)
         result = true;
      return result;
   }

   public short bkh() {
      return eGT;
   }

   public int bki() {
      return eGS;
   }

   public int bkj() {
      return eGU;
   }

   public int bkk() {
      return eGV;
   }
}
