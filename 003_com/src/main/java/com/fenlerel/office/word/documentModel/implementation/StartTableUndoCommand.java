/*
 * Records that a table element begins at a position in the document's tables tree. Redo raises the
 * begin level of the holder that starts there, or inserts a new holder. Undo lowers the level and
 * removes the holder once nothing begins there and it carries no properties.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.undoredo.UndoCommand;
import com.fenlerel.office.word.documentModel.properties.elementsTree.IElementsTree;

public class StartTableUndoCommand extends UndoCommand 
{

	private static final long serialVersionUID = -5778202295360352858L;
	
	TextDocument _textDoc;

	int _position;
	
	public StartTableUndoCommand(TextDocument textDoc, int position)
	{
		_textDoc=textDoc;
		_position=position;
	}
	
	public void clear()
	{
		_textDoc=null;
	}

	public void undo() 
	{
		IElementsTree<TablePropertiesHolder> tablesTree = _textDoc.getTablesTree();
		// The assertion states that undo runs only after a redo has put a holder at this exact
		// position.
		if(_position!=tablesTree.startOf(_position))
		{
			assert false;
		}
		else
		{
			TablePropertiesHolder oldHolder = tablesTree.get(_position);
			oldHolder._beginElementLevel--;
			if(oldHolder._beginElementLevel <= 0) 
			{
				if((oldHolder._cellPropertiesHolder==null)
						&&(oldHolder._rowPropertiesHolder==null)
						&&(oldHolder._tablePropertiesHolder==null))
				{
					tablesTree.clearRange(_position,_position+1);
				}
			}
		}
	}	

	public void redo() 
	{
		IElementsTree<TablePropertiesHolder> tablesTree = _textDoc.getTablesTree();
		TablePropertiesHolder holder;
		if(_position==tablesTree.startOf(_position))
		{
			holder = tablesTree.get(_position);
			holder._beginElementLevel++;
		}
		else
		{		
			//create new holder
			holder = new TablePropertiesHolder();
			// A new holder sits one level deeper than the table level already at this position.
			holder._beginElementLevel = _textDoc.getTableLevel(_position)+1;

			tablesTree.insert(holder,_position);
		}
	}
}
