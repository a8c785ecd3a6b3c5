/*
 * Pairs a name with a path; compareByName orders entries by name and throws NullPointerException
 * if either name is null.
 */
package com.fenlerel.office.excel.xlsx;

class NamedEntry
{
	public String name;
	public String path;
	
	public NamedEntry()
	{
		super();
		
		name = null;
		path = null;
	}
	
	public int compareByName(NamedEntry r)
	{
		return name.compareTo(r.name);
	}
	
	public void setName(String value)
	{
		name = null;
		if (value!=null)
			name = value;
	}

	public void setPath(String value)
	{
		path = null;
		if (value!=null)
			path = value;
	}
};
