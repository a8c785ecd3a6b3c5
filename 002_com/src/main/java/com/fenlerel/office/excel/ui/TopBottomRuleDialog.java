/*
 * Lets the user pick a top/bottom-N or an above/below-average highlight rule and passes the choice
 * to a listener. The spinner position is the shared encoding: 0 and 1 are top and bottom, with a
 * rank from the number picker and a percent check box; 2 to 5 are above or below average, with or
 * without equality; 6 to 11 are above or below at 1, 2 or 3 standard deviations. onStart wires the
 * spinner and sets up the picker, and when formatHelper is set it maps that rule back to a
 * position. onApply maps the selected position forward to one of the two listener calls, passing
 * dxf.
 */
package com.fenlerel.office.excel.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.fenlerel.office.AppResources.IdRes;
import com.fenlerel.office.AppResources.LayoutIds;
import com.fenlerel.office.AppResources.StringIds;
import com.fenlerel.widgets.NumberPicker;

public class TopBottomRuleDialog extends ConditionalFormattingDialog implements
		AdapterView.OnItemSelectedListener {

	/**
	 * When null, onApply does nothing.
	 */
	protected OnTopBottomRuleSetListener listener;

	public TopBottomRuleDialog(Context context,
			org.apache.poi.hssf.usermodel.am sheet,
			OnTopBottomRuleSetListener l) {
		super(context, sheet);
		listener = l;
	}

	protected Spinner getRulesSpinner() {
		int id = IdRes.conditional_formatting_rules;
		View view = findViewById(id);
		return (Spinner) view;
	}

	protected NumberPicker getArgumentPicker() {
		int id = IdRes.conditional_formatting_argument;
		View view = findViewById(id);
		return (NumberPicker) view;
	}

	protected CheckBox getPercentCheckBox() {
		int id = IdRes.conditional_formatting_percent;
		View view = findViewById(id);
		return (CheckBox) view;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Context ctx = this.getContext();
		LayoutInflater inflater = LayoutInflater.from(ctx);
		int id = LayoutIds.conditional_formatting_top_bottom_average_dialog;
		View root = inflater.inflate(id, null);
		setView(root);
		int titleId = StringIds.conditional_formatting_highlight_cells;
		setTitle(titleId);
		super.onCreate(savedInstanceState);
	}

	/**
	 * Gives spinner position 1 for a bottom rule and 0 for a top rule, matching onApply's first
	 * two cases.
	 */
	private int getBottomFlag() {
		org.apache.poi.hssf.usermodel.d.w rule = (org.apache.poi.hssf.usermodel.d.w) formatHelper;
		boolean bottom = rule.bOw();
		return bottom ? 1 : 0;
	}

	/**
	 * Inverse of onApply's average cases: a count of 1, 2 or 3 starts at 6, 8 or 10 and adds 1 for
	 * below, and any other count picks 2 to 5 from above and equality. For example, above false
	 * with count 2 gives 9, which onApply turns back into onAverageRuleSet(dxf, false, false, 2).
	 * Equality is not read when a count is set, matching onApply, which never sends both.
	 */
	private int getAverageIndex() {
		org.apache.poi.hssf.usermodel.d.h rule = (org.apache.poi.hssf.usermodel.d.h) formatHelper;
		boolean above = rule.bOn();
		boolean equalIncluded = rule.bOo();
		int stdCnt = rule.bOp();
		int index = -1;
		switch (stdCnt) {
		case 1:
			index = 6;
			if (!above) {
				index++;
			}
			break;
		case 2:
			index = 8;
			if (!above) {
				index++;
			}
			break;
		case 3:
			index = 10;
			if (!above) {
				index++;
			}
			break;
		default:
			if (above) {
				index = equalIncluded ? 4 : 2;
			} else {
				index = equalIncluded ? 5 : 3;
			}
		}
		return index;
	}

	/**
	 * Any other type returns -1, which selectCurrentRule takes as "keep the spinner's current
	 * selection".
	 */
	private int getRuleSelection() {
		int r = -1;
		switch (formatHelper.getType()) {
		case 0:
			r = getAverageIndex();
			break;
		case 14:
			r = getBottomFlag();
			break;
		}
		return r;
	}

	private void bindSpinnerListener() {
		Spinner spn = getRulesSpinner();
		spn.setOnItemSelectedListener(this);
	}

	/**
	 * Sets the range 1 to 1000 with 10 as the start value; onStart runs this before loadArgument,
	 * so an existing rule's rank replaces the 10.
	 */
	private void setupArgumentPicker() {
		NumberPicker picker = getArgumentPicker();
		picker.setFormatter(NumberPicker.DEFAULT_FORMATTER);
		int minValue = 1;
		int maxValue = 1000;
		picker.setRange(minValue, maxValue);
		int def = 10;
		picker.setCurrent(def);
	}

	private void selectCurrentRule() {
		int selection = getRuleSelection();
		if (selection != -1) {
			getRulesSpinner().setSelection(selection);
		}
	}

	private void loadArgument() {
		org.apache.poi.hssf.usermodel.d.w rule = (org.apache.poi.hssf.usermodel.d.w) formatHelper;
		int rank = rule.bOx();
		NumberPicker picker = getArgumentPicker();
		picker.setCurrent(rank);
	}

	private void loadPercent() {
		org.apache.poi.hssf.usermodel.d.w rule = (org.apache.poi.hssf.usermodel.d.w) formatHelper;
		boolean b = rule.bOv();
		CheckBox checkBox = getPercentCheckBox();
		checkBox.setChecked(b);
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			bindSpinnerListener();
			setupArgumentPicker();
			if (formatHelper != null) {
				selectCurrentRule();
				switch (formatHelper.getType()) {
				case 14:
					loadArgument();
					loadPercent();
					break;
				}
			}
		} catch (Throwable t) {
		}
	}

	protected int getArgumentValue() {
		NumberPicker picker = getArgumentPicker();
		int value = picker.getCurrent();
		return value;
	}

	protected boolean isPercentChecked() {
		CheckBox checkBox = getPercentCheckBox();
		boolean b = checkBox.isChecked();
		return b;
	}

	/**
	 * Rank and percent are read only for positions 0 and 1; positions 2 to 5 send 0 deviations,
	 * and a position with no case sends nothing.
	 */
	@Override
	protected void onApply() {
		if (listener != null) {
			int selection = getRulesSpinner().getSelectedItemPosition();
			switch (selection) {
			case 0: {
				int rank = getArgumentValue();
				boolean pc = isPercentChecked();
				listener.onTopBottomRuleSet(dxf, rank, false, pc);
				break;
			}
			case 1: {
				int rank = getArgumentValue();
				boolean pc = isPercentChecked();
				listener.onTopBottomRuleSet(dxf, rank, true, pc);
				break;
			}
			case 2:
				listener.onAverageRuleSet(dxf, true, false, 0);
				break;
			case 3:
				listener.onAverageRuleSet(dxf, false, false, 0);
				break;
			case 4:
				listener.onAverageRuleSet(dxf, true, true, 0);
				break;
			case 5:
				listener.onAverageRuleSet(dxf, false, true, 0);
				break;
			case 6:
				listener.onAverageRuleSet(dxf, true, false, 1);
				break;
			case 7:
				listener.onAverageRuleSet(dxf, false, false, 1);
				break;
			case 8:
				listener.onAverageRuleSet(dxf, true, false, 2);
				break;
			case 9:
				listener.onAverageRuleSet(dxf, false, false, 2);
				break;
			case 10:
				listener.onAverageRuleSet(dxf, true, false, 3);
				break;
			case 11:
				listener.onAverageRuleSet(dxf, false, false, 3);
				break;
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		NumberPicker picker = getArgumentPicker();
		CheckBox percent = getPercentCheckBox();
		// INVISIBLE rather than GONE keeps the hidden picker and check box taking up their space,
		// so the layout does not shift as the selection changes.
		switch (position) {
		case 0:
		case 1:
			picker.setVisibility(View.VISIBLE);
			percent.setVisibility(View.VISIBLE);
			break;
		default:
			picker.setVisibility(View.INVISIBLE);
			percent.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	public interface OnTopBottomRuleSetListener {
		public void onTopBottomRuleSet(org.apache.poi.hssf.usermodel.f.a dxf,
				int rank, boolean bottom, boolean percent);

		public void onAverageRuleSet(org.apache.poi.hssf.usermodel.f.a dxf,
				boolean above, boolean equalIncluded, int stdDeviations);
	}
}
