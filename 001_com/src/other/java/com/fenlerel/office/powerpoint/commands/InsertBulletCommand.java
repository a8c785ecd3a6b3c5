package com.fenlerel.office.powerpoint.commands;

public class InsertBulletCommand extends FormatShapeBaseCommand {
    @Override
    public void applyFormat() {
        setBullet(true);
    }

    @Override
    public void revertFormat() {
        setBullet(false);
    }

    @Override
    public int getCommandId() {
        return 3;
    }
}
