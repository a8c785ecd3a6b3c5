/*
 * Gives BooleanFunction the OR rules: the result starts false and each value is combined with
 * a||b.
 */
package org.apache.poi.hssf.record.formula.c;

public final class Or extends BooleanFunction {

	@Override
	protected boolean getInitialResultValue() {
		return false;
	}

	@Override
	protected boolean partialEvaluate(boolean a, boolean b) {
		return a||b;
	}
}
