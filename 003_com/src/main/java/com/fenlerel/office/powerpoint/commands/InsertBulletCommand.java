/*
 * redo calls applyBullets(true) on the selected runs, and undo calls applyBullets(false).
 */
package com.fenlerel.office.powerpoint.commands;

public class InsertBulletCommand extends FormatShapeBaseCommand
{
	@Override
    public void applyEffect()
	{
		applyBullets(true);
	}

	@Override
    public void revertEffect()
	{
		applyBullets(false);
	}

	@Override
    public int getType()
	{
		return 3;
	}
}
