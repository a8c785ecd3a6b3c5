/*
 * Rounds away from zero to the next even integer, mirroring negatives: 3.2 gives 4, -3.2 gives -4,
 * and 2 stays 2.
 */
package org.apache.poi.hssf.record.formula.c;

public final class Even extends NumericFunction.OneArg {
   public Even() {
   }

   // rounds up to the next even integer
   private static long M(double d) {
      long ceiled = (long)Math.ceil(d);
      return ceiled % 2L == 0L ? ceiled : ceiled + 1L;
   }

   @Override
   protected double evaluate(double d) {
      return d < 0.0D ? (double)(-M(-d)) : (double)M(d);
   }
}
