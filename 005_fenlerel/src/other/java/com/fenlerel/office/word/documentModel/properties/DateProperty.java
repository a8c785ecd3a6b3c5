/*
 * Date property wrapping a Calendar, which is kept rather than copied.
 */
package com.fenlerel.office.word.documentModel.properties;

import java.util.Calendar;

public class DateProperty
	extends Property
{
	private static final long serialVersionUID = 5138449895698223446L;

	protected Calendar _calendar;
	
	public DateProperty(Calendar calendar)
	{
		assert calendar != null;
		
		this._calendar = calendar;
	}
	
	public Calendar getCalendar()
	{
		return _calendar;
	}

	@Override
	public boolean isEqualTo(Property property)
	{
		// Calendar.compareTo compares instants, so the same moment in two time zones counts as
		// equal.
		return property instanceof DateProperty && _calendar.compareTo(((DateProperty) property)._calendar) == 0;
	}
	
	@Override
	public String toString()
	{
		// Printed through Date.toString, in the default time zone.
		return _calendar.getTime().toString();
	}
}
