/*
 * Returns f.eBx, the value Type.typeCode reports as code 4, when called with no arguments, and
 * j.VALUE_INVALID otherwise.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.f;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;

public class True implements Function {

  @Override
  public k a(k[] args, int srcCellRow, short srcCellCol) {
    k result = j.VALUE_INVALID;

    switch (args.length) {
      case 0:
        result = f.eBx;
        break;
    }

    return result;
  }
}
