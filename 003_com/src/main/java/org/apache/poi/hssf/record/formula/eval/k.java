package org.apache.poi.hssf.record.formula.eval;

/**
 * Any operand or result of formula evaluation: a value, a reference or an area.
 */
public interface k {
}
