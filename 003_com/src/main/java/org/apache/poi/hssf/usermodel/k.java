/*
 * Holds a flag, a name, a double and an index starting at -1. a copies all four fields from
 * another k.
 */
package org.apache.poi.hssf.usermodel;

class k {
   public boolean eGQ;
   public String name;
   public double eGP;
   public int index;

   public k() {
      eGQ = false;
      name = null;
      eGP = 0.0D;
      index = -1;
   }

   public void Fe(int which) {
      index = which;
   }

   public void a(k anEntry) {
      eGQ = anEntry.eGQ;
      name = anEntry.name;
      eGP = anEntry.eGP;
      index = anEntry.index;
   }

   public void fD(String value) {
      name = null;
      if(value != null)
         name = value;
   }
}
