/*
 * Builds one list override from a listoverride group and registers it with the builder. \listid
 * names the list being overridden, and \ls gives the number the override is registered under. Each
 * lfolevel group passes through ListOverrideStartAtHandler and a nested LevelHandler, then arrives
 * here through apply, which fills the level slots in order. end copies the overridden list's id
 * from the builder's ListEntry into key 800, so the list must already be registered by ListHandler
 * when this group ends.
 */
package com.fenlerel.office.word.convert.rtf.control.list;

import com.fenlerel.office.word.convert.rtf.RtfControlListener;
import com.fenlerel.office.word.convert.rtf.RtfDocumentBuilder;
import com.fenlerel.office.word.convert.rtf.RtfDocumentSettings;
import com.fenlerel.office.word.convert.rtf.ListEntry;
import com.fenlerel.office.word.convert.rtf.control.RtfParserState;
import com.fenlerel.office.word.convert.rtf.control.list.LevelHandler.LevelListener;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ListProperties;
import com.fenlerel.office.word.documentModel.properties.LvlDefinitionProperty;
import com.fenlerel.office.word.documentModel.properties.LvlProperties;

public class ListOverrideHandler extends RtfParserState
	implements LevelListener
{
	private RtfDocumentBuilder context;
	
	private int levelIndex;
	private ListProperties listProps;
	private Long listId;
	private Long listRefId;
	
	public ListOverrideHandler(RtfDocumentBuilder context)
	{
		this.context = context;
		
		controlListeners.put("ls", new ListRefHandler());
		controlListeners.put("listid", new OverrideIdHandler());
		destinationHandlers.put("lfolevel", new ListOverrideStartAtHandler(this.context, this));
	}
	
	@Override
	public void begin()
	{
		super.begin();
		listId = null;
		listRefId = null;
		listProps = new ListProperties();
		levelIndex = 0;
	}

	@Override
	public void end()
	{
		super.end();
		
		// Both ids are required, and a \listid the builder does not know also drops the override;
		// e.g. \listid7 with no registered list 7 registers nothing.
		if(listId != null && listRefId != null)
		{
			ListEntry entry = context.getList(listId);
			if(entry != null)
			{
				listProps.putProperty(800, IntProperty.create(entry._listId));
				context.registerListOverride(listRefId, listProps);
			}
		}
	}

	@Override
	public void apply(LvlProperties levelProps)
	{
		// Only the first nine levels are stored; any later levels in the group are ignored.
		if(levelIndex < 9)
		{
			listProps.putProperty(
				ListProperties.levelIds[levelIndex], 
				new LvlDefinitionProperty(levelProps));
			levelIndex += 1;
		}
	}
	
	/**
	 * Stores the parameter even when it is null, so a bare \ls clears an earlier value and
	 * prevents registration.
	 */
	class ListRefHandler implements RtfControlListener
	{
		@Override
		public void onControlWord(String control, Long parameter,
				RtfDocumentSettings settings)
		{
			listRefId = parameter;
		}
	}
	
	/**
	 * Same as \ls: a bare \listid resets the id to null, and the override is then not registered.
	 */
	class OverrideIdHandler implements RtfControlListener
	{
		@Override
		public void onControlWord(String control, Long parameter,
				RtfDocumentSettings settings)
		{
			listId = parameter;
		}
	}
}
