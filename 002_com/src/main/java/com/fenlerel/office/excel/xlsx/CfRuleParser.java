/*
 * Static helpers that turn spreadsheet-XML attribute strings for conditional formatting into
 * integer codes. parseRuleType, parseOperator and parseTimePeriod each map a fixed set of names to
 * numbers and return -1 for any other name. addSplitTokens breaks a separator- or
 * whitespace-delimited cell-reference list into pieces and hands each piece to the given objects.
 * parseCfvoValue reduces a value-object type and value to one int. The methods share no state and
 * can be called in any order.
 */
package com.fenlerel.office.excel.xlsx;

import org.apache.poi.hssf.usermodel.at;

public final class CfRuleParser {

	/**
	 * Parses rule type string and returns correspondent REC type id;
	 * If string can't be parsed returns -1; 
	 */
	public static final int parseRuleType(String token) {
		// Matching is exact and case-sensitive, and a null token throws NullPointerException.
		return token.compareTo("expression") == 0 ? 9 : token.compareTo("cellIs") == 0 ? 2 : token.compareTo("colorScale") == 0 ? 16 : token.compareTo("dataBar") == 0 ? 6 : token.compareTo("top10") == 0 ? 14
				: token.compareTo("uniqueValues") == 0 ? 13 : token.compareTo("duplicateValues") == 0 ? 7 : token.compareTo("containsText") == 0 ? 5 : token.compareTo("notContainsText") == 0 ? 12 : token.compareTo("beginsWith") == 0 ? 1 : token.compareTo("endsWith") == 0 ? 8 : token.compareTo("containsBlanks") == 0 ? 3 : token.compareTo("notContainsBlanks") == 0 ? 10
						: token.compareTo("containsErrors") == 0 ? 4 : token.compareTo("notContainsErrors") == 0 ? 11 : token.compareTo("timePeriod") == 0 ? 15 : token.compareTo("aboveAverage") == 0 ? 0 : -1;
	}

	public static final int parseOperator(String token) {
		// Each name is tested for full equality, so "lessThan" never shadows "lessThanOrEqual".
		// Unknown names give -1.
		return token.compareTo("lessThan") == 0 ? 7 : token.compareTo("lessThanOrEqual") == 0 ? 8 : token.compareTo("equal") == 0 ? 4 : token.compareTo("notEqual") == 0 ? 11 : token.compareTo("greaterThan") == 0 ? 5 : token.compareTo("greaterThanOrEqual") == 0 ? 6
				: token.compareTo("between") == 0 ? 1 : token.compareTo("notBetween") == 0 ? 9 : token.compareTo("containsText") == 0 ? 2 : token.compareTo("notContains") == 0 ? 10 : token.compareTo("beginsWith") == 0 ? 0 : token.compareTo("endsWith") == 0 ? 3 : -1;
	}

	public static final int parseTimePeriod(String token) {
		// Only the ten listed period names are recognised; anything else gives -1.
		return token.compareTo("today") == 0 ? 7 : token.compareTo("yesterday") == 0 ? 9 : token.compareTo("tomorrow") == 0 ? 8 : token.compareTo("last7Days") == 0 ? 0 : token.compareTo("thisMonth") == 0 ? 5 : token.compareTo("lastMonth") == 0 ? 1 : token.compareTo("nextMonth") == 0 ? 3
				: token.compareTo("thisWeek") == 0 ? 6 : token.compareTo("lastWeek") == 0 ? 2 : token.compareTo("nextWeek") == 0 ? 4 : -1;
	}

	public static final void addSplitTokens(org.apache.poi.hssf.usermodel.d cfr, at biffBook, String cellrefs, char separator) {
		// prev marks where the current reference starts. A null argument or an empty list makes
		// the call a no-op.
		int prev = 0, len = 0;
		if (cfr == null || biffBook == null || cellrefs == null || cellrefs.length() < 1) {
			return;
		}
		len = cellrefs.length();
		for (int counter = 0; counter < len; counter++) {
			char t = cellrefs.charAt(counter);
			// While prev has not fallen behind counter, no reference characters have been seen
			// yet, so a separator or whitespace only moves the start past itself. This skips runs
			// of delimiters: "A1,,B2" with ',' yields "A1" and "B2" and no empty piece.
			if (prev >= counter) {
				if (t == separator || Character.isWhitespace(t)) {
					prev = counter + 1;
				}
			} else if (t == separator || Character.isWhitespace(t)) {
				String defStr = cellrefs.substring(prev, counter);
				prev = counter + 1;
				cfr.e(org.apache.poi.hssf.b.b.b(defStr, biffBook));
			}
		}
		// The last piece has no trailing delimiter, so it is emitted here. In the example above
		// that is "C3". When no delimiter was ever met, prev is 0 and the whole string is passed.
		if (prev < len) {
			String defStr = (prev > 0) ? cellrefs.substring(prev) : cellrefs;
			cfr.e(org.apache.poi.hssf.b.b.b(defStr, biffBook));
		}
	}

	public static final int parseCfvoValue(String type, String value) {
		// The result stays -1 for unknown types, for a null value with percent or percentile, and
		// when anything throws. That covers a non-numeric value such as "abc" and a null type.
		int result = -1;
		try {
			if (type.compareTo("min") == 0) {
				result = 0;
			} else if (type.compareTo("max") == 0) {
				result = 100;
			} else if (type.compareTo("percent") == 0 && value != null) {
				// "percent" with "50" returns 50. No range check is applied, so "250" returns 250.
				result = Integer.parseInt(value);
			} else if (type.compareTo("percentile") == 0 && value != null) {
				result = Integer.parseInt(value);
			}
		} catch (Throwable t) {

		}
		return result;
	}

};
