/*
 * Holds a double value and a flag; both start cleared.
 */
package org.apache.poi.hssf.usermodel;

class m {
   public boolean eGQ;
   public double brr;

   public m() {
      eGQ = false;
      brr = 0.0D;
   }
}
