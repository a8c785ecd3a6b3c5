package com.fenlerel.office.excel.xlsx;

class PathResolver
{
	/**
	 * workingPath is treated as a directory ending in '/', and each leading "../" climbs one
	 * level. For "xl/worksheets/", "../media/a.png" becomes "xl/media/a.png". If the climb passes
	 * the start of workingPath, path is returned bare.
	 */
	public static String resolve(String path,String workingPath)
	{
		String retVal = null;
		
		if (path==null)
			return null;
		
		// a target starting with '/' is already a package path
		if (path.startsWith("/"))
			return path.substring(1);
		
		if (workingPath==null)
			retVal = path;
		else
		{
			int end = workingPath.length()-1;
			String prefix = "../";
			while (path.startsWith(prefix))
			{
				end--;
				while (end>=0)
				{
					if (workingPath.charAt(end)!='/')
						end--;
					else
						break;
				}
				
				path = path.substring(prefix.length());
			}
			
			if (end>=0)
			{
				retVal = workingPath.substring(0, end+1).concat(path);
			}
			else
			{
				retVal = path;
			}
		}		
		
		return retVal;
	}
};
