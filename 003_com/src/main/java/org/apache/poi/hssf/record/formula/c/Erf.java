package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;

public class Erf implements FreeRefFunction {
   public Erf() {
   }

   // error function by its power series; 1.1283791670955126 is 2 / sqrt(pi)
   public static double erf(double value) {
      // Inputs beyond ±6 return exactly ±1, which also keeps the series from running long on large
      // values.
      if (value <= -6.0D) {
         return -1.0D;
      } else if (value >= 6.0D) {
         return 1.0D;
      } else {
         double square = value * value;
         int k = 1;
         double sum = value;
         double term = value;

         // Each pass adds one pair of terms, x - x³/(1!·3) + x⁵/(2!·5) - ... The loop stops once
         // the newest positive term falls below 1e-6 of the sum. For 0, 0/0 is NaN, so the loop
         // exits at once and the result is 0.
         do {
            double oddTerm = square / (double)k * term;
            double partial = sum - oddTerm / (double)(k * 2 + 1);
            ++k;
            term = oddTerm * (square / (double)k);
            sum = partial + term / (double)(k * 2 + 1);
            ++k;
         } while(term / sum >= 1.0E-6D);

         return sum * 1.1283791670955126D;
      }
   }

   /**
    * This is erf(upper) minus erf(lower). If upper is below lower, the result is negative.
    */
   public static double j(double lowerLimit, double upperLimit) {
      return erf(upperLimit) - erf(lowerLimit);
   }

   @Override
   public org.apache.poi.hssf.record.formula.eval.ao a(org.apache.poi.hssf.record.formula.eval.k[] args, org.apache.poi.ss.formula.i host, org.apache.poi.ss.formula.ac highlight, org.apache.poi.ss.formula.h layout, int rowOffset, int srcRowIndex, short srcColumnIndex) {
      try {
         if (args.length < 1) {
            return org.apache.poi.hssf.record.formula.eval.j.NA;
         } else {
            double upperLimit;
            double lowerLimit;
            // One or two arguments are accepted. With one argument it is the upper limit and the
            // lower limit is 0, where erf(0) is 0.
            if (args.length > 2) {
               return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
            } else {
               if (args.length == 2) {
                  lowerLimit = OperandResolver.toDouble(args[0], srcRowIndex, srcColumnIndex);
                  upperLimit = OperandResolver.toDouble(args[1], srcRowIndex, srcColumnIndex);
               } else {
                  upperLimit = OperandResolver.toDouble(args[0], srcRowIndex, srcColumnIndex);
                  lowerLimit = 0.0D;
               }

               // Both limits must be non-negative, so erf's negative side is never reached from
               // here.
               if (lowerLimit < 0.0D) {
                  return org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO;
               } else if (upperLimit < 0.0D) {
                  return org.apache.poi.hssf.record.formula.eval.j.DIV_ZERO;
               } else {
                  double gvalue = j(lowerLimit, upperLimit);
                  return new org.apache.poi.hssf.record.formula.eval.x(gvalue);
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
