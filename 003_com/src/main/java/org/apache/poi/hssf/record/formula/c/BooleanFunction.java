package org.apache.poi.hssf.record.formula.c;

import org.apache.poi.hssf.record.formula.eval.EvaluationException;

/**
 * Base of the boolean functions that fold all their arguments with a binary operator
 */
public abstract class BooleanFunction implements Function {

	/**
	 * Folds every boolean found in args with partialEvaluate, starting from the identity getInitialResultValue(). The loop never
	 * stops early, so every argument is visited even after the result can no longer change.
	 */
	private boolean calculate(org.apache.poi.hssf.record.formula.eval.k[] args) throws EvaluationException {
		boolean acc = getInitialResultValue();
		boolean countedAny = false;
		for (org.apache.poi.hssf.record.formula.eval.k vi : args) {

			if (vi instanceof org.apache.poi.hssf.record.formula.eval.b) {
				org.apache.poi.hssf.record.formula.eval.b area = (org.apache.poi.hssf.record.formula.eval.b) vi;
				int h = area.getHeight();
				int w = area.getWidth();
				for (int i = 0; i < h; i++) {
					for (int j = 0; j < w; j++) {
						// Cells whose conversion yields null are skipped and do not count toward
						// countedAny.
						Boolean b = org.apache.poi.hssf.record.formula.eval.z.a(area.fi(i, j), true);
						if (b == null) {
							// nothing
						} else {
							acc = partialEvaluate(acc, b.booleanValue());
							countedAny = true;
						}
					}
				}
				continue;
			}
			if (vi instanceof org.apache.poi.hssf.record.formula.eval.d) {
				org.apache.poi.hssf.record.formula.eval.d table = (org.apache.poi.hssf.record.formula.eval.d) vi;
				int rows = table.bhf();
				int cols = table.bhg();
				for (int i = 0; i < rows; i++) {
					for (int j = 0; j < cols; j++) {
						Boolean b = org.apache.poi.hssf.record.formula.eval.z.a(table.fl(i, j), true);
						if (b == null) {
							// nothing
						} else {
							acc = partialEvaluate(acc, b.booleanValue());
							countedAny = true;
						}
					}
				}
				continue;
			}
			Boolean b;
			if (vi instanceof org.apache.poi.hssf.record.formula.eval.ae) {
				b = org.apache.poi.hssf.record.formula.eval.z.a(((org.apache.poi.hssf.record.formula.eval.ae) vi).bhs(), true);
			} else if (vi instanceof org.apache.poi.hssf.record.formula.eval.ao) {
				b = org.apache.poi.hssf.record.formula.eval.z.a((org.apache.poi.hssf.record.formula.eval.ao) vi, false);
			} else {
				// This is not an EvaluationException, so it escapes the catch in the public entry
				// point.
				throw new RuntimeException("Unexpected eval (" + vi.getClass().getName() + ")");
			}
			if (b == null) {
				// nothing
				continue;
			}
			acc = partialEvaluate(acc, b.booleanValue());
			countedAny = true;
		}
		// If nothing was folded, for example when every cell was skipped, the call fails with VALUE_INVALID
		// instead of returning the identity.
		if (!countedAny) {
			throw new EvaluationException(org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID);
		}
		return acc;
	}

	/**
	 * boolean operator identity, e.g. true for AND & false for OR
	 * 
	 * @return true for AND, false for OR
	 */
	protected abstract boolean getInitialResultValue();

	protected abstract boolean partialEvaluate(boolean a, boolean b);

	@Override
	public final org.apache.poi.hssf.record.formula.eval.k a(org.apache.poi.hssf.record.formula.eval.k[] args, int srcCellRow, short srcCellCol) {

		// Zero arguments never reach the fold.
		if (args.length < 1) {
			return org.apache.poi.hssf.record.formula.eval.j.VALUE_INVALID;
		}
		boolean result;
		try {
			result = calculate(args);
		} catch (EvaluationException e) {
			return e.bhm();
		}
		return org.apache.poi.hssf.record.formula.eval.f.hj(result);
	}
}
