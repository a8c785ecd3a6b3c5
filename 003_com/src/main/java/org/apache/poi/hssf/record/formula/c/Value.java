/*
 * Converts the text of one ai argument into a number with f.mR and wraps it as an x. A null array,
 * any argument count other than one, a null argument, an argument that is not an ai, or null text
 * all give VALUE_INVALID.
 */
package org.apache.poi.hssf.record.formula.c;

public class Value implements Function {

	@Override
	public org.apache.poi.hssf.record.formula.eval.k a(org.apache.poi.hssf.record.formula.eval.k[] args,
			int srcRowIndex, short srcColumnIndex) {
		
		if (args == null) {
			return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
		}
		
		if (args.length != 1) {
			return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
		}
		org.apache.poi.hssf.record.formula.eval.k top = args[0];
		if (top == null || !(top instanceof org.apache.poi.hssf.record.formula.eval.ai)) {
			return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
		}
		String str = ((org.apache.poi.hssf.record.formula.eval.ai) top).bfF();
		// An empty string, or text that f.mR fails on, returns VALUE_INVALID. Any failure is swallowed.
		if (str != null && str.length() > 0) {
			try {
				double value = org.apache.poi.hssf.usermodel.f.mR(str);
				return new org.apache.poi.hssf.record.formula.eval.x(value);
			} catch (Throwable th) {
				// don't do anything
			}
		}
		return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
	}
}
