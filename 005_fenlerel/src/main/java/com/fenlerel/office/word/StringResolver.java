/*
 * Turns an integer resource id into its string.
 */
package com.fenlerel.office.word;

public interface StringResolver 
{	
	public String getString (int resId);
}
