/*
 * The constructor builds the before and after property sets of one list; redo and undo then swap
 * them into the WordDocument and renotify the affected paragraphs. Property 800 on a list holds
 * another list's id (-1 if none), and in some cases the command edits that list instead. Property
 * 801 equal to 1 replaces the list as a whole; otherwise a single level is rebuilt from the level
 * container in property 804.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.undoredo.UndoCommand;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ListProperties;
import com.fenlerel.office.word.documentModel.properties.LvlDefinitionProperty;
import com.fenlerel.office.word.documentModel.properties.LvlProperties;
import com.fenlerel.office.word.documentModel.properties.ParagraphPropertiesResolver;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.StringProperty;

/**
 * Changes one level, or list of list
 *
 */
public class ChangeListPropsUndoCommand extends UndoCommand
{
	private static final long serialVersionUID = -4810327207415016114L;

	private ElementProperties _oldProps;
	private ElementProperties _newProps;
	private int _changedLevel;
	private TextDocument _doc;
	private int _listId;

	/**
	 * Reads the document's current list properties, so it must be built before that list changes.
	 */
	public ChangeListPropsUndoCommand(TextDocument doc, int listId, int listLevel, ElementProperties props)
	{
		_doc = doc;
		WordDocument wDoc = doc.getOwner();
		_listId = listId;
		_oldProps = wDoc.getListProperties(listId);
		int origListId = _oldProps.getIntProperty(800,-1);
		boolean listIndexChanged = (props.getIntProperty(801, 0) == 1);
		if( listIndexChanged)
		{
			// Whole-list case with a linked list: if this list sets any level, the new set is a
			// copy of props with 800 pointing to the link and the command stays on this list;
			// otherwise the linked list is edited instead.
			if(origListId != -1) 
			{
				boolean hasOverides = false;
				for(int i = 0, len = ListProperties.levelIds.length; i < len;++i)
				{
					if(_oldProps.getPropertyIfSet(ListProperties.levelIds[i]) != null)
					{
						hasOverides = true;
						break;
					}
				}
				if(hasOverides)
				{
					ListProperties newLvlProps = new ListProperties();
					props.copyTo(newLvlProps);
					newLvlProps.putProperty(800, IntProperty.create(origListId));
					props = newLvlProps;
				}
				else
				{
					_listId = origListId;
					_oldProps = wDoc.getListProperties(origListId);
				}
			}
			// -1 makes refreshParagraphs notify paragraphs at every level of the list.
			_changedLevel = -1;
			_newProps = props;
		}
		else
		{
			_changedLevel = listLevel;
			Property oldLevelProp = _oldProps.getPropertyIfSet(ListProperties.levelIds[listLevel]);
			// When this list has no entry for the level but links to another list, the level is
			// edited on the linked list.
			if(origListId != -1 && oldLevelProp == null)
			{
				_listId = origListId;
				_oldProps = wDoc.getListProperties(origListId);
				oldLevelProp = _oldProps.getPropertyIfSet(ListProperties.levelIds[listLevel]);
			}
			
			// The new set starts as copies of all old list properties and of the old level's
			// properties, so other levels and untouched fields carry over.
			ListProperties newProps = new ListProperties();
			_oldProps.copyTo(newProps);
			LvlProperties newLevelProps = new LvlProperties();
			if(oldLevelProp != null)
			{
				((ContainerProperty)oldLevelProp).getProperties().copyTo(newLevelProps);
			}
			Property newLevel = props.getPropertyIfSet(804);
			// Without 804 the level is stored again unchanged; with it, each of 902, 908, 906, 907
			// and 910 is taken from the new level when set and removed when not.
			if(newLevel != null)
			{
				ElementProperties newLevelDefProps = ((ContainerProperty)newLevel).getProperties();
				Property newStart = newLevelDefProps.getPropertyIfSet(902);
				if( newStart != null)
				{
					newLevelProps.putProperty(902, newStart);
				}
				else
					newLevelProps.removeProperty(902);
				
				Property newJc = newLevelDefProps.getPropertyIfSet(908);
				if( newJc != null)
				{
					newLevelProps.putProperty(908, newJc);
				}
				else
					newLevelProps.removeProperty(908);

				Property newRestart = newLevelDefProps.getPropertyIfSet(906);
				if( newRestart != null)
				{
					newLevelProps.putProperty(906, newRestart);
				}
				else
					newLevelProps.removeProperty(906);
				
				Property newLvlText = newLevelDefProps.getPropertyIfSet(907);
				if( newLvlText != null)
				{
					// The incoming level text refers to its level as "%1", which is rewritten to
					// this level: level 2 turns "%1." into "%3.".
					String lvlNum = "%" + (listLevel + 1);
					String text = ((StringProperty)newLvlText).getValue();
					text = text.replace("%1", lvlNum);
					newLvlText = new StringProperty(text);
					newLevelProps.putProperty(907, newLvlText);
				}
				else
					newLevelProps.removeProperty(907);
				
				Property newLvlRestartAfter = newLevelDefProps.getPropertyIfSet(910);
				if( newLvlRestartAfter != null)
				{
					newLevelProps.putProperty(910, newLvlRestartAfter);
				}
				else
					newLevelProps.removeProperty(910);
				
			}
			newProps.putProperty( ListProperties.levelIds[listLevel], new LvlDefinitionProperty(newLevelProps));
			_newProps = newProps;
		}
	}
	
	@Override
	public void clear() {
		_doc = null;
		_oldProps = null;
		_newProps = null;
	}

	@Override
	public void redo() {
		_doc.getOwner().setListProperties(_listId, _newProps);
		refreshParagraphs();
	}

	@Override
	public void undo() {
		_doc.getOwner().setListProperties(_listId, _oldProps);
		refreshParagraphs();
	}
	
	/**
	 * Walks the text one paragraph run at a time (next start = run start at i plus 1) and loads
	 * each paragraph, notifying those whose list id or list index equals the command's list id,
	 * limited to the changed level unless it is -1.
	 */
	private void refreshParagraphs()
	{
		WordDocument wDoc = _doc.getOwner();
		int textLength = _doc.getTextLength();
		ParagraphPropertiesResolver ppr = new ParagraphPropertiesResolver();
		for(int i = 0; i < textLength;)
		{
			int nextPos = _doc._paragraphsTree.getRunStart(i) + 1;
			ppr.loadParagraph(wDoc, _doc, i);
			if( ppr.getListId() == _listId || ppr.getListIndex() == _listId)
			{
				if(_changedLevel == -1 || _changedLevel == ppr.getListLevel()) 
					_doc.notifyParagraphsChanged( i, nextPos - i);
			}
			i = nextPos;
		}
	}
}
