/*
 * Lowers the indent level of the selected runs, down to 0; undo raises them again through
 * changeIndent(true).
 */
package com.fenlerel.office.powerpoint.commands;

public class DecreaseIndentCommand extends FormatShapeBaseCommand {
    @Override
    public void applyFormat() {
        changeIndent(false);
    }

    @Override
    public void revertFormat() {
        changeIndent(true);
    }

    @Override
    public int getCommandId() {
        return 5;
    }
}
