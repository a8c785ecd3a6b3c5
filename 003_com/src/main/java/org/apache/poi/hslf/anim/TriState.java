package org.apache.poi.hslf.anim;

public final class TriState {
   private TriState() {
   }

   public static final TriState TRUE = new TriState();
   public static final TriState FALSE = new TriState();
   public static final TriState UNSET = new TriState();

   public static TriState valueOf(boolean b) {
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
