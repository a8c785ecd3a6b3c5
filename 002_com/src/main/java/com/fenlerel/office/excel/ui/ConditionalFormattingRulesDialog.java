/*
 * Shows a dialog that lists a sheet's conditional formatting zones, one row per zone, and lets the
 * user delete a zone. On start, the object returned by _sheet.bSl() is wrapped in RulesAdapter and
 * set on the inflated ListView. The adapter's getView fetches each zone with JV(position), writes
 * its rules as the row title through buildRulesText and its ranges as the subtitle through
 * buildRangesText. buildRulesText sends every rule through appendRule, which switches on the
 * rule's type code to one append helper; each helper writes localized text into a shared
 * StringBuilder. The delete button opens a confirmation dialog, and confirming calls
 * OnRuleDeleteListener with the row position, then either refreshes the list or closes the dialog
 * when no zones remain.
 */
package com.fenlerel.office.excel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.office.AppResources.IdRes;
import com.fenlerel.office.AppResources.LayoutIds;
import com.fenlerel.office.AppResources.StringIds;
import com.fenlerel.office.DeleteConfirmationDialog;

public class ConditionalFormattingRulesDialog extends AlertDialog {

	/**
	 * Told the row position once the user confirms a deletion; when null, delete only refreshes
	 * the list or dismisses the dialog.
	 */
	protected OnRuleDeleteListener ruleListener;
	/**
	 * Source of the listed zones; populateRules does nothing while it is null, and buildRulesText
	 * calls Qb() on it for each zone it renders.
	 */
	protected org.apache.poi.hssf.usermodel.am _sheet;

	/**
	 * Appends the localized formula label, a newline, then the String that f.b builds from the
	 * rule's bOt() array. Nothing is appended when book is null. getView looks for the first
	 * newline in the rules text and draws everything after it smaller and italic.
	 */
	private void appendFormulaRule(StringBuilder target, Context ctx,
			org.apache.poi.hssf.usermodel.at book,
			org.apache.poi.hssf.usermodel.d.q rule) {
		if (book != null) {
			target.append(ctx
					.getString(StringIds.conditional_formatting_formula));
			target.append("\n");
			// A null array leaves only the label and the newline.
			org.apache.poi.hssf.record.formula.at[] rpn = rule.bOt();
			if (rpn != null) {
				String formula = org.apache.poi.hssf.a.f.b(book, rpn);
				target.append(formula);
			}
		}
	}

	/**
	 * Builds the label, an operator symbol or phrase, the first operand from bOr(), and for some
	 * codes a closing part, all in two passes around the operand. Codes 0, 2, 3 and 10 open a
	 * single quote here that the second switch closes. Op codes with no case add no operator text.
	 * Nothing is appended when book is null.
	 */
	private void appendCellValueRule(StringBuilder target, Context ctx,
			org.apache.poi.hssf.usermodel.at book,
			org.apache.poi.hssf.usermodel.d.j rule) {
		if (book != null) {
			target.append(ctx
					.getString(StringIds.conditional_formatting_cell_value));
			target.append(' ');
			int op = rule.bOq();
			switch (op) {
			case 4:
				target.append("= ");
				break;
			case 11:
				target.append("<> ");
				break;
			case 5:
				target.append("> ");
				break;
			case 7:
				target.append("< ");
				break;
			case 6:
				target.append(">= ");
				break;
			case 8:
				target.append("<= ");
				break;
			case 1:
				target.append(ctx
						.getString(StringIds.conditional_formatting_between));
				target.append(' ');
				break;
			case 9:
				target.append(ctx
						.getString(StringIds.conditional_formatting_not_between));
				target.append(' ');
				break;
			case 0:
				target.append(ctx
						.getString(StringIds.conditional_formatting_begins_with));
				target.append(" '");
				break;
			case 3:
				target.append(ctx
						.getString(StringIds.conditional_formatting_ends_with));
				target.append(" '");
				break;
			case 2:
				target.append(ctx
						.getString(StringIds.conditional_formatting_contains));
				target.append(" '");
				break;
			case 10:
				target.append(ctx
						.getString(StringIds.conditional_formatting_does_not_contain));
				target.append(" '");
				break;
			}
			org.apache.poi.hssf.record.formula.at[] rpn = rule.bOr();
			if (rpn != null) {
				String formula = org.apache.poi.hssf.a.f.b(book, rpn);
				target.append(formula);
			}
			// Second pass: codes 1 and 9 add the localized "and" and the second operand from
			// bOs(), so operands "1" and "10" read as label, between text, 1, and text, 10, all
			// separated by spaces. The four text-match codes close the quote opened above.
			switch (op) {
			case 1:
			case 9: {
				String and = ctx
						.getString(StringIds.conditional_formatting_and);
				target.append(' ');
				target.append(and);
				target.append(' ');
				rpn = rule.bOs();
				if (rpn != null) {
					String formula = org.apache.poi.hssf.a.f.b(book, rpn);
					target.append(formula);
				}
			}
				break;
			case 0:
			case 3:
			case 2:
			case 10:
				target.append('\'');
			}
		}
	}

