/*
 * Common contract: evaluate argument values for the given source cell's row and column.
 */
package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.k;

public abstract interface Function
{
  public abstract k a(k[] args, int srcCellRow, short srcCellCol);
}
