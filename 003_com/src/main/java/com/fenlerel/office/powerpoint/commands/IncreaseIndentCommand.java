/*
 * redo calls changeIndent(true) on the selected runs, and undo calls changeIndent(false).
 */
package com.fenlerel.office.powerpoint.commands;

public class IncreaseIndentCommand extends FormatShapeBaseCommand
{
	@Override
    public void applyEffect()
	{
		changeIndent(true);
	}

	@Override
    public void revertEffect()
	{
		changeIndent(false);
	}


	@Override
    public int getType()
	{
		return 6;
	}
}
