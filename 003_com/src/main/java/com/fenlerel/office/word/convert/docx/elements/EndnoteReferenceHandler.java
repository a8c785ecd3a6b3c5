/*
 * Handles endnoteReference elements through NoteReferenceBase and forwards each flag to the
 * listener's setBoolFlag.
 */
package com.fenlerel.office.word.convert.docx.elements;

public class EndnoteReferenceHandler extends NoteReferenceBase
{
	public EndnoteReferenceHandler(InlineContentListener listener)
	{
		super("endnoteReference", listener);
	}

	@Override
	public void setFlag(String name, boolean val)
	{
		bodyRef.get().setBoolFlag(name, val);
	}
}
