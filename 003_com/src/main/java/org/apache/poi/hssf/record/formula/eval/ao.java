package org.apache.poi.hssf.record.formula.eval;

/**
 * A single value, as a cell or a function hands it on.
 */
public interface ao extends k {
}