	private void appendColorScaleRule(StringBuilder target, Context ctx,
			org.apache.poi.hssf.usermodel.d.k rule) {
		target.append(ctx
				.getString(StringIds.conditional_formatting_color_scales));
	}

	private void appendDataBarRule(StringBuilder target, Context ctx,
			org.apache.poi.hssf.usermodel.d.o rule) {
		target.append(ctx.getString(StringIds.conditional_formatting_data_bars));
	}

	/**
	 * The boolean from bOw() picks the bottom phrase when true and top otherwise, then the count
	 * from bOx() follows, with '%' when bOv() is true. For example, false, 10 and true give the
	 * top text followed by " 10%".
	 */
	private void appendTopBottomRule(StringBuilder target, Context ctx,
			org.apache.poi.hssf.usermodel.d.w rule) {
		target.append(rule.bOw() ? ctx
				.getString(StringIds.conditional_formatting_bottom) : ctx
				.getString(StringIds.conditional_formatting_top));
		target.append(' ');
		target.append(rule.bOx());
		if (rule.bOv()) {
			target.append('%');
		}
	}

	/**
	 * Uses the same four text-match phrases as appendCellValueRule but keys them by the rule's
	 * type codes 5, 8, 1 and 12, the codes appendRule routes here. The match text is always
	 * quoted, and a null text gives an empty pair of quotes.
	 */
	private void appendTextRule(StringBuilder target, Context ctx,
			org.apache.poi.hssf.usermodel.d.u rule) {
		String value = ctx.getString(StringIds.conditional_formatting_cell_value);
		String text = rule.getText();
		target.append(value);
		target.append(' ');
		// Stays empty for any other type code, leaving just the label and the quotes.
		String restriction = "";
		switch (rule.getType()) {
		case 5:
			restriction = ctx.getString(StringIds.conditional_formatting_contains);
			break;
		case 8:
			restriction = ctx.getString(StringIds.conditional_formatting_ends_with);
			break;
		case 1:
			restriction = ctx.getString(StringIds.conditional_formatting_begins_with);
			break;
		case 12:
			restriction = ctx.getString(StringIds.conditional_formatting_does_not_contain);
			break;
		}
		target.append(restriction);
		target.append(" '");
		if (text != null) {
			target.append(text);
		}
		target.append('\'');
	}

	private void appendBlankRule(StringBuilder target, Context ctx,
			org.apache.poi.hssf.usermodel.d.l rule) {
		target.append(ctx.getString(StringIds.conditional_formatting_blank));
	}

	private void appendNonBlankRule(StringBuilder target, Context ctx,
			org.apache.poi.hssf.usermodel.d.r rule) {
		target.append(ctx.getString(StringIds.conditional_formatting_no_blank));
	}

	private void appendErrorRule(StringBuilder target, Context ctx,
			org.apache.poi.hssf.usermodel.d.m rule) {
		target.append(ctx.getString(StringIds.conditional_formatting_error));
	}

	private void appendNoErrorRule(StringBuilder target, Context ctx,
			org.apache.poi.hssf.usermodel.d.s rule) {
		target.append(ctx.getString(StringIds.conditional_formatting_no_error));
	}

