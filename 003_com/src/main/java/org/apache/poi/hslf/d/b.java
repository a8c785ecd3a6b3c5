/*
 * A three-valued flag whose private constructor limits it to TRUE, FALSE and UNSET, so callers
 * compare by identity; fy maps a boolean onto TRUE or FALSE.
 */
package org.apache.poi.hslf.d;

public final class b {
   private b() {
   }

   public static final b TRUE = new b();
   public static final b FALSE = new b();
   public static final b UNSET = new b();

   public static b fy(boolean b) {
      return b ? TRUE : FALSE;
   }

   public boolean isTrue() {
      return this == TRUE;
   }

   public boolean isSet() {
      return this != UNSET;
   }

   @Override
   public String toString() {
      return this == TRUE ? "TRUE" : this == FALSE ? "FALSE" : this == UNSET ? "UNSET" : "UNKNOWN";
   }
}
