package org.apache.poi.hssf.record.formula.c;

/**
 * Implementation of Excel <code>AND()</code> function.
 */
public final class And extends BooleanFunction {

	@Override
	protected boolean getInitialResultValue() {
		// Returns true, the identity value for the && used in partialEvaluate().
		return true;
	}

	@Override
	protected boolean partialEvaluate(boolean a, boolean b) {
		// A single false anywhere makes the combined result false.
		return a && b;
	}
}
