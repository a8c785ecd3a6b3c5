package com.fenlerel.office.powerpoint.commands;

/**
 * Raises the indent level of the selected runs, up to 4; undo gives each run its level back.
 */
public class IncreaseIndentCommand extends FormatShapeBaseCommand {
    @Override
    public void applyFormat() {
        changeIndent(true);
    }

    @Override
    public void revertFormat() {
        changeIndent(false);
    }

    @Override
    public int getCommandId() {
        return 6;
    }
}
