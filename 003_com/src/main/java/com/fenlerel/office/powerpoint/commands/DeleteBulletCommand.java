/*
 * Applies applyBullets(false) as its effect and reverts with the opposite flag,
 * applyBullets(true).
 */
package com.fenlerel.office.powerpoint.commands;

public class DeleteBulletCommand extends FormatShapeBaseCommand
{
	@Override
	public void applyEffect()
	{
		applyBullets(false);
	}

	@Override
	public void revertEffect()
	{
		applyBullets(true);
	}

	@Override
	public int getType()
	{
		return 4;
	}
}
