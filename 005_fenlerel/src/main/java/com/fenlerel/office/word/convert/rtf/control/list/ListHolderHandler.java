/*
 * Handles the list table group. It ignores its own control words and sends each nested list group
 * to one shared ListHandler, which registers each finished list with the builder.
 */
package com.fenlerel.office.word.convert.rtf.control.list;

import com.fenlerel.office.word.convert.rtf.RtfDocumentBuilder;
import com.fenlerel.office.word.convert.rtf.RtfDocumentSettings;
import com.fenlerel.office.word.convert.rtf.control.RtfParserState;

public class ListHolderHandler extends RtfParserState
{
	public ListHolderHandler(RtfDocumentBuilder context)
	{
		destinationHandlers.put("list", new ListHandler(context));
	}
	
	@Override
	public void onControlWord(String control, Long parameter,
			RtfDocumentSettings settings)
	{
		
	}
}
