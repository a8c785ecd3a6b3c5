/*
 * Undo entry for a section-property change that records every properties holder that gained a
 * version during the change. clear() cuts each recorded holder back at the document version taken
 * in the constructor, empties the record and then runs the base cleanup.
 */
package com.fenlerel.office.word.documentModel.implementation;

import java.util.ArrayList;
import java.util.Iterator;

public class SetSectionPropertiesCommand extends ChangeStyleCommand
{
	private static final long serialVersionUID = 1668867088131732242L;
	private ArrayList<PropertiesHolder> _clearHolders = new ArrayList<PropertiesHolder>();
	private int _documentVersion;

	protected SetSectionPropertiesCommand(TextDocument textDocument, int position, int length)
    {
	    super(textDocument, position, length);
		// Holders added through addClearHolder are truncated at this version. It is read before
		// any of them gets a new layer, so the layers added by this change are the ones dropped.
		_documentVersion = textDocument.getDocumentVersion();
	}

	@Override
    public void clear()
    {
		// clear saved properties
		Iterator<PropertiesHolder> ph = _clearHolders.iterator();

		while (ph.hasNext())
			ph.next().clear(_documentVersion);
		_clearHolders.clear();

		super.clear();
    }

	void addClearHolder(PropertiesHolder propertiesHolder)
    {
		_clearHolders.add(propertiesHolder);
    }
}
