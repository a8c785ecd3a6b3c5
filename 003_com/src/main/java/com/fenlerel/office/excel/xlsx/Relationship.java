/*
 * Holds a relationship id and a target resolved by PathResolver against a working directory;
 * compareById needs a non-null id on both sides.
 */
package com.fenlerel.office.excel.xlsx;

class Relationship
{
	public String id;
	public String resolvedTarget;
	
	public Relationship()
	{
		super();
		
		id             = null;
		resolvedTarget = null;
	}
	
	public void resolveTarget(String relPath,String workingPath)
	{
		resolvedTarget = PathResolver.resolve(relPath, workingPath);
	}
	
	public int compareById(Relationship r)
	{
		return id.compareTo(r.id);
	}
	
	public void setId(String value)
	{
		id = null;
		if (value!=null)
			id = value;
	}
};
