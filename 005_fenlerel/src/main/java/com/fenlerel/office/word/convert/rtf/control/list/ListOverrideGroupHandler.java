/*
 * Handles the list override table. Each nested listoverride group is parsed by one shared
 * ListOverrideHandler, which registers its override with the builder. When the table closes, the
 * builder is asked to resolve list styles, after all the overrides in the table have been
 * registered.
 */
package com.fenlerel.office.word.convert.rtf.control.list;

import com.fenlerel.office.word.convert.rtf.RtfDocumentBuilder;
import com.fenlerel.office.word.convert.rtf.RtfDocumentSettings;
import com.fenlerel.office.word.convert.rtf.control.RtfParserState;

public class ListOverrideGroupHandler extends RtfParserState
{
	private RtfDocumentBuilder context;
	
	public ListOverrideGroupHandler(RtfDocumentBuilder context)
	{
		this.context = context;
		
		destinationHandlers.put(
			"listoverride",
			new ListOverrideHandler(this.context));
	}
	
	@Override
	public void onControlWord(String control, Long parameter,
			RtfDocumentSettings settings)
	{
	
	}

	@Override
	public void end()
	{
		super.end();
		context.resolveListStyles();
	}

}
