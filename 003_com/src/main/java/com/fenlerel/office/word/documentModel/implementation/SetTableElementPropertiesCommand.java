/*
 * Works like the paragraph command but for one table holder. clear cuts its cell, row and table
 * property histories back to the version recorded at construction.
 */
package com.fenlerel.office.word.documentModel.implementation;

public class SetTableElementPropertiesCommand extends ChangeStyleCommand {

	private static final long serialVersionUID = -3514199459664457266L;
	private TablePropertiesHolder _holder;
	private int _documentVersion;
	
	protected SetTableElementPropertiesCommand(TextDocument doc, int startPos, int endPos, TablePropertiesHolder holder)
	{
		super(doc, startPos, endPos);
		_documentVersion=doc.getDocumentVersion();
		_holder=holder;
	}
	public void clear()
	{
		_holder.clear(_documentVersion);
		super.clear();
	}
}
