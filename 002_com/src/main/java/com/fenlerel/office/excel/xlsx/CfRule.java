/*
 * Holds one conditional-formatting rule's flags, text and formula, with setters that copy values
 * in. compareTo orders rules by _scope and breaks ties by text. setPriority stores the priority
 * shifted up by one so that 0 can mean unset.
 */
package com.fenlerel.office.excel.xlsx;

class CfRule {
	public int _scope = 0;

	public boolean stopIfTrue = false;
	public boolean percent = false;
	public boolean bottom = false;
	public boolean aboveAverage = false;

	public String text = null;
	public String formula = null;

	public CfRule() {

	}

	/**
	 * Lower _scope sorts first. Only on equal scopes is text compared, so both rules' text must
	 * then be non-null.
	 */
	public int compareTo(CfRule cr) {
		return (_scope < cr._scope ? -1 : (_scope > cr._scope ? 1 : text.compareTo(cr.text)));
	}

	public void setText(String textstring) {
		text = null;
		if (textstring != null) {
			text = textstring;
		}
	}

	public void setFormula(String formulastring) {
		formula = null;
		if (formulastring != null) {
			formula = formulastring;
		}
	}

	public void setPriority(int priority) {
		// A negative priority leaves _scope at 0. Otherwise it is offset by one, so priority 0
		// gives 1 and priority 3 gives 4.
		_scope = 0;
		if (priority >= 0) {
			_scope = (priority + 1);
		}
	}

	public void setStopIfTrue(boolean stop) {
		stopIfTrue = stop;
	}

	public void setPercent(boolean percenttag) {
		percent = percenttag;
	}

	public void setBottom(boolean bottomtag) {
		bottom = bottomtag;
	}

	public void setAboveAverage(boolean averagetag) {
		aboveAverage = averagetag;
	}
};
