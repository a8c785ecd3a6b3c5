/*
 * Evaluates a one-argument complementary error function. The argument is converted to a double, a
 * negative value is rejected, and any other value goes through erfc, which subtracts Erf.erf from
 * 1. No argument returns NA, and more than one returns VALUE_INVALID.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;

public class Erfc implements FreeRefFunction {
   public Erfc() {
   }

   /**
    * This is the complement 1 - erf. A limit of 0 gives 1, and any limit of 6 or more gives exactly
    * 0 because erf returns 1 there.
    */
   public static double erfc(double value) {
      return 1.0D - Erf.erf(value);
   }

   @Override
   public org.apache.poi.hssf.record.formula.eval.ao a(org.apache.poi.hssf.record.formula.eval.k[] args, org.apache.poi.ss.formula.i host, org.apache.poi.ss.formula.ac highlight, org.apache.poi.ss.formula.h layout, int rowOffset, int srcRowIndex, short srcColumnIndex) {
      try {
         if (args.length < 1) {
            return org.apache.poi.hssf.record.formula.eval.j.NA;
         } else if (args.length > 1) {
            return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
         } else {
            double limit = OperandResolver.toDouble(args[0], srcRowIndex, srcColumnIndex);
            // A negative limit returns DIV_ZERO before erfc is called.
            if (limit < 0.0D) {
               return org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO;
            } else {
               // At limit 0, Erf.erf's stop test divides 0 by 0. The NaN comparison fails, so the
               // loop ends with 0 and this gives 1.
               double gvalue = erfc(limit);
               return new org.apache.poi.hssf.record.formula.eval.x(gvalue);
            }
         }
      } catch (EvaluationException e) {
         // Evaluation errors return their own value, while stack overflow and out of memory return
         // ak.eBS.
         return e.bhm();
      } catch (StackOverflowError | OutOfMemoryError e) {
         return org.apache.poi.hssf.record.formula.eval.ak.eBS;
      } catch (Throwable e) {
         return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
      }
   }
}
