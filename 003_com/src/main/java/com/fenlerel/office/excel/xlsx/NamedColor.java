/*
 * Pairs an int color value with an optional name that is set after construction.
 */
package com.fenlerel.office.excel.xlsx;

class NamedColor
{
	public String name;
	public int color;
	
	public NamedColor(int value)
	{
		color = value;
		name  = null;
	}
	
	public void setName(String value)
	{
		name = null;
		if (value!=null)
			name = value;
	}
};
