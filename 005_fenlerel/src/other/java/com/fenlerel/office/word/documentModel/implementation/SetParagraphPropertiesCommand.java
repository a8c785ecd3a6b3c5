/*
 * Undo entry for a paragraph-property change that records the properties holders which received a
 * version during the change. clear() truncates each of them at the document version captured in
 * the constructor, empties the record and then runs the base cleanup. The holders are cut back
 * before the base class releases its state.
 */
package com.fenlerel.office.word.documentModel.implementation;

import java.util.ArrayList;
import java.util.Iterator;

public class SetParagraphPropertiesCommand extends ChangeStyleCommand
{
	private static final long serialVersionUID = -4448951522230195812L;
	private ArrayList<PropertiesHolder> _clearHolders = new ArrayList<PropertiesHolder>();
	private int _documentVersion;

	protected SetParagraphPropertiesCommand(TextDocument textDocument, int position, int length)
    {
	    super(textDocument, position, length);
		// Captured before the change adds any layer, so truncating at this version removes exactly
		// the layers this command introduced.
		_documentVersion = textDocument.getDocumentVersion();
	}

	@Override
    public void clear()
    {
		int docVersion = _documentVersion;
		// clear saved properties
		Iterator<PropertiesHolder> ph = _clearHolders.iterator();

		while (ph.hasNext())
			ph.next().clear(docVersion);
		_clearHolders.clear();

		super.clear();
    }

	void addClearHolder(PropertiesHolder propertiesHolder)
    {
		_clearHolders.add(propertiesHolder);
    }
}
