/*
 * Appends one InputFilter after a TextView's existing filters, keeping them rather than replacing
 * them as setFilters alone would.
 */
package com.fenlerel.widgets;

import android.text.InputFilter;
import android.widget.TextView;

public final class TextFilters {

	public static void addFilter(TextView view, InputFilter filter) {
		InputFilter[] filters = view.getFilters();
		
		if (filters == null) {
			filters = new InputFilter[] {
					filter
			};
		} else {
			InputFilter[] filters2 = new InputFilter[filters.length + 1];
			System.arraycopy(filters, 0, filters2, 0, filters.length);
			filters2[filters.length] = filter;
			filters = filters2;
		}
		view.setFilters(filters);
	}
	
}
