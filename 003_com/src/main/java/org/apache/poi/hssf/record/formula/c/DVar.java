package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;

public class DVar implements Function {
   public DVar() {
   }

   @Override
   public org.apache.poi.hssf.record.formula.eval.k a(org.apache.poi.hssf.record.formula.eval.k[] args, int srcRowIndex, short srcColumnIndex) {
      try {
         // Exactly three arguments are accepted: fewer returns NA and more returns VALUE_INVALID.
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
               // The mean is checked before Var.b, so Var.b only sees a finite mean: infinite gives
               // DIV_ZERO and NaN gives NUM_ERROR.
               if (Double.isInfinite(mean)) {
                  return org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO;
               } else if (Double.isNaN(mean)) {
                  return org.apache.poi.hssf.record.formula.eval.j.NUM_ERROR;
               } else {
                  // This class differs from DVarP only by passing true here, where DVarP passes false.
                  double result = Var.b(rangeArgs, mean, true);
                  if (Double.isInfinite(result)) {
                     return org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO;
                  } else {
                     return Double.isNaN(result) ? org.apache.poi.hssf.record.formula.eval.j.NUM_ERROR : new org.apache.poi.hssf.record.formula.eval.x(result);
                  }
               }
            }
         }
      } catch (EvaluationException e) {
         return e.bhm();
      } catch (StackOverflowError | OutOfMemoryError e) {
         return org.apache.poi.hssf.record.formula.eval.ak.eBS;
      } catch (Throwable e) {
         return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
      }
   }
}
