/*
 * Ignores its arguments and returns j.NAME_INVALID on every call.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.record.formula.eval.k;

public class fa implements Function {

  @Override
  public k a(k[] args, int srcRow, short srcCol) {
    return j.NAME_INVALID;
  }
  
  
}
