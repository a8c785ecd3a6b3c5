/*
 * Applies changeIndent(false) as its effect and reverts with the opposite flag,
 * changeIndent(true).
 */
package com.fenlerel.office.powerpoint.commands;

public class DecreaseIndentCommand extends FormatShapeBaseCommand
{
	@Override
	public void applyEffect()
	{
		changeIndent(false);
	}

	@Override
	public void revertEffect()
	{
		changeIndent(true);
	}
	
	@Override
	public int getType()
	{
		return 5;
	}
}
