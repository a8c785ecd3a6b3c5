package com.fenlerel.office.word.documentModel;

import java.io.Serializable;

/**
 * The layout that shows a text: undo and redo hand it back the view state (selection, scroll)
 * saved with an edit.
 */
public interface TextLayout
{
	void setViewState(Serializable viewState);

	default void restoreViewState(Serializable viewState)
	{
		setViewState(viewState);
	}
}
