/*
 * Copies a style and its chain of base styles from the document's source styles into its active
 * styles; the undo methods do nothing.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.undoredo.UndoCommand;
import com.fenlerel.office.word.documentModel.styles.Style;
import com.fenlerel.office.word.documentModel.styles.Styles;

public class AddStyleCommand extends UndoCommand
{
	/**
	 * Uniquely identifies a particular version of a Serializable class.
	 */
	private static final long serialVersionUID = -1996269427455360651L;

	@Override
	public void clear() {
	}

	@Override
	public void redo() {
	}

	@Override
	public void undo() {
	}
	
	public void applyStyleChain(WordDocument doc, int styleID)
	{
		Styles sourceStyles = doc.getSourceStyles();
		Styles styles = doc.getStyles();
		Style style = sourceStyles.getStyle(styleID);
		styles.addStyle(style);
		Style baseStyle = sourceStyles.getStyle(style.getBaseID());
		// Each base is reused if a style of that name already exists (id not -1) and added
		// otherwise, and the child's base id is set to it. A base's own base id is still read from
		// the source before the next pass rewrites it, and the loop stops when the source has no
		// style for that id.
		while(baseStyle != null)
		{
			int styleID2 = styles.getStyleIdByName(baseStyle.getName());
			if(styleID2 == -1)
			{
				style.setBaseID(styles.addStyle(baseStyle));
			}
			else
			{
				style.setBaseID(styleID2);
			}
			style = baseStyle;
			baseStyle = sourceStyles.getStyle(style.getBaseID());
		}
	}
}
