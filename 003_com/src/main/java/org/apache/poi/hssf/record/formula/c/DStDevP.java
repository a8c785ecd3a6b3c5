/*
 * Computes a standard deviation over three resolved arguments, following the same steps as DVar
 * and DVarP but finishing with StDev.a. The first and third arguments become value vectors, and
 * the second becomes a single value taken relative to the source cell. bq combines them, Var.n
 * gives the mean, and StDev.a uses that mean. Infinite and NaN results become DIV_ZERO and
 * NUM_ERROR.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;

public class DStDevP implements Function {
   public DStDevP() {
   }

   @Override
   public org.apache.poi.hssf.record.formula.eval.k a(org.apache.poi.hssf.record.formula.eval.k[] args, int srcRowIndex, short srcColumnIndex) {
      // Exactly three arguments are accepted: fewer returns NA and more returns VALUE_INVALID.
      try {
         if (args.length < 3) {
            return org.apache.poi.hssf.record.formula.eval.j.NA;
         } else {
            if (args.length > 3) {
               return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
            } else {
               ValueVector xArray = OperandResolver.a(args[0], false, false, false, false);
               org.apache.poi.hssf.record.formula.eval.k arg1 = OperandResolver.getSingleValue(args[1], srcRowIndex, srcColumnIndex);
               ValueVector binArray = OperandResolver.a(args[2], false, false, false, false);
               bq rangeArgs = new bq(xArray, arg1, binArray);
               double mean = Var.n(rangeArgs);
               // An infinite mean maps to DIV_ZERO and a NaN mean to NUM_ERROR before StDev.a runs, so StDev.a only
               // ever receives a finite mean.
               if (Double.isInfinite(mean)) {
                  return org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO;
               } else if (Double.isNaN(mean)) {
                  return org.apache.poi.hssf.record.formula.eval.j.NUM_ERROR;
               } else {
                  // The false flag matches what DVarP passes to Var.b.
                  double result = StDev.a(rangeArgs, mean, false);
                  // The result is checked the same way as the mean was.
                  if (Double.isInfinite(result)) {
                     return org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO;
                  } else {
                     return Double.isNaN(result) ? org.apache.poi.hssf.record.formula.eval.j.NUM_ERROR : new org.apache.poi.hssf.record.formula.eval.x(result);
                  }
               }
            }
         }
      } catch (EvaluationException e) {
         // An evaluation error returns its own error value. Stack overflow or out of memory
         // returns ak.eBS, and any other throwable returns VALUE_INVALID.
         return e.bhm();
      } catch (StackOverflowError | OutOfMemoryError e) {
         return org.apache.poi.hssf.record.formula.eval.ak.eBS;
      } catch (Throwable e) {
         return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
      }
   }
}
