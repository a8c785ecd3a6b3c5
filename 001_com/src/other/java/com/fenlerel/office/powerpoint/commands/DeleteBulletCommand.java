/*
 * Clears the bullet flag on the selected runs through setBullet(false); undo sets the flag again
 * with true.
 */
package com.fenlerel.office.powerpoint.commands;

public class DeleteBulletCommand extends FormatShapeBaseCommand {
    @Override
    public void applyFormat() {
        setBullet(false);
    }

    @Override
    public void revertFormat() {
        setBullet(true);
    }

    @Override
    public int getCommandId() {
        return 4;
    }
}
