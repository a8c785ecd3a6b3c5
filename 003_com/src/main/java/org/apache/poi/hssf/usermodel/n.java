/*
 * Overrides bhZ and bia to test eFo > eFq and eFp > eFr.
 */
package org.apache.poi.hssf.usermodel;

public class n extends e {

   @Override
   public boolean bhZ() {
      return eFo > eFq;
   }

   @Override
   public boolean bia() {
      return eFp > eFr;
   }
}
