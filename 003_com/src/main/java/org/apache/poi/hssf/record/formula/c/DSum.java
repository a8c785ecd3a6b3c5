package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;

public class DSum implements Function {
   public DSum() {
   }

   // sum of all values, skipping those that are NaN
   public static double sum(ValueVector args) throws EvaluationException {
      int length = args.getLength();
      double total = 0.0D;

      // An empty input gives 0.0. For example, values 1, NaN and 3 give 4.0.
      for(int k = 0; k != length; ++k) {
         double d = args.getDouble(k);
         if (!Double.isNaN(d)) {
            total += d;
         }
      }

      return total;
   }

   @Override
   public org.apache.poi.hssf.record.formula.eval.k a(org.apache.poi.hssf.record.formula.eval.k[] args, int srcRowIndex, short srcColumnIndex) {
      try {
         // Exactly three arguments are accepted: fewer returns NA and more returns VALUE_INVALID.
         if (args.length < 3) {
            return org.apache.poi.hssf.record.formula.eval.j.NA;
         } else if (args.length > 3) {
            return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
         } else {
            ValueVector xArray = OperandResolver.a(args[0], false, false, false, false);
            org.apache.poi.hssf.record.formula.eval.k arg1 = OperandResolver.getSingleValue(args[1], srcRowIndex, srcColumnIndex);
            ValueVector binArray = OperandResolver.a(args[2], false, false, false, false);
            bq rangeArgs = new bq(xArray, arg1, binArray);
            double result = sum(rangeArgs);
            // Only an infinite total is mapped to DIV_ZERO. Unlike the mean-based functions, the result
            // gets no NaN check.
            return Double.isInfinite(result) ? org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO : new org.apache.poi.hssf.record.formula.eval.x(result);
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
