/*
 * Computes a net present value. The first argument is a rate, and every later argument is
 * flattened into a vector of numbers, each discounted by one more period than the value before it.
 * npv does the arithmetic. a() checks the argument count, maps non-finite sums to error values and
 * turns thrown errors into results.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;

public class NetPresentValue implements Function {

  public static double npv(k[] args, int srcRow, short srcCol) throws EvaluationException {
    
    // Holds 1 + rate. The divisor starts here and is multiplied by it once per counted value, so
    // periods run on across argument boundaries. Example: rate 0.1 with values 100 and 200 gives
    // 100/1.1 + 200/1.21, about 256.20.
    double rate = OperandResolver.toDouble(args[0], srcRow, srcCol) +1;
    double devisor = rate;
    double sum = 0d;
    for (int i = 1; i != args.length; ++i) {
      ValueVector values = OperandResolver.a(args[i], true, true, false, false, 0d);
      int length = values.getLength();
      for (int j = 0; j != length; j++) {
        double nextVal = values.getDouble(j);
        // NaN entries are skipped and do not advance the period.
        if (!Double.isNaN(nextVal)) {
            sum = sum+ nextVal / devisor;
            devisor = devisor * rate;
        }
      }
    }
    return sum;
  }

  @Override
  public k a(k[] args, int srcRow, short srcCol) {
    double result;
    k veResult;
    try {
      if (args.length < 2) {
        veResult = j.NA;
      } else if (args.length > 255) {
        veResult = j.VALUE_INVALID;
      } else {
        result = npv(args, srcRow, srcCol);
        // With rate -1 the divisor is 0. A nonzero value then turns the sum infinite (DIV_ZERO),
        // and a zero value turns it NaN (NUM_ERROR).
        if (Double.isInfinite(result)) {
            veResult = j.DIV_ZERO;
        }
        else if (Double.isNaN(result)) {
            veResult = j.NUM_ERROR;
        }
        else {
            veResult = new x(result);
        }        

      }
    } catch (EvaluationException e) {
      // Thrown errors become results: EvaluationException yields its own value through bhm, memory
      // and stack exhaustion yield ak.eBS, and anything else yields VALUE_INVALID.
      veResult = e.bhm();
    } catch (OutOfMemoryError e) {
        veResult = ak.eBS;
    } catch (StackOverflowError e) {
        veResult = ak.eBS;
    } catch (Throwable e) {
        veResult = j.VALUE_INVALID;
    }
    return veResult;
  }
}
