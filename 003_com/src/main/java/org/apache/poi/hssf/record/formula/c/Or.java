package org.apache.poi.hssf.record.formula.c;

public final class Or extends BooleanFunction {

	@Override
	protected boolean bhD() {
		return false;
	}

	@Override
	protected boolean m(boolean a, boolean b) {
		// Logical OR: the result is true when either operand is true.
		return a||b;
	}
}
