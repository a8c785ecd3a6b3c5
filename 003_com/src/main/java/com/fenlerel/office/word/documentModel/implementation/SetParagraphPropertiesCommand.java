/*
 * A style change that records the document version when it is created. When cleared, it cuts every
 * registered paragraph holder back to that version and then clears the base command.
 */
package com.fenlerel.office.word.documentModel.implementation;

import java.util.ArrayList;

public class SetParagraphPropertiesCommand extends ChangeStyleCommand
{
	private static final long serialVersionUID = -4448951522230195812L;
	private ArrayList<PropertiesHolder> _clearHolders;
	private int _documentVersion;
	
	protected SetParagraphPropertiesCommand(TextDocument doc, int startPos, int endPos)
	{
		super(doc, startPos, endPos);
		_clearHolders=new ArrayList<PropertiesHolder>();
		_documentVersion=doc.getDocumentVersion();
	}
	void addClearHolder(PropertiesHolder propsHolder)
	{
		_clearHolders.add(propsHolder);
	}
	public void clear()
	{
		int documentVersion=_documentVersion;
		for(PropertiesHolder propsHolder : _clearHolders)
		{
			// Drops each holder's entries from the recorded version on, using
			// PropertiesHolder.clear.
			propsHolder.clear(documentVersion);
		}
		_clearHolders.clear();
		super.clear();
	}

}
