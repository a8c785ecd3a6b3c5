/*
 * Looks up a break-type index in a fixed table of string resource ids and loads that localized
 * label through the Android Context.
 */
package com.fenlerel.office.word;

import android.content.Context;

import com.fenlerel.office.AppResources;

public class BreakLabelProvider implements StringResolver
{
	private Context context;
	private static final int breakLabelIds[] = 
	{
		AppResources.StringIds.page_break_text,
		AppResources.StringIds.column_break_text,
		AppResources.StringIds.section_break_next_page_info,
		AppResources.StringIds.section_break_continuous_info,
		AppResources.StringIds.section_break_even_page_info,
		AppResources.StringIds.section_break_odd_page_info,
		AppResources.StringIds.section_break_format
	};

	public BreakLabelProvider(Context context)
	{
		this.context = context;
	}
	
	@Override
	public String getString(int break_type)
	{
		// break_type must be 0 to 6, the table's seven slots; any other value throws
		// ArrayIndexOutOfBoundsException.
		return context.getString(breakLabelIds[break_type]);
	}
}
