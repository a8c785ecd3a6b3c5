/*
 * Holds an int color, starting at -16777216, and an unset flag.
 */
package org.apache.poi.hssf.usermodel;

class l {
   public int color;
   public boolean eGQ;

   public l() {
      color = -16777216;
      eGQ = false;
   }
}