	private void appendDateRule(StringBuilder target, Context ctx,
			org.apache.poi.hssf.usermodel.d.v rule) {
		String msg = "";
		// A period code with no case leaves msg empty, so the entry gets no text.
		switch (rule.bOu()) {
		case 7:
			msg = ctx
					.getString(StringIds.conditional_formatting_dates_occurring_today);
			break;
		case 9:
			msg = ctx
					.getString(StringIds.conditional_formatting_dates_occurring_yesterday);
			break;
		case 8:
			msg = ctx
					.getString(StringIds.conditional_formatting_dates_occurring_tomorrow);
			break;
		case 0:
			msg = ctx
					.getString(StringIds.conditional_formatting_dates_occurring_in_the_last_7_days);
			break;
		case 6:
			msg = ctx
					.getString(StringIds.conditional_formatting_dates_occurring_this_week);
			break;
		case 2:
			msg = ctx
					.getString(StringIds.conditional_formatting_dates_occurring_last_week);
			break;
		case 4:
			msg = ctx
					.getString(StringIds.conditional_formatting_dates_occurring_next_week);
			break;
		case 5:
			msg = ctx
					.getString(StringIds.conditional_formatting_dates_occurring_this_month);
			break;
		case 1:
			msg = ctx
					.getString(StringIds.conditional_formatting_dates_occurring_last_month);
			break;
		case 3:
			msg = ctx
					.getString(StringIds.conditional_formatting_dates_occurring_next_month);
			break;
		}
		target.append(msg);
	}

	/**
	 * Joins an optional deviation count, an optional "equal to or" phrase and the above or below
	 * phrase. For example, bOp() 2, bOo() false and bOn() true give "2", the std-dev text, then
	 * the above-average text, separated by spaces. A count of 0 or less leaves out the first part.
	 */
	private void appendAverageRule(StringBuilder target, Context ctx,
			org.apache.poi.hssf.usermodel.d.h rule) {
		int std = rule.bOp();
		if (std > 0) {
			target.append(std);
			String stddev = ctx.getString(StringIds.conditional_formatting_std_dev);
			target.append(' ');
			target.append(stddev);
			target.append(' ');
		}
		if (rule.bOo()) {
			String equal = ctx
					.getString(StringIds.conditional_formatting_equal_to_or);
			target.append(equal);
			target.append(' ');
		}
		target.append(rule.bOn() ? ctx
				.getString(StringIds.conditional_formatting_above_average)
				: ctx.getString(StringIds.conditional_formatting_below_average));
	}

	/**
	 * Each case casts to the class its helper expects, so a type code that does not match the
	 * rule's runtime class throws ClassCastException, which the try around the title in getView
	 * catches. Codes 5, 1, 8 and 12 all share appendTextRule, and codes with no case append
	 * nothing.
	 */
	private void appendRule(StringBuilder target, Context ctx,
			org.apache.poi.hssf.usermodel.at book,
			org.apache.poi.hssf.usermodel.d.g rule) {
		switch (rule.getType()) {
		case 9:
			appendFormulaRule(target, ctx, book,
					(org.apache.poi.hssf.usermodel.d.q) rule);
			break;
		case 2:
			appendCellValueRule(target, ctx, book,
					(org.apache.poi.hssf.usermodel.d.j) rule);
			break;
		case 16:
			appendColorScaleRule(target, ctx,
					(org.apache.poi.hssf.usermodel.d.k) rule);
			break;
		case 6:
			appendDataBarRule(target, ctx,
					(org.apache.poi.hssf.usermodel.d.o) rule);
			break;
		case 14:
			appendTopBottomRule(target, ctx,
					(org.apache.poi.hssf.usermodel.d.w) rule);
			break;
		case 5:
		case 1:
		case 8:
		case 12:
			appendTextRule(target, ctx,
					(org.apache.poi.hssf.usermodel.d.u) rule);
			break;
		case 3:
			appendBlankRule(target, ctx,
					(org.apache.poi.hssf.usermodel.d.l) rule);
			break;
		case 10:
			appendNonBlankRule(target, ctx,
					(org.apache.poi.hssf.usermodel.d.r) rule);
			break;
		case 4:
			appendErrorRule(target, ctx,
					(org.apache.poi.hssf.usermodel.d.m) rule);
			break;
		case 11:
			appendNoErrorRule(target, ctx,
					(org.apache.poi.hssf.usermodel.d.s) rule);
			break;
		case 15:
			appendDateRule(target, ctx,
					(org.apache.poi.hssf.usermodel.d.v) rule);
			break;
		case 0:
			appendAverageRule(target, ctx,
					(org.apache.poi.hssf.usermodel.d.h) rule);
			break;
		}
	}

