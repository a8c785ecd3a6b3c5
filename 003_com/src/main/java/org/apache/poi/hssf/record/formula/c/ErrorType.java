package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;

public final class ErrorType implements Function {
   // maps an error code to its 1-based position in the list of error types
   private int errorTypeIndex(int errorCode) {
      switch(errorCode) {
         case 0:
            return 1;
         case 7:
            return 2;
         case 15:
            return 3;
         case 23:
            return 4;
         case 29:
            return 5;
         case 36:
            return 6;
         case 42:
            return 7;
         default:
            throw new IllegalArgumentException("Invalid error code (" + errorCode + ")");
      }
   }

   @Override
   public org.apache.poi.hssf.record.formula.eval.k a(org.apache.poi.hssf.record.formula.eval.k[] args, int srcRowIndex, short srcColumnIndex) {
      try {
         // At least one argument is needed, because args[0] is read without a count check.
         org.apache.poi.hssf.record.formula.eval.z.a(args[0], srcRowIndex, srcColumnIndex);
         // Reaching this line means the argument evaluated without error, so the result is NA.
         return org.apache.poi.hssf.record.formula.eval.j.NA;
      } catch (EvaluationException e) {
         int errorCode = e.bhm().getErrorCode();
         // An error code not listed in Em throws IllegalArgumentException, which this method does
         // not catch.
         return new org.apache.poi.hssf.record.formula.eval.x(errorTypeIndex(errorCode));
      }
   }
}
