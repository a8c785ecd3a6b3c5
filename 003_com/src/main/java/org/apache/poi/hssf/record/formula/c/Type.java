/*
 * Reports a numeric code for the kind of value an argument holds, using the code table on
 * typeCode. The entry point only checks that exactly one argument is given.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;
import org.apache.poi.hssf.record.formula.eval.ai;
import org.apache.poi.hssf.record.formula.eval.ak;
import org.apache.poi.hssf.record.formula.eval.d;
import org.apache.poi.hssf.record.formula.eval.e;
import org.apache.poi.hssf.record.formula.eval.f;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;
import org.apache.poi.hssf.record.formula.eval.x;
import org.apache.poi.hssf.record.formula.eval.y;

public class Type implements Function {

  // type codes: 1 number or blank, 2 text, 4 boolean, 16 error, 64 array
  public static int typeCode(k ve, int srcRow, short srcCol) {
    int t = 4;
    // An array is classified before OperandResolver.getSingleValue is applied, so it reports 64 rather than the type of a
    // single value.
    if (ve instanceof d) {
      return 64;
    }

    // A value that cannot be resolved yields code 16 instead of passing the error on, so typeCode
    // never throws EvaluationException and the entry point has no handler for it.
    try {
      ve = OperandResolver.getSingleValue(ve, srcRow, srcCol);
    } catch (EvaluationException ee) {
      return 16;
    }
    // The initial t of 4 is always overwritten by one of these branches.
    if (ve == f.eBw || ve == f.eBx) {
      t = 4;
    } else if (ve == e.eBu) {
      t = 1;
    } else if (ve instanceof y) {
      t = 1;
    } else if (ve instanceof ai) {
      t = 2;
    } else {
      // Any other resolved value falls through to 16.
      t = 16;
    }
    return t;
  }

  @Override
  public k a(k[] args, int srcCellRow, short srcCellCol) {
    k result = j.VALUE_INVALID;

    try {
      if (args.length < 1) {
        return j.NA;
      }
      if (args.length > 1) {
        return j.VALUE_INVALID;
      }

      result = new x(typeCode(args[0], srcCellRow, srcCellCol));
    } catch (OutOfMemoryError oom) {
      result = ak.eBS;
    } catch (StackOverflowError soe) {
      result = ak.eBS;
    } catch (Throwable x) {
      result = j.VALUE_INVALID;
    }

    return result;
  }
}
