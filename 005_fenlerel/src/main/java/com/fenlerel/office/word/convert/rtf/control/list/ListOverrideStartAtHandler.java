/*
 * Handles one lfolevel group of a list override. \listoverridestartat records a start value. The
 * nested listlevel group is parsed by a LevelHandler, which calls apply here when it closes. apply
 * adds the start value under key 901 and forwards the level to the enclosing override's listener.
 */
package com.fenlerel.office.word.convert.rtf.control.list;

import com.fenlerel.office.word.convert.rtf.RtfControlListener;
import com.fenlerel.office.word.convert.rtf.RtfDocumentBuilder;
import com.fenlerel.office.word.convert.rtf.RtfDocumentSettings;
import com.fenlerel.office.word.convert.rtf.control.RtfParserState;
import com.fenlerel.office.word.convert.rtf.control.list.LevelHandler.LevelListener;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.LvlProperties;

public class ListOverrideStartAtHandler extends RtfParserState
	implements LevelListener
{
	private Long startAt;
	private RtfDocumentBuilder context;
	private LevelListener listener;
	
	public ListOverrideStartAtHandler(
		RtfDocumentBuilder context, LevelListener listener)
	{
		this.context = context;
		this.listener = listener;
		
		controlListeners.put("listoverridestartat", new StartAtListener());
		destinationHandlers.put("listlevel", new LevelHandler(this.context, this));
	}
	
	@Override
	public void apply(LvlProperties levelProps)
	{
		// The start value applies only if it is read before the nested listlevel group closes;
		// e.g. \listoverridestartat3 followed by a listlevel group stores 3. intValue truncates
		// values outside the int range.
		if(startAt != null)
			levelProps.putProperty(901, IntProperty.create(startAt.intValue()));
		// Cleared after use so the value does not carry into the next level.
		startAt = null;
		
		listener.apply(levelProps);
	}

	class StartAtListener implements RtfControlListener
	{
		@Override
		public void onControlWord(String control, Long parameter,
				RtfDocumentSettings settings)
		{
			startAt = parameter;
		}
		
	}
}
