/*
 * Undo, redo and clear do nothing; the working part is linkStyleChain. It takes a style from the
 * document's synchronized styles, adds it to the current styles, and follows its chain of base
 * styles so each link points at an index in the current styles.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.undoredo.UndoCommand;
import com.fenlerel.office.word.documentModel.styles.Style;
import com.fenlerel.office.word.documentModel.styles.Styles;

public class AddStyleCommand extends UndoCommand
{
    private static final long serialVersionUID = -1996269427455360651L;

    @Override
    public void undo()
    {
    }

    @Override
    public void redo()
    {
    }

    @Override
    public void clear()
    {
    }

    public void linkStyleChain(DocumentModelImpl doc, int linkedStyle)
    {
        Styles oldStyles = doc.getSynchronizedStyles();
        Styles sourceStyles = oldStyles;
        Styles newStyles = doc.getStyles();

        Style currentStyle = sourceStyles.getStyle(linkedStyle);
        newStyles.addStyle(currentStyle);

        Style newStyle = sourceStyles.getStyle(currentStyle.getBaseId());
        // The walk ends when getStyle returns null for a base id. A base is added only if no style
        // of that name exists; either way, the previous style's base id is rewritten to the index
        // found or assigned.
        for (; newStyle != null; newStyle = sourceStyles.getStyle(newStyle.getBaseId()))
        {
            String name = newStyle.getName();
            int ID = newStyles.indexOfStyle(name);
            if (ID == -1)
            {
                ID = newStyles.addStyle(newStyle);

                currentStyle.setBaseId(ID);
            }
            else
                currentStyle.setBaseId(ID);

            // The walk continues from the source base even when that base already existed by name.
            currentStyle = newStyle;
        }
    }


}
