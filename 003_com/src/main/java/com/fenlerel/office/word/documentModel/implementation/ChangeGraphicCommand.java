/*
 * Undoable change of a drawing's properties. The constructor asks the drawing to extract its
 * current values for the keys in newProps, which gives the old values to restore. Undo and redo
 * apply the old or the new map and then notify the document. clear drops the maps and the drawing
 * but keeps _doc.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.undoredo.UndoCommand;
import com.fenlerel.office.word.documentModel.graphics.DrawingLayout;
import com.fenlerel.office.word.documentModel.properties.Property;

import java.util.HashMap;

public class ChangeGraphicCommand extends UndoCommand {
	
	private static final long serialVersionUID = 2516032940722442788L;
	
	/**
	 * old graphic values
	 */
	protected HashMap<Integer, Property> _oldProps;
	/**
	 * new graphic values
	 */
	protected HashMap<Integer, Property> _newProps;
	
	int _textPos;
	
	DrawingLayout _gr;
	private TextDocument _doc;
	
	/**
	 * 
	 * @param doc the paragraph's document
	 * @param gr the modified drawing container
	 * @param text_pos paragraph's text position
	 * @param newProps new graphic properties
	 */
	public ChangeGraphicCommand(TextDocument doc, DrawingLayout gr, 
					int text_pos, HashMap<Integer,Property> newProps) {
		super();
		
		_oldProps = gr.extractProperties(newProps);		
		_newProps = newProps;
		
		_gr = gr;
		_doc = doc;
		_textPos = text_pos;
	}

	@Override
	public void clear() {	
		_oldProps = null;
		_newProps = null;	
		_gr = null;
	}

	@Override
	public void undo() {
		_gr.applyProperties(_oldProps);
		
		// The wrap type is read after applying, so the map just applied decides the range. With
		// wrap type 0 and _textPos above 0, the paragraph before is included; for example,
		// _textPos 12 notifies 11 and 12. Otherwise only _textPos is notified.
		if(_gr.getWrapType()==0 && _textPos>0)
			_doc.notifyParagraphsChanged(_textPos-1, 2);
		else
			_doc.notifyParagraphsChanged(_textPos, 1);
	}

	@Override
	public void redo() {
		_gr.applyProperties(_newProps);
			
		if(_gr.getWrapType()==0 && _textPos>0)
			_doc.notifyParagraphsChanged(_textPos-1, 2);
		else
			_doc.notifyParagraphsChanged(_textPos, 1);
	}

}
