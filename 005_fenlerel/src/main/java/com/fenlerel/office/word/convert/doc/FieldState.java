package com.fenlerel.office.word.convert.doc;

/**
 * Text starts empty rather than null, and hasResult (the field separator was seen) starts false.
 */
public class FieldState
{
	String text;
	public boolean hasResult;
	
	public FieldState()
	{
		text = new String();
		hasResult = false;
	}	
}
