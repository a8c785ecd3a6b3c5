/*
 * Holds a style with its document index and the RTF ids of its related styles and list. The
 * builder sets the index on registration and resolves the ids once all styles are known.
 */
package com.fenlerel.office.word.convert.rtf;

import com.fenlerel.office.word.documentModel.styles.Style;

public class StyleEntry {
	
	public int             index;
	public Style           style;
	
	public Long          basedOnId;
	public Long          paragraphStyleLinkId;
	
	public Long        	     spanStyleLinkId;
	public Long			     listId;
	public Integer			 listLevel;
		
	
	public StyleEntry(Style style) 
	{
		super();
		this.style = style;
	}

}
