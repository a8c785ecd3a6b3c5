package com.fenlerel.office.word.documentModel.implementation;

/**
 * Records the section marks removed with a range of text, to put them back on undo.
 */
public class DeleteSectionsUndoCommand extends DeleteCommand<PropertiesHolder>
{

    private static final long serialVersionUID = 1L;

    public DeleteSectionsUndoCommand(int start, int length)
    {
        super(start, length);
    }
}
