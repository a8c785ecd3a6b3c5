/*
 * Date value held as a Calendar. Equality uses Calendar.compareTo, which compares time in
 * milliseconds, so two calendars at the same instant in different time zones count as equal.
 */
package com.fenlerel.office.word.documentModel.properties;

import java.util.Calendar;

public class DateProperty extends Property
{
	private static final long serialVersionUID = 5138449895698223446L;
	
	protected Calendar _calendar;
	
	public DateProperty(Calendar calendar)
	{
		assert calendar != null;
		// Keeps the given Calendar itself, so later changes to it change this property too.
		_calendar = calendar;
	}
	
	@Override
	public boolean isEqualTo(Property prop)
	{
		if (!(prop instanceof DateProperty))
			return false;
		
		return _calendar.compareTo(((DateProperty)prop)._calendar) == 0;
	}

	public Calendar getCalendar() {
		return _calendar;
	}
	
	@Override
	public String toString() {
		return _calendar.getTime().toString();
	}

}
