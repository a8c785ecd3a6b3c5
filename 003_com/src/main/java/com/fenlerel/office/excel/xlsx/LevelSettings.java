/*
 * Holds a mode, an enabled flag and min/max levels that both start at 9.
 */
package com.fenlerel.office.excel.xlsx;

class LevelSettings
{
	public short mode;
	public short minLevel;
	public short maxLevel;
	public boolean enabled;
	
	public LevelSettings()
	{
		super();
		
		mode     = 0;
		minLevel = 9;
		maxLevel = 9;
		enabled  = false;
	}
};
