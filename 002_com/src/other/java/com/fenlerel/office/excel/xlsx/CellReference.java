/*
 * Parses an A1-style cell reference such as $B$12:C3, stopping at the first range separator.
 * Uppercase letters build a 1-based base-26 column (AA is 27) and digits the row; for $B$12:C3
 * this gives left 2, top 12 and endIndex 5, the position of the colon. Any other character ends
 * parsing with valid false.
 */
package com.fenlerel.office.excel.xlsx;

public class CellReference {
	protected void init() {
		valid = false;

		final int length = text.length();

		int left = 0;
		int top = 0;

		boolean colChecked = false;
		boolean rowChecked = false;
		boolean invalid = false;

		int i = 0;

		while (i < length) {
			final int c = text.charAt(i);

			if (!rowChecked) {
				if (c >= 'A' && c <= 'Z') {
					++i;
					left = left * 26 + (c + 1 - 'A');
					colChecked = true;
				} else if (c >= '0' && c <= '9')
					rowChecked = true;
				else if (c == '$') {
					if (i != 0) // e.g. A$1
						rowChecked = true;
					++i;
				} else {
					// only a range separator after the column may end the reference
					invalid = !(colChecked && c == ':');
					break;
				}
			} else if (c >= '0' && c <= '9') {
				top = top * 10 + (c - '0');
				++i;
			} else {
				invalid = c != ':';
				break;
			}
		}

		if (!invalid) {
			this.left = left;
			this.top = top;
			this.endIndex = i;

			valid = true;
		}
	}

	public CellReference(String text) {
		this.text = text;
		valid = false;

		init();
	}

	public String text;
	public boolean valid;

	public int left = 0;
	public int top = 0;
	public int endIndex = 0;
}
