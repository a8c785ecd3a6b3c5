/*
 * Changes a graphic element's properties, swaps the old ones back on undo, and each time asks the
 * document to refresh the paragraphs at the element's text position.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.undoredo.UndoCommand;
import com.fenlerel.office.word.documentModel.graphics.GraphicElement;
import com.fenlerel.office.word.documentModel.properties.Property;

import java.util.HashMap;

public class ChangeGraphicCommand extends UndoCommand {
	private static final long serialVersionUID = 2516032940722442788L;
	
	protected HashMap<Integer, Property> _oldProps;
	protected HashMap<Integer, Property> _newProps;
	GraphicElement _gr;
	private TextDocument _doc;
	int _textPos;

	public ChangeGraphicCommand(TextDocument doc, GraphicElement gr, int textPos, HashMap<Integer, Property> props)
	{
		// mergeProperties runs before anything is applied, so its result is the state that undo
		// restores.
		_oldProps = gr.mergeProperties(props);
		_newProps = props;
		_gr = gr;
		_doc = doc;
		_textPos = textPos;
	}
	
	@Override
	public void clear() 
	{
		_oldProps = null;
		_newProps = null;
		_gr = null;
	}

	@Override
	public void redo() 
	{
		_gr.applyProperties(_newProps);
		// Wrap type is read after applying: with type 0 and position 5 positions 4 and 5 are
		// refreshed, while position 0 refreshes only that one entry.
		if( _gr.getWrapType() == 0 && (_textPos > 0) )
			_doc.notifyParagraphsChanged( _textPos - 1, 2);
		else
			_doc.notifyParagraphsChanged( _textPos, 1 );
	}

	@Override
	public void undo() 
	{
		_gr.applyProperties(_oldProps);
		if( _gr.getWrapType() == 0 && (_textPos > 0))
			_doc.notifyParagraphsChanged( _textPos - 1, 2);
		else
			_doc.notifyParagraphsChanged( _textPos, 1 );
	}
	
}
