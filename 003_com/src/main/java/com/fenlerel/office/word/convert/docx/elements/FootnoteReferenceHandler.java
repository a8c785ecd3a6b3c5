/*
 * Handles footnoteReference elements through NoteReferenceBase and forwards each flag to the
 * listener's setOtherBoolFlag.
 */
package com.fenlerel.office.word.convert.docx.elements;

public class FootnoteReferenceHandler extends NoteReferenceBase
{

	public FootnoteReferenceHandler(InlineContentListener listener)
	{
		super("footnoteReference", listener);
	}
	

	@Override
	public void setFlag(String name, boolean val)
	{
		bodyRef.get().setOtherBoolFlag(name, val);
	}
}
