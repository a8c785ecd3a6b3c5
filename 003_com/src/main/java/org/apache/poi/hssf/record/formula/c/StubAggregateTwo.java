/*
 * Declares no members of its own, so it behaves exactly as fa.
 */
package org.apache.poi.hssf.record.formula.c;

public class StubAggregateTwo extends fa {}
