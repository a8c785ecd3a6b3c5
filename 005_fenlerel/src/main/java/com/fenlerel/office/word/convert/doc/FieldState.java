package com.fenlerel.office.word.convert.doc;

/**
 * Text starts empty rather than null, and dirty starts false.
 */
public class FieldState
{
	String text;
	public boolean dirty;
	
	public FieldState()
	{
		text = new String();
		dirty = false;
	}	
}
