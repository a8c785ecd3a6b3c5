/*
 * Undo entry for a change to one table element's properties. clear() passes the document version
 * captured in the constructor to that element's holder, then runs the base cleanup. The holder
 * given to the constructor must not be null.
 */
package com.fenlerel.office.word.documentModel.implementation;

public class SetTableElementPropertiesCommand extends ChangeStyleCommand
{
	private static final long serialVersionUID = -3514199459664457266L;
	private int _documentVersion;
	private TablePropertiesHolder _holder;

	protected SetTableElementPropertiesCommand(TextDocument textDocument, int position, int length, TablePropertiesHolder holder)
    {
	    super(textDocument, position, length);
		_documentVersion = textDocument.getDocumentVersion();
		_holder = holder;
	}

	@Override
    public void clear()
    {
		_holder.clear(_documentVersion);
		super.clear();
    }
}