	/**
	 * Joins the zone's rules in index order, taking the count from bCt() and each rule from JY(i).
	 * The first rule goes in before the loop, so ", " plus a newline only ever falls between
	 * rules. A negative count returns an empty string.
	 */
	private String buildRulesText(org.apache.poi.hssf.usermodel.d.e zone) {
		int n = zone.bCt();
		if (n < 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		Context ctx = getContext();
		org.apache.poi.hssf.usermodel.at book = _sheet.Qb();
		appendRule(sb, ctx, book, zone.JY(0));
		for (int i = 1; i < n; i++) {
			org.apache.poi.hssf.usermodel.d.g rule = zone.JY(i);
			sb.append(", \n");
			appendRule(sb, ctx, book, rule);
		}
		String s = sb.toString();
		return s;
	}

	/**
	 * Same pattern for ranges: anx() gives the count and HY(i) each range, whose String from b.u
	 * is joined with a bare comma and no space. A negative count returns an empty string.
	 */
	private String buildRangesText(org.apache.poi.hssf.usermodel.d.e zone) {
		int n = zone.anx();
		if (n < 0) {
			return "";
		}
		String s = org.apache.poi.hssf.b.b.u(zone.HY(0));
		StringBuilder dst = new StringBuilder(s);
		for (int i = 1; i < n; i++) {
			s = org.apache.poi.hssf.b.b.u(zone.HY(i));
			dst.append(',');
			dst.append(s);
		}
		s = dst.toString();
		return s;
	}

	/**
	 * Only stores the sheet and listener; the views do not exist until onCreate runs.
	 */
	public ConditionalFormattingRulesDialog(Context context,
			org.apache.poi.hssf.usermodel.am sheet,
			OnRuleDeleteListener listener) {
		super(context);
		_sheet = sheet;
		ruleListener = listener;
	}

	/**
	 * Returns the list only after onCreate has installed the inflated layout, because findViewById
	 * searches the dialog's content.
	 */
	protected ListView getRulesListView() {
		int id = IdRes.conditional_formatting_rules_manager_list;
		View view = this.findViewById(id);
		return (ListView) view;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Context ctx = this.getContext();
		LayoutInflater inflater = LayoutInflater.from(ctx);
		int layout = LayoutIds.conditional_formatting_rules_manager_list;
		View root = inflater.inflate(layout, null);
		// setView and setTitle come before super.onCreate because AlertDialog builds its content
		// from them during that call.
		setView(root);
		int title = StringIds.conditional_formatting_rules_manager;
		setTitle(title);
		super.onCreate(savedInstanceState);
	}

	/**
	 * Makes a new adapter on every call, so each onStart reads the sheet's formatting again. If
	 * the sheet or the bSl() result is null, the list keeps whatever adapter it already had.
	 */
	private void populateRules() {
		if (_sheet != null) {
			org.apache.poi.hssf.usermodel.d conditionalFormatting = _sheet
					.bSl();
			if (conditionalFormatting != null) {
				Context ctx = getContext();
				RulesAdapter adapter = new RulesAdapter(ctx,
						conditionalFormatting);
				ListView list = getRulesListView();
				list.setAdapter(adapter);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Any Throwable from filling the list is caught and ignored, so the dialog still opens.
		try {
			populateRules();
		} catch (Throwable t) {
		}
	}

	/**
	 * The row count comes from the formatting object's bOi(), not from items stored in the
	 * ArrayAdapter, and each row is filled from zone JV(position).
	 */
	protected class RulesAdapter extends ArrayAdapter {

		protected org.apache.poi.hssf.usermodel.d _conditionalFormatting;

		@Override
		public Object getItem(int position) {
			String title = getItemLabel(position);
			return title;
		}

		public RulesAdapter(Context context,
				org.apache.poi.hssf.usermodel.d conditionalFormatting) {
			super(context, LayoutIds.conditional_formatting_rules_manager_item,
					IdRes.conditional_formatting_rules_manager_item_title);
			_conditionalFormatting = conditionalFormatting;
		}

		@Override
		public int getCount() {
			return _conditionalFormatting.bOi();
		}

		public String getItemLabel(int position) {
			return "";
		}

		/**
		 * Serves as both the row button's click handler and the confirmation callback, holding the
		 * position captured when the row was bound.
		 */
		protected class DeleteRuleListener implements View.OnClickListener,
				DeleteConfirmationDialog.DeleteListener {

			protected int _zoneIndex;

			public DeleteRuleListener(int zoneIndex) {
				_zoneIndex = zoneIndex;
			}

			@Override
			public void onClick(View v) {
				try {
					Context ctx = getContext();
					String attribute = ctx
							.getString(StringIds.conditional_formatting_rule);
					DeleteConfirmationDialog.DeleteListener listener = this;
					DeleteConfirmationDialog dlg = DeleteConfirmationDialog
							.create(ctx, listener, attribute,
									StringIds.confirm_delete_item,
									StringIds.delete);
					dlg.show();
				} catch (Throwable t) {
				}
			}

			public void onDismiss() {
			}

			/**
			 * Reads bOi() only after the outer listener has run. Below 1, the whole rules dialog
			 * is dismissed; otherwise notifyDataSetChanged makes the list ask getCount again and
			 * rebind its rows.
			 */
			public void delete() {
				if (ruleListener != null) {
					ruleListener.onRuleDelete(_zoneIndex);
				}
				int n = _conditionalFormatting.bOi();
				if (n < 1) {
					dismiss();
				} else {
					notifyDataSetChanged();
				}
			}
		};

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// super.getView inflates or reuses the row and sets the title from getItem's label;
			// the code below overwrites that title.
			View view = super.getView(position, convertView, parent);
			try {
				org.apache.poi.hssf.usermodel.d.e zone = _conditionalFormatting
						.JV(position);

				// Title failures are caught on their own, so the subtitle and delete button are
				// still set when the rules text throws.
				try {
					int titleId = IdRes.conditional_formatting_rules_manager_item_title;
					TextView titleText = (TextView) view
							.findViewById(titleId);

					String s = buildRulesText(zone);
					if (s != null) {
						// From the first newline to the end, the text is drawn italic at 60% of
						// the title's size. With a 20px title, that is (int) 12.0F, so 12px.
						int idx = s.indexOf('\n');
						if (idx >= 0) {
							float rc = titleText.getTextSize();
							float sc = rc * 0.6F;
							SpannableString ss = new SpannableString(s);
							TextAppearanceSpan span = new TextAppearanceSpan(
									"Ariel", Typeface.ITALIC, (int) sc, null,
									null);
							int flag = Spanned.SPAN_INCLUSIVE_EXCLUSIVE;
							ss.setSpan(span, idx, ss.length(), flag);
							titleText.setText(ss);
						} else {
							titleText.setText(s);
						}
					}
				} catch (Throwable t0) {
				}

				int subtitleId = IdRes.conditional_formatting_rules_manager_item_subtitle;
				TextView subtitleText = (TextView) view
						.findViewById(subtitleId);
				String ranges = buildRangesText(zone);
				subtitleText.setText(ranges);
				ColorStateList stateList = subtitleText.getTextColors();
				// Every state's color gets alpha 187 out of 255, dimming the range list against
				// the full-opacity title.
				ColorStateList newStateList = stateList.withAlpha(187);
				subtitleText.setTextColor(newStateList);

				int btnId = IdRes.conditional_formatting_rules_manager_item_delete;
				Button deleteBtn = (Button) view.findViewById(btnId);
				// A fresh listener is made at each bind, because a reused row must point at its
				// current position and not the one it first showed.
				View.OnClickListener listener = new DeleteRuleListener(position);
				deleteBtn.setOnClickListener(listener);
			} catch (Throwable t) {
			}
			return view;
		}
	}

	/**
	 * Receives the adapter position of the zone whose deletion the user confirmed.
	 */
	public interface OnRuleDeleteListener {
		public void onRuleDelete(int position);
	}
}
